package com.calvato;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.core.calvato.EyePlayerToolbar;
import com.core.calvato.freeze.ListPtz;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 11: touches on the engine's actors reach the engine as signals; taps on the screen drive the toolbar and the resource switch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerSession.LANDSCAPE)
public class SceneInputTest {
    private PlayerSession session;

    @After
    public void close() {
        session.close();
    }

    /** A touch at a point of the stage (stage coordinates), held for holdMs, moving by (dx, dy). */
    private void touch(float x, float y, float dx, float dy, long holdMs) {
        // Stage coordinates have y pointing up and screen coordinates y pointing down; dx and dy
        // are applied after the conversion, in screen units.
        Vector2 a = session.stage().stageToScreenCoordinates(new Vector2(x, y));
        session.host.touch(a.x, a.y, a.x + dx, a.y + dy, holdMs);
    }

    private void tapAt(float x, float y) {
        touch(x, y, 0, 0, 0);
        // The 600 ms wait lets the tap's delayed handling run before the next step.
        session.host.waitMs(600);
    }

    private void doubleTap(String camera) {
        Actor group = session.stage().getRoot().findActor(camera);
        // A third of the way up the camera's group, still inside it.
        Vector2 at = group.localToStageCoordinates(new Vector2(group.getWidth() / 2, group.getHeight() / 3));
        touch(at.x, at.y, 0, 0, 0);
        // Two touches with no wait between them make the double tap.
        touch(at.x, at.y, 0, 0, 0);
        session.host.waitMs(600);
    }

    private int count(String script) {
        // Counts exact matches across everything the web view has loaded so far, so each count is
        // cumulative.
        return Collections.frequency(session.host.webLoaded(), script);
    }

    private static long poolThreads() {
        // "pool-" is the prefix the JDK's default executor thread factory gives its threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    public void touchesReachTheEngineAndTheToolbar() throws Exception {
        session = new PlayerSession().open(false, "camera:1", "camera:2");

        // A drag over the cameras: drag signals to the engine's gesture group (the stand-in ignores them; EyePlayer logs the drag-start).
        ShadowLog.clear();
        touch(170, 120, 60, 0, 0);
        assertTrue(ShadowLog.getLogsForTag("GroupActor").stream().anyMatch(l -> l.msg.contains("drag-start") && l.msg.contains("name=gesture-group")));

        // Double-tap on a camera of the group: the engine's double-click opens that camera alone; there a double-tap restores the group.
        doubleTap("camera:2");
        assertEquals(1, count("javascript:changeLayout(\"camera:2\");"));
        // Plays the page's reply to changeLayout: the player reopened on the single camera.
        session.host.exec("playGroupe", session.config(false, "camera:2"));
        session.host.waitMs(300);
        doubleTap("camera:2");
        doubleTap("camera:2");
        assertEquals(1, count("javascript:changeLayout(\"group:1\");"));

        // Taps on the screen (the engine's gesture group over the cameras): the toolbar and the switch buttons toggle;
        // with the toolbar open, the left fifth switches to the previous resource (prev enabled), the right fifth (next disabled) only toggles.
        EyePlayerToolbar toolbar = session.field(session.player(), "toolbar");
        Actor prev = session.stage().getRoot().findActor("switch-prev-resource");
        Actor next = session.stage().getRoot().findActor("switch-next-resource");
        assertTrue(toolbar.getOpened() && prev.isVisible() && !next.isVisible());
        // Baseline taken before the tap whose delayed task is checked below.
        long pools = poolThreads();
        // x 355 is near the middle. If the view is 711 wide, the fifths end at 142.2 and 568.8, so
        // 60 and 650 fall inside them.
        tapAt(355, 100);
        assertFalse(toolbar.getOpened() || prev.isVisible());
        // The tap's delayed task leaves no executor thread behind.
        assertTrue(session.host.waitUntil(() -> poolThreads() <= pools, 2000));
        tapAt(355, 100);
        assertTrue(toolbar.getOpened() && prev.isVisible() && !next.isVisible());
        tapAt(60, 100);
        assertEquals(1, count("javascript:changeResource(\"prev\");"));
        // With next disabled, a right-fifth tap only closes the toolbar.
        tapAt(650, 100);
        assertFalse(toolbar.getOpened());
        assertEquals(0, count("javascript:changeResource(\"next\");"));
        // The prev button gives a second changeResource("prev").
        session.tap(prev);
        assertEquals(2, count("javascript:changeResource(\"prev\");"));

        // A long press on a camera: the engine's long-press opens the camera's PTZ list.
        touch(355, 100, 0, 0, 1300);
        session.host.waitMs(300);
        assertTrue(session.stage().getActors().toString(), session.stage().getActors().select(a -> a instanceof ListPtz).iterator().hasNext());
    }
}
