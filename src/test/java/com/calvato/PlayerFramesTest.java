package com.calvato;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.core.calvato.EyePlayer;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.dvr.DvrServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the player is landscape (GstGdxFragment asks for it, Robolectric doesn't rotate): a 16:9 phone held so
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class PlayerFramesTest {
    private static final String CONFIG = "{\"layout\":[{\"show\":{\"id\":\"camera:1\",\"profile\":\":quality:\"}},{\"show\":{\"id\":\"camera:2\",\"profile\":\":quality:\"}}],"
            + "\"https\":false,\"address\":\"127.0.0.1:PORT\",\"username\":\"admin\",\"password\":\"secret\",\"osd\":\"Gate\",\"id\":\"group:1\","
            + "\"language\":\"en\",\"name\":\"Gate\",\"search\":false,\"groupTap\":true,\"option\":{\"qualityLayout\":\"medium\"},"
            + "\"groupcamera\":[{\"id\":\"camera:1\",\"dbid\":\"1\",\"name\":\"Gate\"},{\"id\":\"camera:2\",\"dbid\":\"2\",\"name\":\"Yard\"}],"
            + "\"allow_search\":true,\"switch_conf\":{\"prev\":true,\"next\":true}}";

    /** Real time and the main looper's clock (where the frames run) advance together. */
    private static void waitMs(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static Actor find(Actor actor, Object imageUp) {
        if (actor instanceof ImageButton && ((ImageButton) actor).getStyle().imageUp == imageUp) return actor;
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                Actor found = find(child, imageUp);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void touch(View view, float x, float y) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        waitMs(60);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        waitMs(300);
    }

    @Test
    public void playGroupeOpensThePlayerWhoseFramesRunAndTakeTouches() throws Exception {
        DvrServer dvr = new DvrServer(0);
        dvr.start();
        try {
            Calvato activity = Robolectric.buildActivity(Calvato.class).setup().get();
            CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
            appView.getPluginManager().exec("VideoLive", "playGroupe", "cb1", CONFIG.replace("PORT", "" + dvr.getPort()));
            waitMs(3500);

            GstGdxFragment dialog = (GstGdxFragment) activity.getFragmentManager().findFragmentByTag("Gst dialog");
            assertNotNull(dialog);
            assertTrue(dialog.getShown() && dialog.getDialog().isShowing());
            EyePlayer player = dialog.getPlayer();
            assertNotNull(player.getVideoScreen());
            long frames = Gdx.graphics.getFrameId();
            waitMs(1500);
            assertTrue(Gdx.graphics.getFrameId() > frames + 30);

            // the toolbar, opened one second after the first frame, stands on the stage
            Stage stage = ReflectionHelpers.getField(player, "stage");
            Actor toolbar = ReflectionHelpers.getField(player, "toolbar");
            assertEquals(stage, toolbar.getStage());
            assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(toolbar, "getOpened"));
            assertFalse(toolbar.hasActions());

            // a tap on the close button, at its place on the GL view, closes the dialog
            Skin skin = ReflectionHelpers.getField(player, "skin");
            Actor close = find(toolbar, skin.getDrawable("close"));
            Vector2 at = stage.stageToScreenCoordinates(close.localToStageCoordinates(new Vector2(close.getWidth() / 2, close.getHeight() / 2)));
            View glView = ((ViewGroup) dialog.getView().findViewById(R.id._player)).getChildAt(0);
            touch(glView, at.x, at.y);
            assertFalse(dialog.getShown());
            assertNull(activity.getFragmentManager().findFragmentByTag("Gst dialog"));
        } finally {
            dvr.stop();
        }
    }
}
