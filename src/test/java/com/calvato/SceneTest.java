/*
 * Builds a scene in the running player by calling EyeBackend's private engine callbacks through
 * reflection: one group, one actor of each kind, then property, z-order, animation, clip and
 * destroy calls. The results are checked in the host's stage dump, on the actors taken from the
 * player's actors map, and through a proxy Batch that records each draw call. Two helper checks
 * then run in the same test on the same session: texture alpha with pixmap release, and a pooled
 * OpacityAction with polygon mesh release.
 */
package com.calvato;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.core.calvato.EyeBackend;
import com.core.calvato.wrapper.OpacityAction;
import com.core.calvato.wrapper.RGBTextureActor;
import com.core.calvato.wrapper.RectangleActor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Issue 3: the scene the engine builds through EyeBackend's private callbacks stands in the running player as the calls say. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerSession.LANDSCAPE)
public class SceneTest {
    private PlayerSession session;

    @After
    public void close() {
        session.close();
    }

    /** One of EyeBackend's private callbacks, called by name on the running app's backend, as the native engine does. */
    private Object engine(String name, Object... args) throws Exception {
        for (Method m : EyeBackend.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // setAccessible is needed because the callbacks are private.
                m.setAccessible(true);
                return m.invoke(ReflectionHelpers.getField(session.host.dialog(), "backend"), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void calls(Object[][] calls) throws Exception {
        // Each row holds the callback name followed by its arguments.
        for (Object[] call : calls) engine((String) call[0], Arrays.copyOfRange(call, 1, call.length));
    }

    private Actor actor(Object id) {
        // The actors map is keyed by the ids returned from the *_new callbacks.
        return (Actor) ((Map<?, ?>) session.field(session.player(), "actors")).get(id);
    }

    /** A batch keeping its colour as SpriteBatch does; each draw's arguments are recorded, then the colour's alpha at the time. */
    private static Batch batch(Color color, List<Object[]> drawn) {
        // draw calls are stored with one extra slot holding the colour's alpha at that moment, and
        // setColor updates the shared colour through either overload. Other calls get type
        // defaults, because a proxy returning null for a primitive return type throws
        // NullPointerException.
        return (Batch) Proxy.newProxyInstance(Batch.class.getClassLoader(), new Class<?>[]{Batch.class}, (p, m, a) -> {
            if (m.getName().equals("draw")) {
                drawn.add(Arrays.copyOf(a, a.length + 1));
                drawn.get(drawn.size() - 1)[a.length] = color.a;
            } else if (m.getName().equals("setColor")) {
                if (a.length == 1) color.set((Color) a[0]); else color.set((float) a[0], (float) a[1], (float) a[2], (float) a[3]);
            }
            Class<?> type = m.getReturnType();
            return type == Color.class ? color : type == Matrix4.class ? new Matrix4() : type == boolean.class ? (Object) false
                    : type == float.class ? (Object) 0f : type == int.class ? (Object) 0 : null;
        });
    }

    @Test
    public void engineCallbacksBuildTheScene() throws Exception {
        session = new PlayerSession().open(false, "camera:1");
        // Each *_new callback takes a handle value; array_list_new takes none.
        Object group = engine("clutter_group_new", 0xA00L), list = engine("array_list_new");
        calls(new Object[][]{{"clutter_actor_set_name", group, "overlay"}, {"clutter_actor_set_x", group, 10f}, {"clutter_actor_set_y", group, 20f},
                {"clutter_actor_set_clip", group, 0f, 0f, 300f, 200f}, {"clutter_actor_add_to_stage", group}});
        // Each kind gets the handle 0xA01 + i, is named after its kind, and is added to the group
        // in this order.
        String[] kinds = {"texture", "text", "yuv", "clone", "rectangle", "polygon"};
        Object[] ids = new Object[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            ids[i] = engine("clutter_" + kinds[i] + "_new", 0xA01L + i);
            engine("clutter_actor_set_name", ids[i], kinds[i]);
            engine("clutter_group_add", group, ids[i]);
        }
        Object texture = ids[0], text = ids[1], yuv = ids[2], clone = ids[3], rect = ids[4], polygon = ids[5];
        // Polygon points as flat x, y pairs: (0,0), (40,0), (20,30).
        for (float v : new float[]{0, 0, 40, 0, 20, 30}) engine("array_list_add", list, v);
        calls(new Object[][]{{"clutter_texture_set_filename", texture, "cursor4.png"}, {"clutter_text_set_text", text, 0xA02L, 0, "Gate open", 0},
                {"clutter_actor_set_visible", yuv, false}, {"clutter_clone_set_source", clone, texture}, {"clutter_actor_set_x", clone, 50f},
                {"clutter_actor_set_width", clone, 48f}, {"clutter_actor_set_height", clone, 36f}, {"clutter_actor_set_color", rect, 1f, 0f, 0f, 1f},
                {"clutter_rectangle_set_border_width", rect, 2f}, {"clutter_actor_set_opacity", rect, 0.5f}, {"clutter_actor_set_scale_x", rect, 2f},
                {"clutter_actor_set_scale_y", rect, 3f}, {"clutter_actor_set_scale_center_x", rect, 5f}, {"clutter_actor_set_scale_center_y", rect, 7f},
                {"clutter_polygon_set_points", polygon, list, null}, {"clutter_actor_set_rotation", polygon, 45f}});
        // The callbacks' effects show in the dump only after a short wait.
        session.host.waitMs(300);

        String stage = session.host.stage();
        assertTrue(stage, stage.contains("GROUP name=overlay x=10.000000 y=20.000000 w=300.000000 h=200.000000"));
        // The texture gets its 24 by 24 size from the loaded image, since no size was set.
        assertTrue(stage, stage.contains("TEXTURE name=texture x=0.000000 y=0.000000 w=24.000000 h=24.000000"));
        assertTrue(stage, stage.contains("text=Gate open"));
        assertTrue(stage, stage.contains("YUV2 name=yuv") && !actor(yuv).isVisible());
        assertTrue(stage, stage.contains("CLONE name=clone x=50.000000 y=0.000000 w=48.000000 h=36.000000"));
        assertTrue(stage, stage.contains("sx=2.000000 sy=3.000000 op=0.500000 c=(1.000000,0.000000,0.000000,1.000000)") && stage.contains("bw=2.000000"));
        assertTrue(stage, stage.contains("POLYGON 2566 name=polygon"));
        // The scale centre becomes the actor's origin.
        assertEquals(5f, actor(rect).getOriginX(), 0);
        assertEquals(7f, actor(rect).getOriginY(), 0);
        assertEquals(45f, actor(polygon).getRotation(), 0);

        // The clone keeps its source and draws the source's texture at the clone's size.
        List<Object[]> drawn = new ArrayList<>();
        actor(clone).draw(batch(new Color(Color.WHITE), drawn), 1f);
        assertEquals(1, drawn.size());
        // Argument 0 is the texture and 5 and 6 are width and height of Batch's 16-argument draw,
        // so the clone draws its source's texture at 48 by 36.
        assertSame(session.field(actor(texture), "texture"), drawn.get(0)[0]);
        assertEquals(List.of(48f, 36f), List.of(drawn.get(0)[5], drawn.get(0)[6]));

        // Raise, lower, animate, remove the clip, destroy.
        Object animation = engine("array_list_new");
        engine("array_list_add", animation, "x");
        engine("array_list_add", animation, 100f);
        engine("array_list_add", animation, "color");
        engine("array_list_add", animation, new Color(1f, 0.5f, 0f, 1f));
        // From texture, text, yuv, clone, rectangle, polygon: raise_top gives text, yuv, clone,
        // rectangle, polygon, texture; lower_bottom puts polygon first; texture goes just below
        // clone; rectangle just above polygon; destroying yuv then gives the expected order.
        calls(new Object[][]{{"clutter_actor_raise_top", texture}, {"clutter_actor_lower_bottom", polygon}, {"clutter_actor_lower", texture, clone},
                {"clutter_actor_raise", rect, polygon}, {"clutter_actor_animate", text, 0, 300, animation, 0},
                {"clutter_actor_remove_clip", group}, {"clutter_actor_destroy", yuv}});
        // waitUntil's result is not asserted; the colour and order assertions that follow do the
        // checking.
        session.host.waitUntil(() -> actor(text).getX() == 100f && !actor(text).hasActions(), 3000);
        assertEquals(new Color(1f, 0.5f, 0f, 1f), actor(text).getColor());
        List<String> order = new ArrayList<>();
        for (Actor child : ((Group) actor(group)).getChildren()) order.add(child.getName());
        assertEquals(List.of("polygon", "rectangle", "text", "texture", "clone"), order);
        // Raised or lowered from the other side of the reference: just above or just below it.
        calls(new Object[][]{{"clutter_actor_raise", polygon, text}, {"clutter_actor_lower", rect, clone}});
        order.clear();
        for (Actor child : ((Group) actor(group)).getChildren()) order.add(child.getName());
        assertEquals(List.of("text", "polygon", "texture", "rectangle", "clone"), order);
        assertEquals(100f, actor(text).getX(), 0);
        stage = session.host.stage();
        // Neither the destroyed yuv actor nor the group's old clip may still appear.
        assertFalse(stage, stage.contains("YUV2 name=yuv") || stage.contains("clip=(0.000000,0.000000,300.000000"));
        // Destroying the group removes it and its name from the dump.
        engine("clutter_actor_destroy", group);
        assertFalse(session.host.stage().contains("overlay"));

        // Both helpers reuse this test's open session and backend.
        texturesDrawAtTheirAlphaAndRestoreTheBatch();
        pooledFadeAndDestroyedPolygonHoldNothingBack();
    }

    /** Textures draw at their alpha from the image's first pixel, release the pixmap and leave the batch's colour as found. */
    private void texturesDrawAtTheirAlphaAndRestoreTheBatch() throws Exception {
        Object texture = engine("clutter_texture_new", 0xB01L);
        calls(new Object[][]{{"clutter_texture_set_filename", texture, "cursor4.png"}, {"clutter_actor_set_opacity", texture, 0.5f}});
        Color color = new Color(Color.WHITE);
        List<Object[]> drawn = new ArrayList<>();
        actor(texture).draw(batch(color, drawn), 1f);
        // Slot 16 is the appended alpha: opacity 0.5 times parentAlpha 1 gives 0.5, and the batch
        // colour's alpha is back to 1 afterwards.
        assertEquals(List.of(0.5f, 1f), List.of(drawn.get(0)[16], color.a));

        // This actor is built directly rather than through a callback, so it is not in the
        // player's actors map.
        RGBTextureActor rgb = new RGBTextureActor(0xB02L);
        rgb.setPosition(10, 20);
        rgb.setOpacity(0.5f);
        // 320 * 240 * 3 = 230400 bytes, three per pixel for a 320 by 240 image.
        rgb.setBuffer(new byte[320 * 240 * 3]);
        rgb.draw(batch(color, drawn), 0.5f);
        // drawn is shared, so this is entry 1; srcX and srcY are 0, alpha is opacity 0.5 times
        // parentAlpha 0.5 = 0.25, and the colour's alpha is restored to 1.
        assertEquals(List.of(0, 0, 0.25f, 1f), List.of(drawn.get(1)[10], drawn.get(1)[11], drawn.get(1)[16], color.a));
        Texture made = session.field(rgb, "texture");
        // The pixmap behind the uploaded texture must already be disposed.
        assertTrue(((PixmapTextureData) made.getTextureData()).consumePixmap().isDisposed());
    }

    /** A pooled fade fades the actor it runs on next, and a destroyed polygon releases its own batch. */
    private void pooledFadeAndDestroyedPolygonHoldNothingBack() throws Exception {
        // The rectangle comes from a callback, while plain is a bare libGDX Actor.
        RectangleActor rect = (RectangleActor) actor(engine("clutter_rectangle_new", 0xB03L));
        Actor plain = new Actor();
        for (Actor a : new Actor[]{rect, plain}) {
            // Once the first fade finishes it goes back to its pool, so this obtain may return the
            // same instance, which must then fade plain and not rect.
            OpacityAction fade = Actions.action(OpacityAction.class);
            fade.setOpacity(0f);
            fade.setDuration(1f);
            a.addAction(fade);
            // Acting for the whole duration of 1 completes the fade.
            a.act(1f);
        }
        // The rectangle fades through its opacity and the bare actor through its colour's alpha.
        assertEquals(List.of(0f, 0f), List.of(rect.getOpacity(), plain.getColor().a));

        // Equal managed-mesh status before and after creating and destroying a polygon shows that
        // its mesh was released.
        String meshes = Mesh.getManagedStatus();
        engine("clutter_actor_destroy", engine("clutter_polygon_new", 0xB04L));
        assertEquals(meshes, Mesh.getManagedStatus());
    }
}
