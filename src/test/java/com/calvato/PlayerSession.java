package com.calvato;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.core.calvato.EyePlayer;
import com.core.calvato.EyePlayerToolbar;

import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.function.Predicate;

import stubs.dvr.DvrServer;
import stubs.host.AppHost;

import static org.junit.Assert.assertTrue;

/**
 * The player opened from the app's start, as the page does it, with the DVR stand-in seeded from
 * stubs/dvr-seed.json. Test classes using it run on a landscape phone
 * (@Config(qualifiers = PlayerSession.LANDSCAPE)): the player asks for landscape.
 */
class PlayerSession {
    /**
     * Resource qualifiers: a 640 by 360 dp screen in landscape.
     */
    static final String LANDSCAPE = "w640dp-h360dp-land";

    final DvrServer dvr;
    final AppHost host;
    /** The player options the page sends. */
    String option = "\"qualityLayout\":\"medium\"";

    PlayerSession() throws Exception {
        // Port 0 lets the server choose a free port; config reads it back through getPort.
        dvr = new DvrServer(0);
        // Seeded before it starts, so the first request already sees the seeded data.
        dvr.seed(new String(Files.readAllBytes(Paths.get("stubs/dvr-seed.json")), StandardCharsets.UTF_8));
        dvr.start();
        host = new AppHost().start(null);
    }

    /** The config the page sends with playGroupe; cameras by id, e.g. "camera:1". */
    String config(boolean search, String... cameras) {
        StringBuilder layout = new StringBuilder(), group = new StringBuilder();
        for (String camera : cameras) {
            // The part after the colon becomes dbid and name: "camera:1" gives "1" and "Cam 1".
            // Without a colon, indexOf gives -1 and the whole id is used.
            String n = camera.substring(camera.indexOf(':') + 1);
            layout.append(layout.length() == 0 ? "" : ",").append("{\"show\":{\"id\":\"").append(camera).append("\",\"profile\":\":quality:\"}}");
            group.append(group.length() == 0 ? "" : ",").append("{\"id\":\"").append(camera).append("\",\"dbid\":\"").append(n)
                    .append("\",\"name\":\"Cam ").append(n).append("\"}");
        }
        // At least one camera is required, or cameras[0] throws. Several cameras give the id
        // "group:1" and groupTap true; time_start is sent only in search mode.
        return "{\"layout\":[" + layout + "],\"https\":false,\"address\":\"127.0.0.1:" + dvr.getPort() + "\",\"username\":\"admin\","
                + "\"password\":\"secret\",\"osd\":\"Gate\",\"id\":\"" + (cameras.length > 1 ? "group:1" : cameras[0]) + "\",\"language\":\"en\","
                + "\"name\":\"Gate\",\"search\":" + search + (search ? ",\"time_start\":\"20261212090000\"" : "")
                + ",\"groupTap\":" + (cameras.length > 1) + ",\"option\":{" + option + "},\"groupcamera\":[" + group + "],"
                + "\"allow_search\":true,\"switch_conf\":{\"prev\":true,\"next\":false}}";
    }

    /** playGroupe from the page; the dialog opens 2.5 s later, then the first frames run. */
    PlayerSession open(boolean search, String... cameras) throws Exception {
        host.exec("playGroupe", config(search, cameras));
        // YUV2 in the stage dump shows the engine's video actor is there; 6000 ms covers the 2.5 s
        // dialog delay with margin.
        assertTrue("player shown", host.waitUntil(() -> host.dialog() != null && host.stage().contains("YUV2"), 6000));
        // The toolbar slides in one second after the first frame.
        EyePlayerToolbar toolbar = field(player(), "toolbar");
        // hasActions false means the slide-in animation has finished, not just started.
        assertTrue("toolbar shown", host.waitUntil(() -> toolbar.getOpened() && !toolbar.hasActions(), 6000));
        return this;
    }

    void close() {
        // Only the DVR server is stopped here.
        dvr.stop();
    }

    EyePlayer player() {
        return host.dialog().getPlayer();
    }

    <T> T field(Object of, String name) {
        // Private fields are read by name, so renaming one breaks these tests at run time, not at
        // compile time.
        return ReflectionHelpers.getField(of, name);
    }

    Stage stage() {
        return field(player(), "stage");
    }

    /** The first shown actor on the stage drawing the skin's drawable: an image button or a button holding that image. */
    Actor find(String drawable) {
        Drawable d = ((Skin) field(player(), "skin")).getDrawable(drawable);
        // Drawables are compared by identity with the instance the skin hands out.
        Actor found = find(stage().getRoot(), a -> a instanceof ImageButton && ((ImageButton) a).getStyle().imageUp == d
                || a instanceof Button && ((Button) a).getStyle().up == d || a instanceof Image && ((Image) a).getDrawable() == d);
        // An image inside a button resolves to the button, so a tap aims at what handles it.
        Actor button = found == null ? null : found.firstAscendant(Button.class);
        return button != null ? button : found;
    }

    /** The first shown actor under root that matches. */
    static Actor find(Actor root, Predicate<Actor> match) {
        // A hidden actor hides its whole subtree. The search is depth-first, the parent before its
        // children, and the first match wins.
        if (!root.isVisible()) return null;
        if (match.test(root)) return root;
        if (root instanceof Group) {
            for (Actor child : ((Group) root).getChildren()) {
                Actor found = find(child, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The playback time the engine last reported, in ms. */
    long engineTime() throws Exception {
        // The 200 ms wait lets the engine report a fresh timestamp. The format has 17 digits and
        // is parsed in the default time zone.
        host.waitMs(200);
        String ts = field(host.dialog().getPlayerController(), "timestamp");
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(ts).getTime();
    }

    /** Where a point of the actor is on the player's view. */
    Vector2 onView(Actor actor, float x, float y) {
        return AppHost.onView(stage(), actor, x, y);
    }

    void tap(Actor actor) {
        Vector2 at = onView(actor, actor.getWidth() / 2, actor.getHeight() / 2);
        // Start and end are the same point and the hold is 0, so this is a plain tap; the 100 ms
        // wait lets it be handled.
        host.touch(at.x, at.y, at.x, at.y, 0);
        host.waitMs(100);
    }
}
