/*
 * Opens the player for a two-camera group in search mode, then checks the cameras and OSD in the
 * stage dump, the timeline cursor following the engine's timestamps, and a second playGroupe
 * switching to one camera.
 */
package com.calvato;

import com.core.calvato.EyePlayerController;
import com.core.calvato.timeline.EyeTimeline;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: playGroupe opens the player, the engine's scene shows, timestamps move the timeline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerSession.LANDSCAPE)
public class PlayerTest {
    private PlayerSession session;

    @After
    public void close() {
        session.close();
    }

    @Test
    public void playGroupe() throws Exception {
        session = new PlayerSession().open(true, "camera:1", "camera:2");
        String stage = session.host.stage();
        assertTrue(stage, stage.contains("GROUP name=camera:1"));
        assertTrue(stage, stage.contains("GROUP name=camera:2"));
        assertTrue(stage, stage.contains("text=[GATE]\ncamera:2 search medium"));
        assertTrue(session.host.webLoaded().contains("javascript:closePlayer();"));

        // In search the engine plays from time_start; its timestamps move the timeline's cursor.
        EyePlayerController controller = session.host.dialog().getPlayerController();
        // Playback is sped up so that in the one-second wait the cursor moves by more than 2.
        controller.XonSpeedChange(5);
        EyeTimeline timeline = session.field(session.field(session.player(), "toolbar"), "timeline");
        // cursor is a private field read through reflection before and after the wait.
        double cursor = session.field(timeline, "cursor");
        session.host.waitMs(1000);
        double moved = session.field(timeline, "cursor");
        assertTrue(cursor + " -> " + moved, moved > cursor + 2);

        // A second playGroupe while open switches params and layout.
        session.host.exec("playGroupe", session.config(false, "camera:2"));
        // The switch is applied asynchronously, so the test waits before it reads the dump.
        session.host.waitMs(300);
        stage = session.host.stage();
        assertFalse(stage, stage.contains("camera:1"));
        // A single camera alone takes the full layout, starting at the origin with width 711.
        assertTrue(stage, stage.contains("GROUP name=camera:2 x=0.000000 y=0.000000 w=711.000000"));
        // The controller obtained before the switch now reports the new camera, so it is the same
        // controller with updated params.
        assertEquals("camera:2", controller.getParams().getCameraId());
    }
}
