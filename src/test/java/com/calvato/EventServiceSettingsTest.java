package com.calvato;

import android.content.SharedPreferences;

import com.core.calvato.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The rules of the saved notification settings that the service's listeners rest on. */
@RunWith(RobolectricTestRunner.class)
public class EventServiceSettingsTest {
    private static final String DVR = "{\"id\":5,\"name\":\"Home\",\"address\":\"127.0.0.1:1\",\"username\":\"admin\",\"password\":\"secret\"}";

    @Test
    public void dvrsTagsAndTimestamps() {
        // The same preferences file the service uses.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("EventsPrefs", 0);
        EventServiceSettings settings = EventServiceSettings.Instance(prefs);
        // Only the alarm tag is on at first; with every tag off no DVR is listened to.
        assertEquals(true, new JSONObject(settings.getNotificationTags()).getBoolean("alarm"));
        settings.setNotificationsAlarm(false);
        // With every tag off, the tags string is empty.
        assertEquals("", settings.getNotificationTags());

        settings.addDvr(DVR);
        // The timestamp is in seconds.
        settings.saveTimestamp(5, 1765533600);
        // An entry stored without "https" always counts as changed; the update keeps its timestamp.
        JSONObject updated = settings.updateDvr(DVR.replace("}", ",\"https\":false}"));
        assertEquals(1765533600, updated.getInt("last_event_timestamp"));
        // Sending the same entry again changes nothing, so the result is null.
        assertNull(settings.updateDvr(DVR.replace("}", ",\"https\":false}")));
        // A new name counts as a change.
        assertNotNull(settings.updateDvr(DVR.replace("Home", "Shop").replace("}", ",\"https\":false}")));
        // Updates replace the entry rather than adding another.
        assertEquals(1, settings.getNotificationsDvrs().length());

        JSONObject saved = new JSONObject(prefs.getString("options", ""));
        assertEquals("Shop", saved.getJSONArray("notificationsDvrs").getJSONObject(0).getString("name"));
        assertEquals(1765533600, saved.getJSONArray("notificationsDvrs").getJSONObject(0).getInt("last_event_timestamp"));
        settings.removeDvr(5);
        assertNull(settings.getDvr(5));
    }
}
