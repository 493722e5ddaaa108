package com.calvato;

import android.os.SystemClock;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 9: the toolbar's quality and speed sliders, play/pause, frame steps, menu → live and close, by touches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerSession.LANDSCAPE)
public class ToolbarTest {
    private PlayerSession session;

    @After
    public void close() {
        session.close();
    }

    @Test
    public void toolbarDrivesPlayback() throws Exception {
        session = new PlayerSession();
        // Stored quality 2 is high, so the quality knob starts at the top of its slider.
        session.option += ",\"quality\":2";
        session.open(true, "camera:1", "camera:2");
        // Each slider is the first child of the parent of the image drawn with qualityLow or
        // turtle.
        Slider quality = (Slider) session.find("qualityLow").getParent().getChildren().first();
        Slider speed = (Slider) session.find("turtle").getParent().getChildren().first();

        // Quality: the knob starts at the stored high and is dragged to medium, then low, then high; the engine replays with that profile.
        slide(quality, 1);
        // Dragging to 1 sends changeQuality to the page, with the value written as a float.
        assertTrue(session.host.webLoaded().contains("javascript:changeQuality(1.0);"));
        slide(quality, 0);
        assertTrue(session.host.waitUntil(() -> session.host.stage().contains("camera:2 search low"), 5000));
        slide(quality, 2);
        assertTrue(session.host.waitUntil(() -> session.host.stage().contains("camera:2 search high"), 5000));
        assertTrue(session.host.webLoaded().contains("javascript:changeQuality(2.0);"));

        // Pause stops the search time; a speed picked while paused (16x) applies on play.
        session.tap(session.find("pause"));
        long paused = session.engineTime();
        slide(speed, 6);
        session.host.waitMs(500);
        assertEquals(paused, session.engineTime());
        session.tap(session.find("play"));
        long playing = session.engineTime(), from = SystemClock.uptimeMillis();
        session.host.waitMs(1000);
        long moved = session.engineTime() - playing, elapsed = SystemClock.uptimeMillis() - from;
        // At 16x, play must move search time more than 8 times the elapsed time, which leaves room
        // for slow frames.
        assertTrue(moved + " ms in " + elapsed + " ms", moved > 8 * elapsed);

        // Back pauses and steps a frame (40 ms) back; forward steps one ahead.
        session.tap(session.find("back"));
        long stepped = session.engineTime();
        session.tap(session.find("forward"));
        assertEquals(stepped + 40, session.engineTime());
        session.tap(session.find("back"));
        assertEquals(stepped, session.engineTime());

        // Menu → live: the engine plays live again, the search controls hide.
        session.tap(session.find("menu"));
        session.tap(session.find("live"));
        assertTrue(session.host.waitUntil(() -> session.host.stage().contains("camera:2 live high"), 5000));
        // find gives null once the pause button is hidden.
        assertNull(session.find("pause"));

        session.tap(session.find("close"));
        assertTrue(session.host.waitUntil(() -> session.host.dialog() == null, 5000));
    }

    /** A touch from the slider's knob to the place of value on it. */
    private void slide(Slider slider, float value) {
        // The knob's center runs over the width minus one knob, starting half a knob in. E.g. a 20
        // px knob on a 220 px slider gives x = 10 + 200 * fraction.
        float knob = slider.getStyle().knob.getMinWidth(), width = slider.getWidth() - knob, y = slider.getHeight() / 2;
        float max = slider.getMaxValue() - slider.getMinValue();
        Vector2 from = session.onView(slider, knob / 2 + width * (slider.getValue() - slider.getMinValue()) / max, y);
        Vector2 to = session.onView(slider, knob / 2 + width * (value - slider.getMinValue()) / max, y);
        session.host.touch(from.x, from.y, to.x, to.y, 0);
        // Lets the stage apply the drag before the next step.
        session.host.waitMs(100);
    }
}
