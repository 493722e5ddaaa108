package com.calvato;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.badlogic.gdx.math.Vector2;
import com.core.calvato.EyePlayerToolbar;
import com.core.calvato.timeline.EyeTimeline;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 10: zoom, pan and fling on the timeline; search-status points, resume from the cursor, back to live. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerSession.LANDSCAPE)
public class TimelineTest {
    private PlayerSession session;
    /**
     * The down time of the current gesture. Every event of one gesture must carry it, so it is set
     * only on ACTION_DOWN.
     */
    private long down;

    @After
    public void close() {
        session.close();
    }

    @Test
    public void timelineSeeksAndGoesLive() throws Exception {
        session = new PlayerSession().open(true, "camera:1", "camera:2");
        EyePlayerToolbar toolbar = session.field(session.player(), "toolbar");
        EyeTimeline timeline = session.field(toolbar, "timeline");
        // A point three quarters along the strip at mid height, in view coordinates.
        Vector2 at = session.onView(timeline, timeline.getWidth() * 0.75f, timeline.getHeight() / 2);

        // Two fingers spread on the strip: the span narrows from 8 h; on their lift the timeline asks
        // the engine for the search status and shows the DVR's recordings of both cameras.
        fingers(MotionEvent.ACTION_DOWN, at.y, at.x - 10);
        // Second finger down: pointer index 1 is shifted into the action's index bits.
        fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, at.y, at.x - 10, at.x + 10);
        // The fingers spread from 20 to 50 px on each side of the point, in steps of 10.
        for (int d = 20; d <= 50; d += 10) fingers(MotionEvent.ACTION_MOVE, at.y, at.x - d, at.x + d);
        fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, at.y, at.x - 50, at.x + 50);
        fingers(MotionEvent.ACTION_UP, at.y, at.x - 50);
        double span = session.field(timeline, "timespan");
        // Zooming in must narrow the span below the 8 h it starts at, but not under 1 h.
        assertTrue("span " + span, span < 8 * 3600 && span >= 3600);
        double first = at("2026-12-12 09:00:00"), last = at("2026-12-12 09:40:00");
        assertTrue(session.host.waitUntil(() -> first == (double) session.field(timeline, "minTs")
                && last == (double) session.field(timeline, "maxTs"), 5000));

        // A pan pauses the search while the finger is down; on its lift the search plays from the cursor.
        double before = session.field(timeline, "cursor");
        fingers(MotionEvent.ACTION_DOWN, at.y, at.x);
        for (int x = 10; x <= 60; x += 10) fingers(MotionEvent.ACTION_MOVE, at.y, at.x - x);
        // Read while the finger is still down. The engine time must stay at this value during the
        // pause.
        long paused = session.engineTime();
        session.host.waitMs(1500);
        assertEquals(paused, session.engineTime());
        double cursor = session.field(timeline, "cursor");
        // A 60 px drag to the left moves the cursor more than 120 s later.
        assertTrue(before + " -> " + cursor, cursor > before + 120);
        fingers(MotionEvent.ACTION_UP, at.y, at.x - 60);
        long resumed = session.engineTime();
        // Play resumes within 2 s of the cursor. Engine time is in ms and the cursor is in
        // seconds, hence the division by 1000.
        assertTrue(cursor + " vs " + resumed, Math.abs(resumed / 1000.0 - cursor) < 2);
        session.host.waitMs(500);
        assertTrue(session.engineTime() > resumed);

        // A quick drag flings the strip to its end, the last recording: the search stays paused while
        // the strip moves, then the engine goes back to live.
        fingers(MotionEvent.ACTION_DOWN, at.y, at.x);
        // A 300 px drag in 30 px steps, 40 ms apart, is fast enough to fling.
        for (int x = 30; x <= 300; x += 30) fingers(MotionEvent.ACTION_MOVE, at.y, at.x - x);
        fingers(MotionEvent.ACTION_UP, at.y, at.x - 300);
        long flung = session.engineTime();
        // Read twice with no wait: the engine time holds still right after the lift.
        assertEquals(flung, session.engineTime());
        assertTrue(session.host.waitUntil(() -> session.host.stage().contains("camera:1 live medium"), 5000));
    }

    /** A touch event on the player's view with a finger at each x (all at y). */
    private void fingers(int action, float y, float... xs) {
        if (action == MotionEvent.ACTION_DOWN) down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        // Precision is 1 on both axes. Meta and button state, device, edge flags, source and flags
        // are all 0.
        session.host.playerView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Gives the player's loop time to take each event before the next one arrives.
        session.host.waitMs(40);
    }

    private static long at(String date) throws Exception {
        // Seconds since the epoch, read in the JVM's default zone, to compare with minTs and
        // maxTs.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime() / 1000;
    }
}
