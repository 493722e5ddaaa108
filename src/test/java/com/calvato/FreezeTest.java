package com.calvato;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.core.calvato.freeze.Freeze;
import com.core.calvato.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 14: XonFreeze opens Freeze, whose Freeze button sends the export job to the DVR; Cancel returns to the player; the calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerSession.LANDSCAPE)
public class FreezeTest {
    /**
     * SENT is the format the DVR gets. SHOWN pads only the day and uses a 12-hour h, so
     * 20261212210500 shows as "2026/12/12 9:5:0".
     */
    private static final SimpleDateFormat SENT = new SimpleDateFormat("yyyyMMddHHmmss"), SHOWN = new SimpleDateFormat("yyyy/M/dd h:m:s");
    private PlayerSession session;
    private Freeze freeze;
    private Stage stage;

    @After
    public void close() {
        session.close();
    }

    @Test
    public void freezeSendsChosenCameraAndDatesAndCancelReturns() throws Exception {
        // Two cameras, so the select box has a second item to pick.
        session = new PlayerSession().open(false, "camera:1", "camera:2");
        // Taken before Freeze opens, for the check on its 15-minute window.
        long now = System.currentTimeMillis();
        // The toolbar builds its freeze button but never puts it in its menu: no user path, so the button's call.
        session.host.dialog().getPlayerController().XonFreeze();
        assertTrue(session.host.waitUntil(() -> session.player().getScreen() instanceof Freeze, 2000));
        freeze = (Freeze) session.player().getScreen();
        stage = session.field(freeze, "stage");
        // While Freeze is open, its stage takes the input.
        assertSame(stage, Gdx.input.getInputProcessor());
        // Lets the screen lay itself out before any tap.
        session.host.waitMs(300);

        // Live: from 15 minutes before now to now, as shown; the camera picked in the select box.
        SelectBox<?> cameras = (SelectBox<?>) PlayerSession.find(stage.getRoot(), a -> a instanceof SelectBox);
        assertEquals("[Cam 1, Cam 2]", cameras.getItems().toString());
        tap(cameras, 0.5f);
        List<?> list = (List<?>) PlayerSession.find(stage.getRoot(), a -> a instanceof List);
        // For example, 20 px items in a 40 px list give 1 - 0.75 = 0.25, which is 10 px from the
        // bottom: the middle of the second row.
        tap(list, 1 - 1.5f * list.getItemHeight() / list.getHeight()); // the second item: items go top down
        JSONObject job = freeze(1);
        assertEquals("camera:2", job.getString("CAMERA_ID"));
        long start = SENT.parse(job.getString("TIME_START")).getTime();
        // A minute of slack, because Freeze takes its own now a moment after this one.
        assertTrue(job.toString(), Math.abs(start - (now - 15 * 60000)) < 60000);
        // The window is exactly 15 minutes.
        assertEquals(start + 15 * 60000, SENT.parse(job.getString("TIME_END")).getTime());

        // From picked with the calendar: the 1st of the month before, at the same time.
        tap(session.field(freeze, "from"), 0.5f);
        Group calendar = session.field(freeze, "calendar");
        Button.ButtonStyle prev = session.<Skin>field(session.player(), "skin").get("btn_prev", Button.ButtonStyle.class);
        // The previous-month button is found by its style in the player's skin.
        tap(PlayerSession.find(calendar, a -> a instanceof Button && ((Button) a).getStyle() == prev), 0.5f);
        tap(labelled(calendar, "1"), 0.5f);
        // The calendar is closed before Freeze is pressed.
        tap(session.field(freeze, "closer"), 0.5f);
        JSONObject picked = freeze(2);
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(start);
        first.add(Calendar.MONTH, -1);
        first.set(Calendar.DAY_OF_MONTH, 1);
        // The expected start is computed the same way: one month back, then day 1, keeping the
        // time.
        assertEquals(SENT.format(first.getTime()), picked.getString("TIME_START"));
        assertEquals(job.getString("TIME_END"), picked.getString("TIME_END"));

        // Cancel returns to the player, whose stage gets the input again.
        tap(labelled(stage.getRoot(), "Cancel"), 0.5f);
        assertSame(session.player().getVideoScreen(), session.player().getScreen());
        assertSame(session.stage(), Gdx.input.getInputProcessor());

        // Opened on 31 December, the From calendar goes back to November with its 30 days.
        session.player().Freeze("admin", "secret", "127.0.0.1", "" + session.dvr.getPort(),
                session.host.dialog().getPlayerController().getParams().getResources(), "20261231090000");
        freeze = (Freeze) session.player().getScreen();
        stage = session.field(freeze, "stage");
        session.host.waitMs(300);
        tap(session.field(freeze, "from"), 0.5f);
        calendar = session.field(freeze, "calendar");
        tap(PlayerSession.find(calendar, a -> a instanceof Button && ((Button) a).getStyle() == prev), 0.5f);
        assertNotNull(labelled(calendar, "30"));
        assertNull(labelled(calendar, "31"));
    }

    /** Taps the Freeze button (the calendar closed first); the nth job the DVR got, its dates as shown on From and To. */
    private JSONObject freeze(int n) throws Exception {
        tap(labelled(stage.getRoot(), "Freeze"), 0.5f);
        // Waits until the DVR has exactly n jobs, then reads the last one.
        assertTrue(session.host.waitUntil(() -> new JSONObject(session.dvr.getState()).getJSONArray("jobs").length() == n, 3000));
        JSONObject info = new JSONObject(session.dvr.getState()).getJSONArray("jobs").getJSONObject(n - 1).getJSONObject("info");
        for (String[] date : new String[][] {{"from", "TIME_START"}, {"to", "TIME_END"}}) {
            Label shown = (Label) PlayerSession.find(session.field(freeze, date[0]), a -> a instanceof Label);
            // Each label must show the sent date in the SHOWN format.
            assertEquals(date[1], SHOWN.format(SENT.parse(info.getString(date[1]))), shown.getText().toString());
        }
        return info;
    }

    /** A tap on the actor's middle, at fy of its height, on the GL view. */
    private void tap(Actor actor, float fy) {
        // Goes from local to stage to screen coordinates, which is what touch takes.
        Vector2 at = stage.stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() * fy)));
        session.host.touch(at.x, at.y, at.x, at.y, 0);
        // Gives the tap time to be handled before the next step.
        session.host.waitMs(100);
    }

    private static Actor labelled(Actor in, String text) {
        return PlayerSession.find(in, a -> a instanceof Label && ((Label) a).textEquals(text));
    }
}
