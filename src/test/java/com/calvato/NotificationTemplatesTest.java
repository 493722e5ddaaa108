/*
 * Checks that EventParser turns a JSON event into a notification title and text, using the en and
 * it locale files, for a phone or a tablet device type. Each check builds a new parser from
 * freshly opened locale streams, asserts that ParseEvent returns non-null, and compares the title
 * and text it wrote into the two StringBuilders. eventRules also covers which template each event
 * type picks, how fields such as TEXT are rewritten before use, and an event type with no
 * template.
 */
package com.calvato;

import org.junit.Test;

import java.io.FileInputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NotificationTemplatesTest {
    /**
     * The path is relative, so the tests must run with the module root as the working directory,
     * or the FileInputStreams throw FileNotFoundException.
     */
    private static final String LOCALES = "src/main/assets/www/resources/locales/";

    /**
     * title and text are the expected outputs; language picks the locale and deviceType picks the
     * phone or tablet wording.
     */
    private static void check(String deviceType, String language, String event, String title, String text) throws IOException {
        // Both streams are closed by try-with-resources when the check ends, whether or not an
        // assertion fails.
        try (FileInputStream en = new FileInputStream(LOCALES + "en.json"); FileInputStream it = new FileInputStream(LOCALES + "it.json")) {
            StringBuilder gotTitle = new StringBuilder(), gotText = new StringBuilder();
            // ParseEvent writes its results into the builders, so the non-null return is asserted
            // before the builders are read.
            assertNotNull(new EventParser(en, it, deviceType).ParseEvent(event, language, gotTitle, gotText));
            assertEquals(title, gotTitle.toString());
            assertEquals(text, gotText.toString());
        }
    }

    @Test
    public void motion() throws IOException {
        // The same event serves every device and language pair; EVENTTS passes into the text
        // unchanged.
        String e = "{\"EVTYPE\":\"MOTION\",\"CAMERA_NAME\":\"Gate\",\"CAMERA\":\"1\",\"EVENTTS\":\"2026-12-12 10:00:00\",\"CALVATO.ID\":\"7\",\"CALVATO.NAME\":\"Home\"}";
        check("phone", "en", e, "Motion: Gate", "Home, 2026-12-12 10:00:00");
        check("phone", "it", e, "Movimento: Gate", "Home, 2026-12-12 10:00:00");
        // Tablet templates are full sentences, while phone ones are short; both come from the same
        // fields.
        check("tablet", "en", e, "Motion detected on Gate", "Camera Gate of Home detected motion at 2026-12-12 10:00:00");
        check("tablet", "it", e, "Movimento rilevato su Gate", "La telecamera Gate di Home ha rilevato un movimento alle 2026-12-12 10:00:00");
    }

    @Test
    public void accessControl() throws IOException {
        // With AC_USER_ID -1 and AC_TYPE plate, the expected wording is the unknown-plate one
        // built from AC_PLATE; the known user below is named from AC_USER_NAME with AC_TYPE in the
        // text.
        String plate = "{\"EVTYPE\":\"ACCESS_CONTROL\",\"AC_USER_ID\":\"-1\",\"AC_TYPE\":\"plate\",\"AC_PLATE\":\"AB123CD\",\"CALVATO.NAME\":\"Home\"}";
        check("phone", "en", plate, "Unknown plate", "Plate AB123CD at Home");
        check("phone", "it", plate, "Targa sconosciuta", "Targa AB123CD su Home");
        String known = "{\"EVTYPE\":\"ACCESS_CONTROL\",\"AC_USER_ID\":\"4\",\"AC_TYPE\":\"badge\",\"AC_USER_NAME\":\"Anna\",\"CALVATO.NAME\":\"Home\"}";
        check("tablet", "en", known, "Access control: Anna", "Home recognised Anna by badge");
        check("tablet", "it", known, "Controllo accessi: Anna", "Home ha riconosciuto Anna tramite badge");
    }

    @Test
    public void unsupported() throws IOException {
        String e = "{\"EVTYPE\": \"UNSUPPORTED\", \"CALVATO.NAME\": \"Home\", \"APP_CALVATO_NAME\": \"Home\"}";
        check("phone", "en", e, "Notifications unavailable", "Home does not support notifications");
        check("phone", "it", e, "Notifiche non disponibili", "Home non supporta le notifiche");
        check("tablet", "en", e, "Home: notifications not supported", "Home does not support notifications and has been removed from the list");
        check("tablet", "it", e, "Home: notifiche non supportate", "Home non supporta le notifiche ed è stato rimosso dall'elenco");
    }

    /** The key each event type picks, the fields EventParser rewrites, and events with no template. */
    @Test
    public void eventRules() throws IOException {
        // Three fields changed here, and with DISARMED at 1 the expected title is the disarmed
        // one.
        check("phone", "en", "{\"EVTYPE\":\"PARTITION-CHANGED-STATUS\",\"_CHANGED_FIELDS\":\"name,armed.away,disarmed\",\"ARMED.AWAY\":\"0\","
                + "\"DISARMED\":\"1\",\"PARTITION.NAME\":\"Ground\",\"CALVATO.NAME\":\"Home\"}", "Home: disarmed", "Ground disarmed");
        // A changed field of bypass is expected to give the generic changed-status text.
        check("phone", "en", "{\"EVTYPE\":\"ZONE-CHANGED-STATUS\",\"_CHANGED_FIELDS\":\"bypass\",\"ZONE.NAME\":\"Door\",\"CALVATO.NAME\":\"Home\"}",
                "Home: zone", "Door changed status");
        // An empty WARNING.DESC gives the no-more-warnings text rather than an empty one.
        check("phone", "en", "{\"EVTYPE\":\"PANEL-WARNINGS\",\"WARNING.DESC\":\"\",\"CALVATO.NAME\":\"Home\"}", "Home: panel", "No more warnings");
        // DATA holds a JSON string of its own, and the agent inside it ends up in the text.
        check("phone", "en", "{\"EVTYPE\":\"USER-LOGIN\",\"DATA\":\"{\\\"agent\\\":\\\"web\\\"}\",\"CALVATO.NAME\":\"Home\"}", "Home: user login", "Login from web");
        // %20 is percent-decoded to a space.
        check("phone", "en", "{\"EVTYPE\":\"MAIL\",\"TEXT\":\"Hello%20there\",\"CALVATO.NAME\":\"Home\"}", "Home: mail", "Hello there");
        // A lone percent sign is no escape: the text is kept as it came.
        check("phone", "en", "{\"EVTYPE\":\"MAIL\",\"TEXT\":\"Disk 90% full\",\"CALVATO.NAME\":\"Home\"}", "Home: mail", "Disk 90% full");
        // MSG: DDESC wins over DDESC_<LANG>, which wins over TEXT; %0D becomes a space.
        String msg = "{\"EVTYPE\":\"MSG\",\"TEXT\":\"plain\",\"DDESC_IT\":\"riga%0Duno\",\"CALVATO.NAME\":\"Home\"}";
        // The builders live outside the try so the last assertion can read text after the streams
        // are closed.
        StringBuilder title = new StringBuilder(), text = new StringBuilder();
        try (FileInputStream en = new FileInputStream(LOCALES + "en.json"); FileInputStream it = new FileInputStream(LOCALES + "it.json")) {
            EventParser parser = new EventParser(en, it, "phone");
            // With language it and only DDESC_IT present, the text comes from DDESC_IT.
            assertNotNull(parser.ParseEvent(msg, "it", title, text));
            // The returned object's TEXT holds the rewritten value; once the key is renamed to
            // DDESC, it is used even for en.
            assertEquals("riga uno", parser.ParseEvent(msg.replace("DDESC_IT", "DDESC"), "en", new StringBuilder(), new StringBuilder()).getString("TEXT"));
            // For en there is no DDESC_EN, so TEXT is used as it came.
            assertEquals("plain", parser.ParseEvent(msg, "en", new StringBuilder(), new StringBuilder()).getString("TEXT"));
            // A trailing percent sign with nothing after it is kept.
            assertEquals("90%", parser.ParseEvent("{\"EVTYPE\":\"MSG\",\"TEXT\":\"90%\",\"CALVATO.NAME\":\"Home\"}", "en", new StringBuilder(), new StringBuilder()).getString("TEXT"));
            // The title is cleared so the next case can show that a null result writes no title.
            title.setLength(0);
            // DOORBELL has no template, so ParseEvent returns null.
            assertNull(parser.ParseEvent("{\"EVTYPE\":\"DOORBELL\"}", "en", title, text));
            assertEquals("", title.toString());
        }
        // text also went through the DOORBELL call, so the check is only that the first MSG line
        // is in it.
        assertTrue(text.toString(), text.toString().contains("riga uno"));
    }
}
