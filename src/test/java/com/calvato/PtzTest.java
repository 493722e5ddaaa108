/*
 * Long-presses camera:1 of a two-camera group and checks that the PTZ list (ListPtz) on the
 * player's stage shows that camera's presets. A tap on one preset must leave a single command in
 * the DVR server's state, after a delay, and close the list. The list is opened once more to check
 * that a tap on its empty area also closes it. Commands are read back from the server's state JSON
 * each time they are needed.
 */
package com.calvato;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.core.calvato.freeze.ListPtz;
import com.core.calvato.json.JSONArray;
import com.core.calvato.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 13: a long press on a camera lists its presets from the DVR; a tap on one recalls it there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerSession.LANDSCAPE)
public class PtzTest {
    private PlayerSession session;

    @After
    public void close() {
        session.close();
    }

    @Test
    public void longPressListsPresetsAndTapRecallsOne() throws Exception {
        // Two cameras are opened so that the listed presets can be told apart as camera:1's.
        session = new PlayerSession().open(false, "camera:1", "camera:2");
        Actor camera = session.stage().getRoot().findActor("camera:1");
        Vector2 at = session.onView(camera, camera.getWidth() / 2, camera.getHeight() / 2);
        // A touch held for 1500 ms at the camera's centre, with no movement, counts as a long
        // press.
        session.host.touch(at.x, at.y, at.x, at.y, 1500);
        // camera:1's presets from the DVR, not camera:2's.
        assertTrue("presets listed", session.host.waitUntil(() -> labels(list()).size() == 2, 3000));
        // The labels are sorted, so the order of the rows is not part of the check.
        assertEquals(Arrays.asList("Preset Door", "Preset Drive"), labels(list()).stream().sorted().collect(Collectors.toList()));

        // A tap on a preset reaches the DVR as ay_camera_command after its 1 s delay.
        session.tap(find(list(), "Preset Drive"));
        // Right after the tap, no command has arrived yet because of the delay.
        assertEquals(0, commands().length());
        assertTrue(session.host.waitUntil(() -> commands().length() == 1, 3000));
        JSONObject command = commands().getJSONObject(0);
        assertEquals(1, command.getInt("camera"));
        assertEquals("dome", command.getString("type"));
        assertEquals("[13,\"2\"]", command.getJSONArray("command").toString());

        // The list is gone after that tap; opened again, a tap elsewhere on it removes it too.
        assertNull(list());
        session.host.touch(at.x, at.y, at.x, at.y, 1500);
        assertTrue(session.host.waitUntil(() -> labels(list()).size() == 2, 3000));
        // A point 20 units from the list's left edge at mid-height, where the test expects no
        // preset row.
        Vector2 empty = session.onView(list(), 20, list().getHeight() / 2);
        session.host.touch(empty.x, empty.y, empty.x, empty.y, 0);
        session.host.waitMs(200);
        assertNull(list());
    }

    private JSONArray commands() {
        // The server state is re-read and parsed on every call, so waitUntil polls fresh data.
        return new JSONObject(session.dvr.getState()).getJSONArray("commands");
    }

    /**
     * Only top-level stage actors are scanned; null when no list is shown.
     */
    private ListPtz list() {
        for (Actor actor : session.stage().getActors()) {
            if (actor instanceof ListPtz) return (ListPtz) actor;
        }
        return null;
    }

    /**
     * The match is a Label's text, but the label's parent is returned so the tap lands on the
     * whole row; the search skips hidden actors.
     */
    private static Actor find(Actor actor, String text) {
        Actor label = PlayerSession.find(actor, a -> a instanceof Label && ((Label) a).getText().toString().equals(text));
        return label == null ? null : label.getParent();
    }

    /**
     * Collects every Label depth-first, hidden ones included; a null actor fails both instanceof
     * tests and yields an empty list, so polling works before the list exists.
     */
    private static List<String> labels(Actor actor) {
        List<String> list = new ArrayList<String>();
        if (actor instanceof Label) list.add(((Label) actor).getText().toString());
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) list.addAll(labels(child));
        }
        return list;
    }
}
