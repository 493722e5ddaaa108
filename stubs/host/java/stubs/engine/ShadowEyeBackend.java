// Stand-in for the native video engine (libcalvato-android, EyeBackend's natives): it builds the scene of the
// layout's cameras through EyeBackend's private clutter_* callbacks, feeds YUV frames, reports playback time
// through on_timestamp_event and answers search-status requests from the DVR's recordings.
package stubs.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.core.calvato.EyeBackend;
import com.core.calvato.json.JSONArray;
import com.core.calvato.json.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@Implements(EyeBackend.class)
public class ShadowEyeBackend {
    private static final String TAG = "ShadowEyeBackend";
    private static final int FRAME_MS = 40;

    /** One camera of the scene: its engine number and the actors built for it. */
    private static class Camera {
        String id;
        int number;
        int group, yuv, text;
        float x, y, width, height;
        long groupGobject;
        int frameWidth, frameHeight;
    }

    private static EyeBackend backend;
    private static int stageWidth, stageHeight;
    private static long nextGobject = 0x1000;

    private static String connection, address, username, password, mode, caps, osd, autoplay;
    private static int port;
    private static boolean stillframe;

    private static final List<Camera> scene = new ArrayList<>();
    // The gesture group over the cameras takes the touches; the engine finds the camera under them.
    private static int gestures;
    private static long gesturesGobject;
    private static int pressX, pressY;
    private static long searchPosition;
    private static float searchSpeed;
    private static long lastUptime;
    private static long lastFrame = -1;

    @RealObject
    private EyeBackend realBackend;

    @Implementation
    protected static boolean nativeClassInit() {
        return true;
    }

    @Implementation
    protected void nativeInit(int width, int height) {
        backend = realBackend;
        stageWidth = width;
        stageHeight = height;
        Log.i(TAG, "nativeInit " + width + "x" + height);
    }

    @Implementation
    protected static void SetMode(String connection, String address, int port, String username, String password,
                                  String mode, String caps, String osd, String autoplay) {
        // A null mode/caps/osd (the search-status request) leaves the playing ones as they are.
        ShadowEyeBackend.connection = connection;
        ShadowEyeBackend.address = address;
        ShadowEyeBackend.port = port;
        ShadowEyeBackend.username = username;
        ShadowEyeBackend.password = password;
        if (mode != null) ShadowEyeBackend.mode = mode;
        if (caps != null) ShadowEyeBackend.caps = caps;
        if (osd != null) ShadowEyeBackend.osd = osd;
        ShadowEyeBackend.autoplay = autoplay;
    }

    @Implementation
    protected static void SetLayout(String layout) {
        clearScene();
        JSONArray cameras = new JSONArray(layout);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < cameras.length(); i++) {
            JSONObject show = cameras.getJSONObject(i).optJSONObject("show");
            if (show != null && show.has("id")) ids.add(show.getString("id"));
        }
        if (backend == null || ids.isEmpty()) return;

        int cols = (int) Math.ceil(Math.sqrt(ids.size()));
        int rows = (ids.size() + cols - 1) / cols;
        float tileWidth = (float) stageWidth / cols, tileHeight = (float) stageHeight / rows;
        for (int i = 0; i < ids.size(); i++) {
            Camera c = new Camera();
            c.id = ids.get(i);
            c.number = Integer.parseInt(c.id.substring(c.id.lastIndexOf(':') + 1));
            c.frameWidth = ((int) tileWidth) & ~1;
            c.frameHeight = ((int) tileHeight) & ~1;

            c.groupGobject = nextGobject++;
            c.group = (Integer) call("clutter_group_new", c.groupGobject);
            call("clutter_actor_set_name", c.group, c.id);
            c.x = (i % cols) * tileWidth;
            c.y = (i / cols) * tileHeight;
            c.width = tileWidth;
            c.height = tileHeight;
            call("clutter_actor_set_x", c.group, c.x);
            call("clutter_actor_set_y", c.group, c.y);
            call("clutter_actor_set_width", c.group, c.width);
            call("clutter_actor_set_height", c.group, c.height);
            call("clutter_actor_set_clip", c.group, 0f, 0f, tileWidth, tileHeight);
            call("clutter_group_set_reactive", c.group, true);
            call("clutter_actor_add_to_stage", c.group);

            c.yuv = (Integer) call("clutter_yuv_new", nextGobject++);
            call("clutter_actor_set_width", c.yuv, (float) c.frameWidth);
            call("clutter_actor_set_height", c.yuv, (float) c.frameHeight);
            call("clutter_group_add", c.group, c.yuv);

            long textGobject = nextGobject++;
            c.text = (Integer) call("clutter_text_new", textGobject);
            // The OSD: the resource's text, then the camera and what is played (mode, profile).
            String text = (osd == null || osd.isEmpty() ? "" : osd + "\n") + c.id + " " + mode + " "
                    + (caps == null ? "" : caps.substring(caps.indexOf('=') + 1));
            call("clutter_text_set_text", c.text, textGobject, 0, text, 0);
            call("clutter_actor_set_x", c.text, 4f);
            call("clutter_actor_set_y", c.text, 4f);
            call("clutter_group_add", c.group, c.text);
            scene.add(c);
        }
        gesturesGobject = nextGobject++;
        gestures = (Integer) call("clutter_group_new", gesturesGobject);
        call("clutter_actor_set_name", gestures, "gesture-group");
        call("clutter_actor_set_width", gestures, (float) stageWidth);
        call("clutter_actor_set_height", gestures, (float) stageHeight);
        call("clutter_group_set_reactive", gestures, true);
        call("clutter_actor_add_to_stage", gestures);
        Log.i(TAG, "SetLayout " + ids + " mode=" + mode + " caps=" + caps);
    }

    private static void clearScene() {
        if (!scene.isEmpty()) call("clutter_actor_destroy", gestures);
        for (Camera c : scene) {
            call("clutter_actor_destroy", c.text);
            call("clutter_actor_destroy", c.yuv);
            call("clutter_actor_destroy", c.group);
        }
        scene.clear();
        lastFrame = -1;
    }

    @Implementation
    protected static void SetSearchParams(String start, String end, float speed, String profile) {
        advanceSearch();
        if (start != null && !start.isEmpty()) {
            try {
                searchPosition = new SimpleDateFormat("yyyyMMddHHmmss").parse(start).getTime();
            } catch (ParseException e) {
                Log.i(TAG, "SetSearchParams: bad start " + start);
            }
        }
        searchSpeed = speed;
    }

    @Implementation
    protected static void SetStillframe(boolean status) {
        stillframe = status;
    }

    @Implementation
    protected static void SearchStep(boolean forward) {
        searchPosition += forward ? FRAME_MS : -FRAME_MS;
    }

    private static void advanceSearch() {
        long now = SystemClock.uptimeMillis();
        searchPosition += (long) ((now - lastUptime) * searchSpeed);
        lastUptime = now;
    }

    @Implementation
    protected static void ContextIteration() {
        advanceSearch();
        if (backend == null || scene.isEmpty() || mode == null) return;
        long time = "search".equals(mode) ? searchPosition : System.currentTimeMillis();
        long frame = time / FRAME_MS;
        if (frame != lastFrame) {
            lastFrame = frame;
            for (Camera c : scene) {
                byte[] yuv = new byte[c.frameWidth * c.frameHeight * 3 / 2];
                Arrays.fill(yuv, 0, c.frameWidth * c.frameHeight, (byte) (16 + frame % 220));
                Arrays.fill(yuv, c.frameWidth * c.frameHeight, yuv.length, (byte) 128);
                ByteBuffer buffer = ByteBuffer.allocateDirect(yuv.length);
                buffer.put(yuv).rewind();
                call("clutter_yuv_on_buffer", c.yuv, buffer, c.frameWidth, c.frameHeight, 0);
            }
        }
        call("on_timestamp_event", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(time)));
    }

    @Implementation
    protected static void RequestSearchStatus(int id, String cameraIds, String start, String end, String step) {
        JSONArray ids = new JSONArray();
        for (String camera : cameraIds.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
            if (!camera.isEmpty()) ids.put(camera);
        }
        JSONArray args = new JSONArray().put(username).put(password).put(ids).put(start).put(end);
        String url = String.format("%s://%s:%d/ayapi?method=ay_recordings&args=%s", connection == null ? "http" : connection,
                address, port, URLEncoder.encode(args.toString(), StandardCharsets.UTF_8));
        final EyeBackend target = backend;
        // Before nativeInit the engine is not running and has no one to answer.
        if (target == null) return;
        new Thread(() -> {
            JSONObject status;
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = http.getInputStream()) {
                    JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    status = new JSONObject().put("success", answer.optBoolean("success"));
                    if (answer.has("error")) status.put("error", answer.get("error"));
                    status.put("data", answer.has("data") ? answer.getJSONArray("data") : new JSONArray());
                }
            } catch (Exception e) {
                status = new JSONObject().put("success", false).put("error", String.valueOf(e)).put("data", new JSONArray());
            }
            final String json = status.toString();
            new Handler(Looper.getMainLooper()).post(() -> callOn(target, "on_search_status", id, json));
        }, "engine-search-status").start();
    }

    @Implementation
    protected static void ActorSignal(long gobject, String signal, int param1, int param2) {
        if (gobject != gesturesGobject) return;
        // A press gives the point; a double-click comes without one and takes the last press's.
        if ("button-press-event".equals(signal) || "long-press".equals(signal)) {
            pressX = param1;
            pressY = param2;
        }
        for (Camera c : scene) {
            if (pressX < c.x || pressX >= c.x + c.width || pressY < c.y || pressY >= c.y + c.height) continue;
            if ("double-click".equals(signal)) call("on_display_double_tap", c.number);
            else if ("long-press".equals(signal)) call("on_long_press", c.number);
        }
    }

    @Implementation
    protected static void TextureSizeChange(long pointer, float width, float height, boolean instant) {
    }

    @Implementation
    protected static void FreeByteBuffer(ByteBuffer data) {
    }

    @Implementation
    protected static void PrintStack() {
    }

    private static Object call(String name, Object... args) {
        return callOn(backend, name, args);
    }

    /** Calls one of EyeBackend's private callbacks by name, as the engine does through JNI. */
    private static Object callOn(EyeBackend target, String name, Object... args) {
        for (Method m : EyeBackend.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("EyeBackend has no callback " + name);
    }
}
