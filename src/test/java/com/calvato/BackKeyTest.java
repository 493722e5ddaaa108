package com.calvato;

import android.content.pm.ActivityInfo;

import com.core.calvato.EyePlayer;
import com.core.calvato.cordova.plugin.ConfigParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubs.engine.ShadowEyeBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 15: back (or close) stops playback, restores the orientation and dismisses; the player opens again after. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerSession.LANDSCAPE)
public class BackKeyTest {
    private PlayerSession session;

    @After
    public void close() {
        session.close();
    }

    @Test
    public void backStopsAndDismissesThenPlayerOpensAgain() throws Exception {
        // Opens the player for camera:1 over https, in landscape.
        session = new PlayerSession().open(true, "camera:1");
        EyePlayer player = session.player();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, session.host.activity.getRequestedOrientation());
        // Only page loads made after the back press are checked.
        int seen = session.host.webLoaded().size();

        // Clearing the log first means the count covers this one press only.
        ShadowLog.clear();
        session.host.back();
        assertTrue("dismissed", session.host.waitUntil(() -> session.host.dialog() == null, 3000));
        // One press (key down and up) is handled once.
        assertEquals(1, ShadowLog.getLogsForTag("runable").size());
        // After dismissal the engine is back in live mode, and the player group is empty.
        assertEquals("live", ReflectionHelpers.getStaticField(ShadowEyeBackend.class, "mode"));
        assertEquals(0, player.playerGroup.getChildren().size);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, session.host.activity.getRequestedOrientation());
        List<String> web = session.host.webLoaded();
        assertTrue(web.toString(), web.subList(seen, web.size()).contains("javascript:writeGstDebugLog(\"[GstGdxFragment] onPause, StopPlayback\")"));

        // The player is kept across dialogs: a new playGroupe shows it again with its scene.
        session.open(true, "camera:2");
        String stage = session.host.stage();
        assertTrue(stage, stage.contains("GROUP name=camera:2") && stage.contains("camera:2 search medium"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, session.host.activity.getRequestedOrientation());

        // The toolbar's close takes the same way out.
        session.tap(session.find("close"));
        assertTrue("closed", session.host.waitUntil(() -> session.host.dialog() == null, 3000));
        assertEquals("live", ReflectionHelpers.getStaticField(ShadowEyeBackend.class, "mode"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, session.host.activity.getRequestedOrientation());

        // A new instance of the dialog, as Android makes when it restores one, takes over the player: the engine's timestamps reach its controller.
        GstGdxFragment restored = new GstGdxFragment();
        restored.getPlayerController().setParams(ConfigParser.ParseConfig(session.config(true, "camera:1")));
        restored.show(session.host.activity.getFragmentManager(), "Gst dialog");
        // Waits up to 6 s for an engine timestamp in 2026 to reach the new controller.
        assertTrue(session.host.waitUntil(() -> session.<String>field(restored.getPlayerController(), "timestamp").startsWith("2026"), 6000));
    }
}
