/*
 * Drives the whole app through the AppHost stub under Robolectric. Each test starts the app,
 * optionally with an intent, and then acts on it: further intents, boot, bridge methods called by
 * name through exec with JSON arguments, or changes of network type. It then checks what the web
 * view loaded, the activities started, the notification channel, or the host's report. Where
 * delivery is asynchronous, the tests wait a fixed time before reading the web log.
 */
package com.calvato;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1, 2, 5, 6 and 7: the start, a notification tapped, boot, links and the network watch. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * The camera name holds an ampersand, so the event only survives as one query value if
     * Calvato.enc escapes it.
     */
    private static final String EVENT = "{\"camera_name\":\"Gate & Door\",\"eventts\":\"20261212100000\",\"camera\":\"camera:1\"}";

    @Test
    public void start() {
        AppHost host = new AppHost().start(null);
        String report = host.report();
        // The start page is the bundled index with the device type, locale, version and SDK level
        // as query parameters.
        assertTrue(report, report.contains("web: file:///android_asset/www/index.html?ay=1&deviceType=Phone&locale=en&version=1.0.0&AndroidSDK=35\n"));
        NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(EventService.AY_NOTIFICATIONS_CHANNEL));
        assertNotNull(host.service);
    }

    @Test
    public void startFromNotificationOpensItsPage() {
        Intent intent = new Intent(EventService.AY_OPEN_AND_START_SEARCH_ACTION).putExtra("id", 7).putExtra("event", EVENT);
        // The intent's extras are carried as AY_START_DATA_ parameters after the action, with the
        // event JSON encoded by Calvato.enc.
        String url = new AppHost().start(intent).webLoaded().get(0);
        assertTrue(url, url.endsWith("&AY_START=AY_OPEN_AND_START_SEARCH_ACTION&AY_START_DATA_id=7&AY_START_DATA_event="
                + Calvato.enc(EVENT)));

        // Without an id the default page opens.
        url = new AppHost().start(new Intent(EventService.AY_OPEN_SETTINGS_ACTION)).webLoaded().get(0);
        // With no id extra, the intent adds no start parameters and the default page opens.
        assertFalse(url, url.contains("AY_START"));
    }

    @Test
    public void notificationTapWhileRunning() throws Exception {
        AppHost host = new AppHost().start(null);
        // Once appLoaded has been called, later intents reach the running page as javascript calls
        // into Calvato.Proxy instead of a new page load.
        host.exec("appLoaded", "[]");
        host.newIntent(new Intent(EventService.AY_OPEN_AND_START_SEARCH_ACTION).putExtra("id", 7).putExtra("event", EVENT));
        host.newIntent(new Intent(EventService.AY_OPEN_SETTINGS_ACTION).putExtra("id", 3));
        host.waitMs(1500);
        List<String> web = host.webLoaded();
        assertTrue(web.toString(), web.contains("javascript:Calvato.Proxy.openEvents(7, " + EVENT + ")"));
        assertTrue(web.toString(), web.contains("javascript:Calvato.Proxy.openSettings(3)"));
    }

    @Test
    public void bootStartsEventService() {
        AppHost host = new AppHost().start(null);
        // This first report is discarded so that the next one holds only what boot added, the
        // start of EventService.
        host.report();
        host.boot();
        assertEquals("service: .EventService \n", host.report());
    }

    @Test
    public void links() throws Exception {
        AppHost host = new AppHost().start(null);
        // The activities started so far are read and discarded here, so the list compared below
        // holds only those started by the five exec calls.
        host.startedActivities();
        host.exec("openLinkMail", "\"info@example.com\"");
        host.exec("openLinkFacebook", "{\"id\":\"42\",\"name\":\"calvato\"}");
        host.exec("openLinkTwitter", "{\"id\":\"43\",\"name\":\"calvato\"}");
        host.exec("openLinkYoutube", "{\"name\":\"calvato\"}");
        host.exec("openLinkSite", "\"https://example.com/\"");
        // Expected in call order: mail uses SENDTO with the at sign encoded as %40, and each of
        // the other links uses VIEW with its own URI.
        String[] expected = {"android.intent.action.SENDTO mailto:info%40example.com", "android.intent.action.VIEW fb://page/42",
                "android.intent.action.VIEW twitter://user?user_id=43", "android.intent.action.VIEW https://www.youtube.com/calvato",
                "android.intent.action.VIEW https://example.com/"};
        List<Intent> started = host.startedActivities();
        assertEquals(expected.length, started.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], started.get(i).getAction() + " " + started.get(i).getDataString());
        }
    }

    @Test
    public void networkWatch() throws Exception {
        AppHost host = new AppHost().start(null);
        host.network("wifi");
        // The internet call starts the watch; a switch to none must tell the page it is offline,
        // and a switch back to mobile that it is online, each within 1500 ms.
        host.exec("internet", "[]");
        host.network("none");
        host.waitMs(1500);
        assertTrue(host.webLoaded().contains("javascript:onappoffline();"));
        host.network("mobile");
        host.waitMs(1500);
        assertTrue(host.webLoaded().contains("javascript:onapponline();"));
    }
}
