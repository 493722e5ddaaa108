// Stand-in for the native event engine (libcalvato-android) behind com.core.calvato.EventBackend:
// each listener polls its DVR's ay_event_list and answers through EventBackend's static on_* callbacks.
package stubs.engine;

import com.core.calvato.EventBackend;
import com.core.calvato.json.JSONArray;
import com.core.calvato.json.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(EventBackend.class)
public class ShadowEventBackend {
    private static final Map<Integer, Listener> LISTENERS = new ConcurrentHashMap<>();
    private static final Object ROUND = new Object();

    private static class Listener {
        final int id;
        long since;
        final String name, address, username, password, tags;

        Listener(int id, long since, String name, String address, String username, String password, String tags) {
            this.id = id;
            this.since = since;
            this.name = name;
            this.address = address;
            this.username = username;
            this.password = password;
            this.tags = tags;
        }
    }

    @Implementation
    protected static boolean nativeClassInit() {
        return true;
    }

    // The listener loop: does not return (EventService runs it on its own thread).
    @Implementation
    protected static void nativeInit(String appName, String appPath) {
        while (true) {
            synchronized (ROUND) {
                for (Listener l : LISTENERS.values()) {
                    poll(l);
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Implementation
    protected static void addListener(int id, int since, String name, String address, String username, String password, String tags) {
        LISTENERS.put(id, new Listener(id, since, name, address, username, password, tags));
    }

    @Implementation
    protected static void removeListener(int id) {
        LISTENERS.remove(id);
    }

    @Implementation
    protected static void clearAllListeners() {
        LISTENERS.clear();
    }

    @Resetter
    public static void reset() {
        LISTENERS.clear();
    }

    private static void poll(Listener l) {
        JSONObject answer;
        try {
            String args = new JSONArray().put(l.username).put(l.password).put(l.since).put(l.tags).toString();
            URL url = new URL(l.address + "/ayapi?method=ay_event_list&args=" + URLEncoder.encode(args, "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            try (InputStream in = conn.getInputStream()) {
                answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return; // DVR unreachable: try again next round
        }
        if (LISTENERS.get(l.id) != l) {
            return; // removed or replaced meanwhile
        }
        if (answer.optBoolean("unsupported", false)) {
            LISTENERS.remove(l.id);
            EventBackend.on_notifications_unsupported(l.id, answer.optString("error"));
            return;
        }
        JSONArray data = answer.optJSONArray("data");
        if (!answer.optBoolean("success", false) || data == null || data.length() == 0) {
            return; // e.g. authentication failed: try again next round
        }
        String language = answer.optString("language", "en");
        long newest = l.since;
        for (int i = 0; i < data.length(); i++) {
            JSONObject e = data.getJSONObject(i);
            long ts = e.getLong("ts");
            if (ts <= newest) continue;
            EventBackend.on_event(l.id, ts, e.getJSONObject("event").toString(), language);
            newest = ts;
        }
        l.since = newest;
        EventBackend.on_timestamp(l.id, (int) newest);
    }
}
