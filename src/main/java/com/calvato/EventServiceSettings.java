/*
 * Stores the process-wide notification settings as one JSON string under "options" in the
 * SharedPreferences passed to Instance. The class is itself a JSONObject: its fields hold the live
 * values, and _save copies them into its own keys and writes toString(). Every setter and every
 * DVR change calls _save at once. Instance has to be called before anything else, because it sets
 * the static preferences that _save writes to. DVRs are kept as JSON objects in an array, matched
 * by an int "id" and carrying a "last_event_timestamp".
 */
package com.calvato;

import android.content.SharedPreferences;
import android.util.Log;

import com.core.calvato.json.JSONArray;
import com.core.calvato.json.JSONException;
import com.core.calvato.json.JSONObject;

import java.util.Iterator;

public class EventServiceSettings extends JSONObject {
    /**
     * Replaced on every Instance call, so saves go to whichever preferences were passed last.
     */
    private static SharedPreferences settings = null;
    private static EventServiceSettings instance = null;
    private boolean notificationsMain = true;
    private boolean notificationsRingtone = false;
    private boolean notificationsVibrate = true;
    private boolean notificationsWiFi = true;
    private JSONArray notificationsDvrs = null;
    private JSONObject notificationsTags = null;

    /**
     * Defaults: main on, ringtone off, vibrate on, WiFi on, no DVRs, and every tag off except
     * "alarm".
     */
    private EventServiceSettings() {
        // expanded notifications settings
        notificationsTags = new JSONObject();

        try {
            notificationsTags.put("event", false);
            notificationsTags.put("motion", false);
            notificationsTags.put("system", false);
            notificationsTags.put("access_control", false);
            notificationsTags.put("central_alarm", false);
            notificationsTags.put("message", false);
            notificationsTags.put("transaction", false);
            notificationsTags.put("alarm", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        notificationsDvrs = new JSONArray();
    }

    /**
     * All six keys must be present. A missing one throws, and Instance catches that and leaves the
     * instance null.
     */
    private EventServiceSettings(String data) throws JSONException {
        super(data);
        notificationsMain = getBoolean("notificationsMain");
        notificationsRingtone = getBoolean("notificationsRingtone");
        notificationsVibrate = getBoolean("notificationsVibrate");
        notificationsWiFi = getBoolean("notificationsWiFi");
        notificationsDvrs = getJSONArray("notificationsDvrs");
        notificationsTags = getJSONObject("notificationsTags");
    }

    public boolean isNotificationsMain() {
        return notificationsMain;
    }

    public void setNotificationsMain(boolean notificationsMain) {
        this.notificationsMain = notificationsMain;
        _save();
    }

    public boolean isNotificationsRingtone() {
        return notificationsRingtone;
    }

    public void setNotificationsRingtone(boolean notificationsRingtone) {
        this.notificationsRingtone = notificationsRingtone;
        _save();
    }

    public boolean isNotificationsVibrate() {
        return notificationsVibrate;
    }

    public void setNotificationsVibrate(boolean notificationsVibrate) {
        this.notificationsVibrate = notificationsVibrate;
        _save();
    }

    public boolean isNotificationsWiFi() {
        return notificationsWiFi;
    }

    public void setNotificationsWiFi(boolean notificationsWiFi) {
        this.notificationsWiFi = notificationsWiFi;
        _save();
    }

    /**
     * Returns the full tag object as JSON, false entries included, when at least one tag is true,
     * and "" when none are. With the defaults, "alarm" is true, so the JSON is returned.
     */
    public String getNotificationTags() {
        int count = 0;

        try {
            Iterator<String> keys = notificationsTags.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                if (notificationsTags.getBoolean(key)) {
                    ++count;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return count == 0 ? "" : notificationsTags.toString();
    }

    /**
     * Merges into the existing tags: keys present in data are added or overwritten, and all others
     * keep their value. A non-boolean value stops the loop at that key, but earlier keys are still
     * saved.
     */
    public void setNotificationTag(String data) {
        try {
            JSONObject tag = new JSONObject(data);
            Iterator<String> keys = tag.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                boolean value = tag.getBoolean(key);
                notificationsTags.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        _save();
    }

    public void setNotificationsAlarm(boolean enabled) {
        notificationsTags.put("alarm", enabled);
        _save();
    }

    /**
     * Appends without checking for an existing id; updateDvr does that matching. If data is not
     * valid JSON, an empty object is returned and nothing is appended.
     */
    public JSONObject addDvr(String data) {
        JSONObject dvr = new JSONObject();

        try {
            dvr = new JSONObject(data);
            _appendDvr(dvr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        _save();
        return dvr;
    }

    /**
     * A missing timestamp is set to 0 so that saveTimestamp and updateDvr can read it. put at
     * index length() appends to the end.
     */
    private void _appendDvr(JSONObject dvr) {
        try {
            if (dvr.has("last_event_timestamp") == false) {
                dvr.put("last_event_timestamp", 0);
            }

            notificationsDvrs.put(notificationsDvrs.length(), dvr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first DVR with a matching id is updated. An unknown id changes nothing, but the
     * settings are saved anyway.
     */
    public void saveTimestamp(int id, int timestamp) {
        try {
            for (int i = 0; i < notificationsDvrs.length(); ++i) {
                JSONObject dvr = notificationsDvrs.getJSONObject(i);
                int dvr_id_toUpdate = dvr.getInt("id");

                if (id == dvr_id_toUpdate) {
                    dvr.put("last_event_timestamp", timestamp);
                    Log.i("EventService", String.format("EventService saveTimestamp %d to %d", timestamp, dvr_id_toUpdate));
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        _save();
    }

    /**
     * Returns null when the stored DVR with the same id has identical name, address, username,
     * password and https. A stored DVR without "https" always counts as changed. Otherwise the old
     * last_event_timestamp is carried over and the old entry is removed. The new one is appended,
     * so it moves to the end of the list. With no matching id the DVR is simply appended. If a
     * field is missing from data, the exception comes before the removal, so the list is left as
     * it was.
     */
    public JSONObject updateDvr(String data) {
        JSONObject dvr = null;

        try {
            dvr = new JSONObject(data);

            int dvr_id = dvr.getInt("id");

            for (int i = 0; i < notificationsDvrs.length(); ++i) {
                JSONObject toUpdate = notificationsDvrs.getJSONObject(i);
                int dvr_id_toUpdate = toUpdate.getInt("id");

                if (dvr_id == dvr_id_toUpdate) {
                    // the stored dvr already has the same data, nothing to update
                    if (dvr.getString("name").equals(toUpdate.getString("name")) &&
                        dvr.getString("address").equals(toUpdate.getString("address")) &&
                        dvr.getString("username").equals(toUpdate.getString("username")) &&
                        dvr.getString("password").equals(toUpdate.getString("password")) &&
                        toUpdate.has("https") && dvr.getBoolean("https") == toUpdate.getBoolean("https")) {
                        Log.i("EventService", String.format("EventService updateDvr NOT CHANGED"));
                        return null;
                    }

                    dvr.put("last_event_timestamp", toUpdate.getInt("last_event_timestamp"));
                    notificationsDvrs.remove(i);
                    break;
                }
            }

            _appendDvr(dvr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        _save();
        return dvr;
    }

    /**
     * Removes only the first entry with that id. An unknown id just saves the unchanged settings.
     */
    public void removeDvr(int id) {
        for (int i = 0; i < notificationsDvrs.length(); ++i) {
            try {
                JSONObject dvr = notificationsDvrs.getJSONObject(i);
                int dvr_id = dvr.getInt("id");

                if (dvr_id == id) {
                    notificationsDvrs.remove(i);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        _save();
    }

    /**
     * Returns the live object held in the array, so edits to it are seen by the settings but are
     * written only at the next _save.
     */
    public JSONObject getDvr(int id) {
        JSONObject ret = null;

        for (int i = 0; i < notificationsDvrs.length(); ++i) {
            try {
                JSONObject dvr = notificationsDvrs.getJSONObject(i);
                int dvr_id = dvr.getInt("id");

                if (dvr_id == id) {
                    ret = dvr;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Returns the live array, not a copy; changes made through it are persisted only at the next
     * _save.
     */
    public JSONArray getNotificationsDvrs() {
        return notificationsDvrs;
    }

    /**
     * Needs the static preferences set by Instance. commit writes synchronously, so each setter
     * blocks until the data is stored.
     */
    private void _save() {
        try {
            put("notificationsMain", notificationsMain);
            put("notificationsRingtone", notificationsRingtone);
            put("notificationsVibrate", notificationsVibrate);
            put("notificationsWiFi", notificationsWiFi);
            put("notificationsDvrs", notificationsDvrs);
            put("notificationsTags", notificationsTags);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String data = toString();

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("options", data);
        editor.commit();
    }

    /**
     * The first call loads or creates the singleton. Later calls return the same instance but
     * still swap in the preferences passed.
     */
    public static EventServiceSettings Instance(SharedPreferences settings) {
        EventServiceSettings.settings = settings;

        if (instance == null) {
            String data = settings.getString("options", "");

            // When nothing is stored under "options", the defaults are built and written at once,
            // so the next start parses them.
            if (data.isEmpty()) {
                instance = new EventServiceSettings();
                instance._save();
            } else {
                try {
                    instance = new EventServiceSettings(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return instance;
    }
}
