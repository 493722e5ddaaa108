package com.calvato;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.dvr.DvrServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DvrEventsTest {
    private DvrServer dvr;
    private EventService service;
    private int startId = 0;

    @After
    public void tearDown() {
        if (dvr != null) dvr.stop();
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the DVR stand-in and the service, connected on WiFi, with DVR id listening for motion. */
    private void startListening(int id, boolean notifications) throws Exception {
        dvr = new DvrServer(0);
        dvr.seed("{\"username\":\"admin\",\"password\":\"secret\",\"language\":\"en\",\"notifications\":" + notifications + "}");
        dvr.start();
        service = Robolectric.buildService(EventService.class, new Intent(app(), EventService.class)).create().get();
        deliver(new Intent(app(), EventService.class));
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        deliver(new Intent(app(), EventService.class).putExtra("com.calvato.addEventsCalvato",
                "{\"id\":" + id + ",\"name\":\"Home\",\"address\":\"127.0.0.1:" + dvr.getPort() + "\",\"username\":\"admin\",\"password\":\"secret\"}"));
        deliver(new Intent(app(), EventService.class).putExtra("com.calvato.notificationType", "{\"motion\":true}"));
    }

    private void deliver(Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Sleeps real time and idles the main looper, handing started EventService intents to the service, until done. */
    private boolean waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started;
            while ((started = shadowOf(app()).getNextStartedService()) != null) deliver(started);
        }
        return done.getAsBoolean();
    }

    private boolean notified(String text) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ((n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) return true;
        }
        return false;
    }

    private String savedOptions() {
        return app().getSharedPreferences("EventsPrefs", 0).getString("options", "");
    }

    @Test
    public void dvrEventBecomesNotificationAndTimestampIsSaved() throws Exception {
        startListening(7, true);
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + dvr.getPort() + "/event").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write("{\"tag\":\"motion\",\"ts\":1765533600,\"event\":{\"EVTYPE\":\"MOTION\",\"CAMERA_NAME\":\"Gate\"}}".getBytes(StandardCharsets.UTF_8));
        assertTrue(post.getResponseCode() == 200);

        assertTrue("motion notification", waitFor(() -> notified("Motion: Gate")));
        assertTrue(savedOptions(), waitFor(() -> savedOptions().contains("\"last_event_timestamp\":1765533600")));
    }

    @Test
    public void dvrWithoutNotificationsIsNoticedAndRemoved() throws Exception {
        startListening(8, false);
        assertTrue("unsupported notification", waitFor(() -> notified("Home does not support notifications")));
        assertTrue(savedOptions(), waitFor(() -> !savedOptions().contains("\"id\":8")));
    }
}
