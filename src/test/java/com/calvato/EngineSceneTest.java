package com.calvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.core.calvato.EyeBackend;
import com.core.calvato.EyeBackendListener;
import com.core.calvato.EyePlayer;
import com.core.calvato.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.dvr.DvrServer;

/** The video-engine stand-in builds the layout's scene through EyeBackend's callbacks and reports time and search status. */
@RunWith(RobolectricTestRunner.class)
public class EngineSceneTest {
    private final List<String> calls = new ArrayList<>();
    private final List<Long> groupGobjects = new ArrayList<>();
    private DvrServer dvr;

    private class RecordingPlayer extends EyePlayer {
        @Override public void clutter_group_new(long gObject, int xObject) { groupGobjects.add(gObject); calls.add("group_new " + xObject); }
        @Override public void clutter_yuv_new(long gObject, int xObject) { calls.add("yuv_new " + xObject); }
        @Override public void clutter_text_new(long gObject, int xObject) { calls.add("text_new " + xObject); }
        @Override public void clutter_actor_set_name(int actor, String name) { calls.add("set_name " + actor + " " + name); }
        @Override public void clutter_actor_set_x(int actor, float v) { calls.add("set_x " + actor + " " + v); }
        @Override public void clutter_actor_set_y(int actor, float v) { calls.add("set_y " + actor + " " + v); }
        @Override public void clutter_actor_set_width(int actor, float v) { calls.add("set_width " + actor + " " + v); }
        @Override public void clutter_actor_set_height(int actor, float v) { calls.add("set_height " + actor + " " + v); }
        @Override public void clutter_actor_set_clip(int actor, float x, float y, float w, float h) { calls.add("set_clip " + actor + " " + w + "x" + h); }
        @Override public void clutter_group_set_reactive(int actor, boolean v) { calls.add("set_reactive " + actor + " " + v); }
        @Override public void clutter_actor_add_to_stage(Integer actor) { calls.add("add_to_stage " + actor); }
        @Override public void clutter_group_add(int group, int actor) { calls.add("group_add " + group + " " + actor); }
        @Override public void clutter_text_set_text(int actor, long gObject, String text, int font) { calls.add("set_text " + actor + " " + text); }
        @Override public void clutter_actor_destroy(int actor) { calls.add("destroy " + actor); }
        @Override public void AcceptBuffer(int actor, ByteBuffer buffer, int w, int h) { calls.add("buffer " + actor + " " + w + "x" + h + " " + buffer.capacity()); }
        @Override public void UpdateSearchStatus(int id, String status) { calls.add("search_status " + id + " " + status); }
        @Override public void on_display_double_tap(int camera) { calls.add("double_tap " + camera); }
    }

    private final EyePlayer player;
    private final EyeBackend backend;

    public EngineSceneTest() {
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[]{Application.class},
                (proxy, method, args) -> null);
        player = new RecordingPlayer();
        backend = new EyeBackend(new EyeBackendListener() {
            @Override public EyePlayer getPlayer() { return player; }
            @Override public void onGstreamerInitialized() { calls.add("gst_initialized"); }
            @Override public void onLongPress(int camera) { calls.add("long_press " + camera); }
            @Override public void onPlayerExit() { }
            @Override public void onTimestampEvent(String ts) { calls.add("timestamp " + ts); }
        });
    }

    @After
    public void stopDvr() {
        if (dvr != null) dvr.stop();
    }

    private String last(String prefix) {
        for (int i = calls.size() - 1; i >= 0; i--) if (calls.get(i).startsWith(prefix)) return calls.get(i);
        return null;
    }

    @Test
    public void buildsSceneReportsTimeAndSearchStatus() throws Exception {
        dvr = new DvrServer(0);
        dvr.seed("{\"username\":\"admin\",\"password\":\"secret\",\"recordings\":["
                + "{\"camera\":\"camera:1\",\"date\":\"2026-12-12 10:00:00\",\"type\":\"REC\"},"
                + "{\"camera\":\"camera:2\",\"date\":\"2026-12-12 11:00:00\",\"type\":\"MOTION\"},"
                + "{\"camera\":\"camera:3\",\"date\":\"2026-12-12 12:00:00\",\"type\":\"REC\"}]}");
        dvr.start();

        assertTrue(EyeBackend.nativeClassInit());
        backend.nativeInit(800, 400);
        EyeBackend.SetMode("http", "127.0.0.1", dvr.getPort(), "admin", "secret", "live", "video/calvato,profile=medium", "[GATE]", "false");
        EyeBackend.SetLayout("[{\"show\":{\"id\":\"camera:1\",\"profile\":\"medium\"}},{\"show\":{\"id\":\"camera:2\",\"profile\":\"medium\"}}]");
        System.out.println("SetLayout calls: " + calls);
        assertEquals(List.of(
                "group_new 1", "set_name 1 camera:1", "set_x 1 0.0", "set_y 1 0.0", "set_width 1 400.0", "set_height 1 400.0",
                "set_clip 1 400.0x400.0", "set_reactive 1 true", "add_to_stage 1",
                "yuv_new 2", "set_width 2 400.0", "set_height 2 400.0", "group_add 1 2",
                "text_new 3", "set_text 3 [GATE]\ncamera:1", "set_x 3 4.0", "set_y 3 4.0", "group_add 1 3"), calls.subList(0, 18));
        assertEquals("set_x 4 400.0", calls.get(20));
        assertEquals("set_text 6 [GATE]\ncamera:2", calls.get(32));

        // Live: a frame per camera and the clock's time.
        calls.clear();
        EyeBackend.ContextIteration();
        assertEquals(List.of("buffer 2 400x400 240000", "buffer 5 400x400 240000"), calls.subList(0, 2));
        long ts = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(last("timestamp ").substring(10)).getTime();
        assertTrue(Math.abs(ts - System.currentTimeMillis()) < 5000);

        // Search: paused at the start, then speed 2 over one second of looper time, then a step back.
        EyeBackend.SetMode("http", "127.0.0.1", dvr.getPort(), "admin", "secret", "search", "video/calvato,profile=medium", "[GATE]", "false");
        EyeBackend.SetSearchParams("20261212100000", "99999999999999", 0f, "medium");
        EyeBackend.ContextIteration();
        assertEquals("timestamp 20261212100000000", last("timestamp "));
        EyeBackend.SetSearchParams("", "", 2f, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EyeBackend.ContextIteration();
        assertEquals("timestamp 20261212100002000", last("timestamp "));
        EyeBackend.SetSearchParams("", "", 0f, "");
        EyeBackend.SearchStep(false);
        EyeBackend.ContextIteration();
        assertEquals("timestamp 20261212100001960", last("timestamp "));

        // Search status from the DVR's recordings of the requested cameras, answered on the main looper.
        EyeBackend.RequestSearchStatus(7, "[camera:1,camera:2]", "20261212000000", "20261213000000", "216");
        for (int i = 0; i < 250 && last("search_status") == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject status = new JSONObject(last("search_status 7 ").substring(16));
        assertTrue(status.getBoolean("success"));
        assertEquals("[{\"date\":\"2026-12-12 10:00:00\",\"type\":\"REC\"},{\"date\":\"2026-12-12 11:00:00\",\"type\":\"MOTION\"}]",
                status.getJSONArray("data").toString());

        // Signals on camera:2's group.
        calls.clear();
        EyeBackend.ActorSignal(groupGobjects.get(1), "double-click", 1, 0);
        EyeBackend.ActorSignal(groupGobjects.get(1), "long-press", 10, 10);
        EyeBackend.ActorSignal(groupGobjects.get(1), "click", 1, 0);
        assertEquals(List.of("double_tap 2", "long_press 2"), calls);

        // An empty layout clears the scene and stops the callbacks.
        calls.clear();
        EyeBackend.SetLayout("[]");
        EyeBackend.ContextIteration();
        assertEquals(List.of("destroy 3", "destroy 2", "destroy 1", "destroy 6", "destroy 5", "destroy 4"), calls);
    }
}
