/*
 * Checks how DVR events become notifications under Robolectric, against a DvrServer stub. start
 * seeds the stub's credentials, language and notification support, starts it and the app, and
 * turns the motion tag on. addDvr registers the stub through the bridge at the port the stub
 * reports. find looks up a posted notification by its title, saved reads the stored options, and
 * the stub is stopped after each test.
 */
package com.calvato;

import android.app.Notification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.dvr.DvrServer;
import stubs.host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: DVR events become notifications, as the connectivity rules allow. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private DvrServer dvr;
    private AppHost host;

    private void start(boolean notifications) throws Exception {
        // Port 0 lets the stub take any free port; the tests read it back with getPort instead of
        // fixing one.
        dvr = new DvrServer(0);
        dvr.seed("{\"username\":\"admin\",\"password\":\"secret\",\"language\":\"en\",\"notifications\":" + notifications + "}");
        dvr.start();
        host = new AppHost().start(null);
        // Enabling the motion tag lets MOTION events through the service's tag filter.
        host.exec("notificationType", "{\"motion\":true}");
    }

    @After
    public void stop() {
        dvr.stop();
    }

    private void addDvr(int id) throws Exception {
        host.exec("addEventsCalvato", "{\"id\":" + id + ",\"name\":\"Home\",\"address\":\"127.0.0.1:" + dvr.getPort()
                + "\",\"username\":\"admin\",\"password\":\"secret\"}");
    }

    private Notification find(String title) {
        for (Notification n : host.notifications()) {
            // String.valueOf turns a missing title into the text null, so notifications without a
            // title are skipped rather than throwing.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    private String saved() {
        return host.activity.getSharedPreferences("EventsPrefs", 0).getString("options", "");
    }

    @Test
    public void dvrEventsBecomeNotifications() throws Exception {
        start(true);
        // Mobile data only: the WiFi-only setting (on by default) keeps the service from listening.
        host.network("mobile");
        addDvr(7);
        // A POST to /event pushes one event into the stub for the service to pick up.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + dvr.getPort() + "/event").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(("{\"tag\":\"motion\",\"ts\":1765533600,\"event\":{\"EVTYPE\":\"MOTION\",\"CAMERA_NAME\":\"Gate\","
                + "\"CAMERA\":\"camera:1\",\"EVENTTS\":\"2026-12-12 10:00:00\",\"CALVATO.ID\":\"7\",\"CALVATO.NAME\":\"Home\"}}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
        host.waitMs(800);
        // After 800 ms on mobile data alone, no notification has been posted.
        assertTrue(find("Motion: Gate") == null);

        host.network("wifi");
        // Switching to WiFi lets the service listen, so the event already sent is notified.
        assertTrue(host.waitUntil(() -> find("Motion: Gate") != null, 5000));
        Notification n = find("Motion: Gate");
        assertEquals("Home, 2026-12-12 10:00:00", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification time is the event's ts in milliseconds, which is ts times 1000.
        assertEquals(1765533600000L, n.when);
        // Tapping the notification opens the app with the search action, the DVR's id and the
        // event JSON.
        android.content.Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(EventService.AY_OPEN_AND_START_SEARCH_ACTION, open.getAction());
        assertEquals(7, open.getIntExtra("id", -1));
        assertTrue(open.getStringExtra("event"), open.getStringExtra("event").contains("\"camera\":\"camera:1\""));
        // Once notified, the event's ts is saved as that DVR's last_event_timestamp in the stored
        // options.
        assertTrue(saved(), host.waitUntil(() -> saved().contains("\"last_event_timestamp\":1765533600"), 5000));
    }

    @Test
    public void dvrWithoutNotificationsIsNoticedAndRemoved() throws Exception {
        start(false);
        host.network("wifi");
        addDvr(8);
        // A DVR seeded without notifications is reported with its own notification, and its entry
        // is then removed from the saved options.
        assertTrue(host.waitUntil(() -> find("Notifications unavailable") != null, 5000));
        assertTrue(saved(), host.waitUntil(() -> !saved().contains("\"id\":8"), 5000));
    }
}
