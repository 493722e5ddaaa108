/*
 * Feeds the host's exec bridge the page's notification calls in order (the DVR list from
 * appLoaded, the main and Wi-Fi switches, the tag map, a DVR update and removal, then vibrate) and
 * reads back the options JSON saved under "options" in the "EventsPrefs" shared preferences. The
 * saved DVR list is checked after both the update and the removal, so it reflects every earlier
 * call.
 */
package com.calvato;

import android.content.Intent;
import android.provider.Settings;

import com.core.calvato.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 3: the page's notification settings reach EventService and are saved. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Builds one DVR entry as a JSON string; only id and name vary, while address, credentials and
     * https are fixed for every DVR in this test.
     */
    private static String dvr(int id, String name) {
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"address\":\"127.0.0.1:1\",\"username\":\"admin\",\"password\":\"secret\",\"https\":false}";
    }

    @Test
    public void notificationSettingsFromPage() throws Exception {
        AppHost host = new AppHost().start(null);
        host.exec("appLoaded", "[" + dvr(1, "Home") + "," + dvr(2, "Shop") + "]");
        // The DVR list of appLoaded is imported only once.
        host.exec("appLoaded", "[" + dvr(3, "Farm") + "]");
        host.exec("notificationsMain", "false");
        host.exec("notificationsWiFi", "false");
        host.exec("notificationType", "{\"motion\":true,\"alarm\":false}");
        // Replaces DVR 2's name with "Shop 2"; the id is what ties this entry to the one imported
        // from the first appLoaded.
        host.exec("updateEventsCalvato", dvr(2, "Shop 2"));
        host.exec("removeEventsCalvato", "1");
        // Its result is dropped, so the list checked below is the one taken after the vibrate
        // switch, whose first intent must open the channel's notification settings.
        host.startedActivities();
        host.exec("notificationsVibrate", "false");
        List<Intent> opened = host.startedActivities();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.get(0).getAction());

        JSONObject options = new JSONObject(host.activity.getSharedPreferences("EventsPrefs", 0).getString("options", ""));
        assertFalse(options.getBoolean("notificationsMain"));
        assertFalse(options.getBoolean("notificationsWiFi"));
        assertFalse(options.getBoolean("notificationsVibrate"));
        assertTrue(options.getJSONObject("notificationsTags").getBoolean("motion"));
        assertFalse(options.getJSONObject("notificationsTags").getBoolean("alarm"));
        // Traced: the first appLoaded imports DVRs 1 and 2, the second one is ignored, the update
        // renames 2 and the removal drops 1, which leaves one entry.
        assertEquals(1, options.getJSONArray("notificationsDvrs").length());
        JSONObject shop = options.getJSONArray("notificationsDvrs").getJSONObject(0);
        assertEquals("Shop 2", shop.getString("name"));
        assertEquals(0, shop.getInt("last_event_timestamp"));
    }
}
