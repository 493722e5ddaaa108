/*
 * Runs a libGDX scene whose actors are created and changed through clutter_* calls that refer to
 * each actor by an integer id, kept in the actors map next to a native handle used when sending
 * signals back. Changes to position or size are passed up through parent GroupActors, and some are
 * reported to the EyePlayerListener as size-change events. MainScreen builds the stage, camera,
 * skin, overlay buttons and toolbar, and installs a gesture listener that turns touches on groups
 * into named signals such as click, drag-move, scroll and long-press. create() must run after the
 * listener and controller are set, because the MainScreen constructor reads controller params.
 * Most other calls need skin, stage and playerGroup, which exist only once that constructor has
 * run.
 */
package com.core.calvato;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.FPSLogger;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.ColorAction;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.actions.ScaleToAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.actions.SizeToAction;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.core.calvato.cordova.plugin.ConfigParser;
import com.core.calvato.freeze.Freeze;
import com.core.calvato.freeze.ListPtz;
import com.core.calvato.json.JSONArray;
import com.core.calvato.json.JSONException;
import com.core.calvato.json.JSONObject;
import com.core.calvato.wrapper.ClutterClone;
import com.core.calvato.wrapper.EyeActor;
import com.core.calvato.wrapper.EyeGraphicsManager;
import com.core.calvato.wrapper.GroupActor;
import com.core.calvato.wrapper.OpacityAction;
import com.core.calvato.wrapper.PolygonActor;
import com.core.calvato.wrapper.RectangleActor;
import com.core.calvato.wrapper.TextActor;
import com.core.calvato.wrapper.TextureActor;
import com.core.calvato.wrapper.YUVTextureActor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the libGDX Game and as the timestamp receiver. Its state is shared between the render
 * thread and short-lived scheduler threads, so every delayed task posts its real work back with
 * Gdx.app.postRunnable.
 */
public class EyePlayer extends Game implements ApplicationListener, EyePlayerTimestampListener {
    /**
     * Root group that receives actors added through clutter_actor_add_to_stage. It is created in
     * the MainScreen constructor and is null before then.
     */
    public GroupActor playerGroup;
    /**
     * Logs the frame rate when log() is called once per frame from render; the logger itself
     * limits the output to about once a second.
     */
    private FPSLogger fps = new FPSLogger();
    private Skin skin;
    private Stage stage;
    private OrthographicCamera camera;
    static final int methodLogLevel=0;
    /**
     * Becomes true after the first frame is drawn. ResetToolbar reads it to decide whether a new
     * toolbar starts hidden.
     */
    private boolean firstRenderDone = false;
    /**
     * Set to true by a timer five seconds after MainScreen is built, so render ignores the frame
     * rate of the first few seconds when deciding whether to show the alert.
     */
    private boolean checkPerformance = false;
    private ImageButton alert;
    /**
     * Endless fade-out then fade-in loop attached to the alert button while the frame rate is low.
     */
    private RepeatAction loop;
    /**
     * Database id of the camera opened from a group layout by a double tap, paired with
     * lastGroupId. 0 means no layout is remembered.
     */
    private int lastCameraId = 0;
    /**
     * Maps each caller-supplied integer id to its wrapper actor. Entries are added by the
     * clutter_*_new methods and removed by clutter_actor_destroy.
     */
    private HashMap<Integer,Object> actors = new HashMap<Integer, Object>();
    private MainScreen videoScreen = null;
    public EyePlayerListener listener;
    /**
     * Alias of this instance used inside the anonymous and inner classes.
     */
    private EyePlayer game=this;
    private EyePlayerToolbarListener controller;
    /**
     * Group waiting for a delayed single tap. It is set by the stage tap handler and cleared by
     * tapTask or by any later tap on a group.
     */
    private GroupActor tapActor = null;
    /**
     * Future of the pending delayed single tap, kept so that a second tap can cancel it.
     */
    private ScheduledFuture tapScheduled = null;
    private float tapTaskX;
    private float tapTaskY;
    /**
     * UI scale factor chosen in the MainScreen constructor, 0.55 on tablets and 0.45 otherwise. It
     * sizes the switch buttons and is passed to the toolbar and the PTZ panel.
     */
    float cf;
    /**
     * Handles a confirmed single tap. It runs on the render thread about 400 ms after the tap, and
     * only if no second tap cancelled it. It reads tapActor and the stored tap point.
     */
    private final Timer.Task tapTask = new Timer.Task() {
        @Override
        public void run() {
            if(tapActor != null) {
                final String actorName = tapActor.getName();
                // The selection group is driven as a drag instead of a click. Because the drag
                // starts at 0,0, the move delta equals the tap point: a tap at 120.7, 48.2 sends
                // drag-move 120, 48.
                if(actorName != null && actorName.equals("nm-selection-group")) {
                    Gdx.app.log("Stage", "#334: tap on nm-selection-group, send move signal");
                    // Sends a complete drag: drag-start at 0,0, one move to the tap point, then
                    // drag-end one second later, posted back to the render thread.
                    EmitSignal(tapActor, "drag-start", 0, 0);
                    EmitSignal(tapActor, "drag-move", (int)tapTaskX, (int)tapTaskY);
                    // The actor and point are copied to final locals because tapActor is set to
                    // null below and a later tap moves the point, before the delayed drag-end runs.
                    final GroupActor ta = tapActor;
                    final int tx = (int)tapTaskX, ty = (int)tapTaskY;
                    // A new single-thread scheduler per tap. shutdown() right after schedule()
                    // still lets the already delayed task run, since that is the default policy of
                    // the scheduled executor, and the thread then ends.
                    ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
                    ses.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // The scheduler thread is not the render thread, so the signal is
                            // posted back to run with the rest of the frame logic.
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    EmitSignal(ta, "drag-end", tx, ty);
                                }
                            });
                        }
                    }, 1, TimeUnit.SECONDS);
                    ses.shutdown();
                }
                else if(actorName != null && actorName.equals("gesture-group")) {
                    Gdx.app.log("Stage", String.format("#334: tap toggle(%d) => %s %f %f", 1, actorName, tapTaskX, tapTaskY));
                    HandleScreenTap(tapTaskX, tapTaskY);
                }
                else if(actorName != null && actorName.equals("map-main-gesture-group")) {
                    Gdx.app.log("Stage", String.format("#334: tap(%d) => %s %f %f", 1, actorName, tapTaskX, tapTaskY));
                    HandleScreenTap(tapTaskX, tapTaskY);
                }
                else {
                    // Any other group receives a plain click signal with arguments 1 and 0.
                    EmitSignal(tapActor, "click", 1, 0);
                }
                if (actorName != null) {
                    Gdx.app.log("Stage", String.format("#334: tap(%d) => %s %f %f", 1, actorName, tapTaskX, tapTaskY));
                }
                // Cleared so that a task that runs again, or a tap that arrives later, does not
                // reuse this group.
                tapActor = null;
            }
            else {
                Gdx.app.log("Stage", String.format("#334: tap(%d) => %s %f %f", 1, "null", tapTaskX, tapTaskY));
                HandleScreenTap(tapTaskX, tapTaskY);
            }
        }
    };
    /**
     * Event object of the gesture that began the current drag. Pan callbacks carrying a different
     * event are ignored until touchUp clears this.
     */
    private InputEvent panEvent = null;
    private ImageButton switchResourcePrev;
    private ImageButton switchResourceNext;

    /**
     * Number of scroll steps already sent for the current pinch. zoom() sends only the difference
     * between this and the new total.
     */
    private int scrollCounter=0;
    /**
     * Event object of the pinch in progress. It is reset in touchUp, together with scrollCounter,
     * when the same event ends.
     */
    private InputEvent zoomEvent = null;

    /**
     * Toolbar built by ResetToolbar. It stays null until the first non-map reset, and several
     * handlers check for null before using it.
     */
    EyePlayerToolbar toolbar;
    /**
     * Group layout id to return to when the camera opened from it is double-tapped again.
     */
    private String lastGroupId;
    /**
     * setListener and setController must both be called before create(), because startup reads
     * controller params and the first frame calls the listener.
     */
    public EyePlayer() {
    }
    public EyePlayer(EyePlayerListener listener, EyePlayerToolbarListener controller) {
        this.setListener(listener);
        this.setController(controller);
    }
    /**
     * Hides each direct child of playerGroup without removing it, so nothing in the scene is drawn
     * afterwards. It requires the MainScreen constructor to have run.
     */
    public void beforeDismiss() {
        for (int i = 0; i < playerGroup.getChildren().size; i ++) {
            Actor act = playerGroup.getChildren().get(i);
            act.setVisible(false);
        }
    }
    public void setListener(EyePlayerListener listener) {
        this.listener = listener;
    }
    public void setController(EyePlayerToolbarListener controller) {
        this.controller = controller;
    }

    /**
     * Prefix for the log lines written by PrintStage and printActor.
     */
    private final String printPrefix="#445: ";


    /**
     * Sends a named signal for an actor to the listener along with the actor's native handle. The
     * float arguments are cut toward zero by the int cast, so 12.9 becomes 12 and -0.5 becomes 0.
     */
    private void EmitSignal(EyeActor actor, String signalName, float arg1, float arg2) {
        listener.EyePlayerActorSignal(actor.getGobject(), signalName, (int) arg1, (int) arg2);
    }

    /**
     * The direction is the name of a switch button. When the switch settings allow that direction,
     * changeResource is requested with "next" or "prev". When they do not, the tap only toggles
     * the toolbar. Any other string does nothing.
     */
    private void HandleSwitchTap(String direction) {
        Gdx.app.log("EyePlayer", String.format("HandleSwitchTap %s, {prev: %s, next: %s}", direction, controller.getParams().getSwitchConf("prev"), controller.getParams().getSwitchConf("next")));
        execJavaScript("writeGstDebugLog", String.format("\"[EyePlayer] HandleSwitchTap %s, {prev: %s, next: %s}\"", direction, controller.getParams().getSwitchConf("prev"), controller.getParams().getSwitchConf("next")));

        if (direction.equals("switch-next-resource")) {
            if (controller.getParams().getSwitchConf("next")) execJavaScript("changeResource", "\"next\"");
            else toolbar.toggle(null);
        }

        if (direction.equals("switch-prev-resource")) {
            if (controller.getParams().getSwitchConf("prev")) execJavaScript("changeResource", "\"prev\"");
            else toolbar.toggle(null);
        }
    }

    /**
     * Splits a tap by horizontal position when the toolbar is open and the view is not a map. On a
     * stage 711 wide, x below 142.2 goes to prev, x above 568.8 goes to next, and anything between
     * closes the toolbar and hides the switch buttons. A closed toolbar is opened and the buttons
     * are shown. In map mode a tap only closes an open toolbar.
     */
    private void HandleScreenTap(float tapX,float tapY) {
        Gdx.app.log("HandleScreenTap", String.format("HandleScreenTap toolbar: %s (%s), isMap: %s", toolbar != null, toolbar != null && toolbar.getOpened() ? "opened" : "hidden", controller.getParams().isMap()));
        execJavaScript("writeGstDebugLog", String.format("\"[EyePlayer] HandleScreenTap toolbar: %s (%s), isMap: %s\"", toolbar != null, toolbar != null && toolbar.getOpened() ? "opened" : "hidden", controller.getParams().isMap()));

        if(toolbar != null) {
            if (!controller.getParams().isMap()) {
                if (toolbar.getOpened()){
                    if (tapX < stage.getWidth() * 0.2) {
                        HandleSwitchTap("switch-prev-resource");
                    }

                    else if (tapX > stage.getWidth() * 0.8) {
                        HandleSwitchTap("switch-next-resource");
                    }

                    else {
                        ToggleSwitchResources(false);
                        toolbar.toggle(null);
                    }
                }

                else {
                    ToggleSwitchResources(true);
                    toolbar.toggle(null);
                }

            }
            else {
                if(toolbar.getOpened()) {
                    ToggleSwitchResources(false);
                    toolbar.hideMe();
                }
            }
        }
        else {
            // With no toolbar yet, a tap builds one, or in map mode just hides the switch buttons.
            ResetToolbar();
        }
    }

    /**
     * Call after the controller's params change. Map mode closes an open toolbar, and any other
     * mode shows the switch buttons that the settings allow.
     */
    public void afterSetParams() {
        Gdx.app.log("afterSetParams", String.format("afterSetParams isMap(%s)", controller.getParams().isMap()));
        if (controller.getParams().isMap()) {
            if(toolbar != null && toolbar.getOpened()) {
                toolbar.hideMe();
            }
        }
        else {
            ToggleSwitchResources(true);
        }
    }

    /**
     * Game.resize passes the new size on to the current screen after the size is logged.
     */
    @Override
    public void resize (int width, int height) {
        Gdx.app.log("resize", String.format("resize %dx%d", width, height));
        execJavaScript("writeGstDebugLog", String.format("\"[EyePlayer] resize %dx%d\"", width, height));

        super.resize(width, height);
    }

    /**
     * Looks up an id in the actors map. An unknown id prints an error and ends the process with
     * status 1, so callers never receive null from here.
     */
    private Object getActor(Integer actor) {
        Object a = actors.get(actor);
        if(a == null) {
            System.out.println(String.format("ERROR getActor: %d", actor));
            System.exit(1);
        }
        return actors.get(actor);
    }

    /**
     * Registers a wrapper under an id. put replaces any earlier entry with the same id, and the
     * replaced actor is not removed from the scene.
     */
    private void addActor(int xObject, Object object) {
        actors.put(xObject, object);
    }

    private void removeActor(int xObject) {
        actors.remove(xObject);
    }

    /**
     * Adds the actor under playerGroup rather than directly to the stage. libGDX first detaches an
     * actor from its previous parent, so this also moves an actor that already has one.
     */
    public void clutter_actor_add_to_stage(Integer actor) {
        Actor a= (Actor)getActor(actor);

        playerGroup.addActor(a);
    }

    /**
     * Registers a ClutterClone for the native handle. Its source is set later with
     * clutter_clone_set_source.
     */
    public void clutter_clone_new(long gObject, int xObject) {
        addActor(xObject, new ClutterClone(gObject));
    }

    public void clutter_clone_set_source(int clone, int actor) {
        ClutterClone ca = (ClutterClone)getActor(clone);
        Actor a = (Actor)getActor(actor);
        ca.setSource(a);
    }

    /**
     * Registers an empty GroupActor. Children are attached with clutter_group_add, and only
     * GroupActor parents take part in size propagation.
     */
    public void clutter_group_new(long gObject, int xObject) {
        addActor(xObject, new GroupActor(gObject));
    }

    /**
     * Attaches a child and then grows the group, and each GroupActor above it, to the new extent
     * of its children. If the target is not a Group, or the child is not an Actor, the call is
     * only logged.
     */
    public void clutter_group_add(int group, int actor) {
        Object groupObject = getActor(group);
        Object actorObject = getActor(actor);

        if(groupObject instanceof Group && actorObject instanceof Actor) {
            Group ga = (Group) groupObject;
            Actor ac=(Actor)actorObject;
            ga.addActor(ac);
            recalculateParentsSizes(ac);
        }
        else {
            Gdx.app.log("clutter_group_add","Try to add child to non-Group actor");
        }
    }

    /**
     * Each clutter_*_new factory stores a new wrapper for the native handle under the caller's id.
     * Nothing is added to the scene until a group add or add_to_stage call.
     */
    public void clutter_rectangle_new(long gObject, int xObject) {
        addActor(xObject, new RectangleActor(
            gObject));
    }

    public void clutter_polygon_new(long gObject, int xObject) {
        addActor(xObject, new PolygonActor(
            gObject
        ));
    }

    public void clutter_texture_new(long gObject, int xObject) {
        addActor(xObject,new TextureActor(
            gObject
        ));
    }

    /**
     * Text actors need the skin from MainScreen, so this must not run before create().
     */
    public void clutter_text_new(long gObject,int xObject) {
        addActor(xObject, new TextActor(gObject,skin));
    }

    /**
     * The YUV actor takes the current stage size, which requires the stage to exist.
     */
    public void clutter_yuv_new(long gObject, int xObject) {
        addActor(xObject, new YUVTextureActor(stage.getWidth(),stage.getHeight(),
            gObject
        ));
    }

    /**
     * Sets the text, grows the parent groups, then measures the string and reports the measured
     * size for the native handle. The font code 1, 2 or any other value only picks the font used
     * for measuring; the actor's own font is set by clutter_text_set_font.
     */
    public void clutter_text_set_text(int actor, long gObject, String text, int font) {
        Gdx.app.log("Method", String.format("clutter_text_set_text actor=%d, gObject=%d, text=%s, font=%d", actor, gObject, text, font));
        TextActor ac = (TextActor)getActor(actor);
        if (ac == null) {
            Gdx.app.log("clutter_text_set_text", "TextActor ac is NULL!!!");
        }
        ac.SetEyeText(text);
        Gdx.app.log("clutter_text_set_text", "clutter_text_set_text step 1");
        recalculateParentsSizes(ac);
        Gdx.app.log("clutter_text_set_text", "clutter_text_set_text step 2");
        GlyphLayout glyphLayout = new GlyphLayout();
        BitmapFont bitmapFont;
        switch (font) {
            case 1:
                bitmapFont = skin.getFont("mapobject-font");
                break;
            case 2:
                bitmapFont = skin.getFont("mapobject-font-italic");
                break;
            default:
                bitmapFont = skin.getFont("default-font");
        }
        glyphLayout.setText(bitmapFont, text);

        Gdx.app.log("EyePlayer", String.format(
                "Calling EyePlayerTextureSizeChange with LibGDX 1.9.10: %fx%f; actor is %s@%d, gObject is %d",
                glyphLayout.width, glyphLayout.height, ac.getClass().getSimpleName(), System.identityHashCode(ac), gObject ));
        listener.EyePlayerTextureSizeChange(
                gObject,
                glyphLayout.width,
                glyphLayout.height,
                true
        );
        Gdx.app.log("clutter_text_set_text", "clutter_text_set_text step 4");
    }

    /**
     * Passes the skin and font code to the actor. No size change is propagated.
     */
    public void clutter_text_set_font(int actor, long gobject, int font) {
        TextActor ac=(TextActor)getActor(actor);
        ac.SetFont(skin, font);
    }

    /**
     * Changes alignment and then recomputes the parent sizes, in case the actor's bounds changed.
     */
    public void clutter_text_set_line_alignment(int actor, long gObject, int line_alignment) {
        TextActor ac=(TextActor)getActor(actor);
        ac.setAlignment(line_alignment);
        recalculateParentsSizes(ac);
    }

    /**
     * Loads the texture by name, then recomputes the sizes of the parent groups with notify on, so
     * the listener hears the new size of each ancestor and of the actor.
     */
    public void clutter_texture_set_filename(int actor, String name) {
        TextureActor ac=(TextureActor)getActor(actor);

        Gdx.app.log("Set filename",name);
        ac.SetFilename(name);
        recalculateParentsSizesNotify(ac, true);
    }

    /**
     * Ignores actors that are not rectangles. The same holds for the other border setters and the
     * point setter below.
     */
    public void clutter_rectangle_set_border_width(int actor, float width) {
        Object actorObject=getActor(actor);

        if(actorObject instanceof RectangleActor) {
            RectangleActor ra=(RectangleActor)actorObject;
            ra.setBorderWidth(width);
        }
    }

    public void clutter_rectangle_set_border_color(int actor, float r, float g, float b, float a) {
        Object actorObject=getActor(actor);
        if(actorObject instanceof RectangleActor) {
            RectangleActor ra=(RectangleActor)actorObject;
            ra.setBorderColor(new Color(r, g, b, a));
        }
    }

    public void clutter_polygon_set_border_width(int actor, float width) {
        Object actorObject=getActor(actor);

        if(actorObject instanceof PolygonActor) {
            PolygonActor ra=(PolygonActor)actorObject;
            ra.setBorderWidth(width);
        }
    }

    public void clutter_polygon_set_border_color(int actor, float r, float g, float b, float a) {
        Object actorObject=getActor(actor);

        if(actorObject instanceof PolygonActor) {
            PolygonActor ra=(PolygonActor)actorObject;
            ra.setBorderColor(new Color(r, g, b, a));
        }
    }

    /**
     * Inner and outer point lists are passed as they are. Their element layout is up to
     * PolygonActor.
     */
    public void clutter_polygon_set_points(int actor,ArrayList<Object> innerPoints,ArrayList<Object> outerPoints) {
        Object actorObject=getActor(actor);
        if(actorObject instanceof PolygonActor) {
            PolygonActor ra=(PolygonActor)actorObject;
            ra.setInnerPoints(innerPoints);
            ra.setOuterPoints(outerPoints);
        }
    }

    /**
     * Sets the tint through the libGDX actor color. Alpha here is separate from the opacity set
     * through EyeActor.
     */
    public void clutter_actor_set_color(int actor, float r, float g, float b, float a) {
        Actor ac = (Actor)getActor(actor);
        ac.setColor(r, g, b, a);
    }

    /**
     * Only EyeActor wrappers have an opacity. Other actors ignore the call.
     */
    public void clutter_actor_set_opacity(int actor, float opacity) {
        Object actorObject=getActor(actor);

        if(actorObject instanceof EyeActor) {
            EyeActor ea=(EyeActor)actorObject;
            ea.setOpacity(opacity);
        }
    }

    /**
     * Names control input handling: the tap task, findByName and the switch buttons all compare
     * against fixed names such as gesture-group.
     */
    public void clutter_actor_set_name(int actor, String name) {
        Actor ac = (Actor)getActor(actor);
        ac.setName(name);
    }

    /**
     * Moving an actor can change its parent's extent, so every GroupActor above it is resized,
     * without notifying the listener.
     */
    public void clutter_actor_set_x(int actor, float value) {
        Actor a=(Actor)getActor(actor);
        a.setX(value);

        recalculateParentsSizes(a);
    }

    public void clutter_actor_set_y(int actor, float value) {
        Actor a=(Actor)getActor(actor);
        a.setY(value);

        recalculateParentsSizes(a);
    }

    /**
     * Scale and origin do not trigger a size pass, because the extent calculation uses only
     * unscaled x, y, width and height.
     */
    public void clutter_actor_set_scale_x(int actor, float value) {
        Actor a=(Actor)getActor(actor);
        a.setScaleX(value);
    }

    public void clutter_actor_set_scale_y(int actor, float value) {
        Actor a=(Actor)getActor(actor);
        a.setScaleY(value);
    }

    /**
     * The scale center is the libGDX origin, which is also the pivot for rotation.
     */
    public void clutter_actor_set_scale_center_x(int actor, float value) {
        Actor a=(Actor)getActor(actor);
        a.setOriginX(value);
    }

    public void clutter_actor_set_scale_center_y(int actor, float value) {
        Actor a=(Actor)getActor(actor);
        a.setOriginY(value);
    }

    private void recalculateParentsSizes(Actor actor) {
        recalculateParentsSizesNotify(actor, false);
    }

    /**
     * Walks upward from the actor. A GroupActor parent takes its clip size if it has a clip.
     * Otherwise it takes the furthest child edge, measured from 0: children at x 10 with width 100
     * and at x 50 with width 30 give width 110. With notify on, each ancestor is reported as a
     * parent, and again during the unwinding, before the starting actor is reported last.
     */
    private void recalculateParentsSizesNotify(Actor actor, boolean notifyListener) {
        Actor parent=actor.getParent();
        // The walk stops at the first parent that is not a GroupActor, so no size is set on
        // anything above it.
        if(parent!=null && parent instanceof GroupActor) {
            // Starting from 0 means children at negative positions never give a negative size.
            float maxw=0, maxh=0;
            GroupActor g=(GroupActor)parent;

            if(g.getClip()!=null) {
                Rectangle clip=g.getClip();
                maxw=clip.width;
                maxh=clip.height;
            }
            else {
                for(int i=0;i<g.getChildren().size;i++) {
                    Actor x=g.getChildren().get(i);

                    if(x.getWidth() + x.getX() > maxw) {
                        maxw = x.getWidth() + x.getX();
                    }
                    if(x.getHeight() + x.getY() > maxh) {
                        maxh = x.getHeight() + x.getY();
                    }
                }
            }

            g.setWidth(maxw);
            g.setHeight(maxh);

            if(notifyListener == true){
                Gdx.app.log("EyePlayer", String.format(
                        "Calling EyePlayerTextureSizeChange with LibGDX 1.9.10: %fx%f; actor is %s@%d, gObject is %d",
                        maxw, maxh, g.getClass().getSimpleName(), System.identityHashCode(g), g.getGobject()));
                listener.EyePlayerTextureSizeChange(
                        g.getGobject(),
                        maxw,
                        maxh,
                        true
                );
            }
            recalculateParentsSizesNotify(parent, notifyListener);
        }

        if (actor instanceof EyeActor && notifyListener) {
            long gObjectAddress = ((EyeActor) actor).getGobject();
            Gdx.app.log("EyePlayer", String.format(
                    "Calling EyePlayerTextureSizeChange with LibGDX 1.9.10: %fx%f; actor is %s@%d, gObject is %d",
                    actor.getWidth(), actor.getHeight(), actor.getClass().getSimpleName(), System.identityHashCode(actor), gObjectAddress));
            listener.EyePlayerTextureSizeChange(
                    gObjectAddress,
                    actor.getWidth(),
                    actor.getHeight(),
                    true
            );
        }
    }

    /**
     * A negative width leaves the width as it is and only recomputes and reports the sizes.
     * Callers use a value such as -1 to ask for a size report.
     */
    public void clutter_actor_set_width(int actor, float value) {
        Actor a=(Actor)getActor(actor);
        if(value >= 0) {
            a.setWidth(value);
            recalculateParentsSizesNotify(a, false);
        }
        else {
            recalculateParentsSizesNotify(a, true);
        }
    }

    public void clutter_actor_set_height(int actor, float value) {
        Actor a=(Actor)getActor(actor);
        if(value >= 0) {
            a.setHeight(value);
            recalculateParentsSizesNotify(a, false);
        }
        else {
            recalculateParentsSizesNotify(a, true);
        }
    }

    /**
     * Rotation is not included in the extent, but the pass runs anyway and keeps the parents in
     * sync.
     */
    public void clutter_actor_set_rotation(int actor, float value) {
        Actor a=(Actor)getActor(actor);
        a.setRotation(value);
        recalculateParentsSizes(a);
    }

    /**
     * Only groups can be clipped. The clip replaces the child extent in later size passes but does
     * not start one now.
     */
    public void clutter_actor_set_clip(int actor, float xoff, float yoff, float width, float height) {
        Object actorObject=getActor(actor);

        if(actorObject instanceof GroupActor) {
            GroupActor g=(GroupActor)actorObject;
            g.setClip(xoff, yoff, width, height);
        }
    }

    public void clutter_actor_remove_clip(int actor) {
        Object actorObject=getActor(actor);

        if(actorObject instanceof GroupActor) {
            GroupActor g=(GroupActor)actorObject;
            g.removeClip();
        }
    }

    /**
     * Detaches the actor from its parent and forgets its id. Because getActor ends the process on
     * an unknown id, a second destroy of the same id does not reach the null check.
     */
    public void clutter_actor_destroy(int actor) {
        Object actorObject=getActor(actor);
        if(actorObject!=null) {
            Actor a=(Actor)actorObject;
            String name=a.getName();
            Gdx.app.log("EyePlayer",String.format("Overlay Destroy actor %s", name));
            a.remove();

            removeActor(actor);
        }
    }

    public void clutter_actor_set_visible(int actor,boolean value) {
        Actor a=(Actor)getActor(actor);

        if(a!=null) {
            a.setVisible(value);
        }
    }

    public void clutter_group_set_reactive(int actor,boolean value) {
        Object actorObject=getActor(actor);

        if(actorObject instanceof GroupActor) {
            GroupActor a=(GroupActor)actorObject;

            a.setReactive(value);
        }
    }

    /**
     * In a group layout, finds the camera whose dbid equals the given id. For id 17 that is an
     * entry with dbid "17". It then switches to that camera's layout and remembers the group. In a
     * single view, a double tap on that same camera switches back and clears the memory. Ids that
     * match nothing do nothing.
     */
    public void on_display_double_tap(int camera_id) {
        if(controller.getParams().isGroup()) {
            JSONArray listCam = controller.getParams().getGroupcamera();
            for(int i=0; i<listCam.length(); i++) {
                String cam_id = listCam.getJSONObject(i).getString("id");
                String cam_dbid = listCam.getJSONObject(i).getString("dbid");
                if(cam_dbid.equals(Integer.toString(camera_id))) {
                    execJavaScript("changeLayout","\""+cam_id+"\"");
                    Gdx.app.log("on_display_double_tap", String.format("changeLayout - camera: %s (db.id: %s)", cam_id, cam_dbid));

                    lastGroupId = controller.getParams().getCameraId();
                    lastCameraId = camera_id;
                    return;
                }
            }
        }
        else {
            if(lastCameraId == camera_id) {
                execJavaScript("changeLayout","\""+lastGroupId+"\"");
                lastGroupId = "";
                lastCameraId = 0;
            }
        }
    }

    /**
     * Index 0 makes the actor its parent's first child, so it is drawn before, and therefore
     * under, its siblings.
     */
    public void clutter_actor_lower_bottom(int actor) {
        Actor a=(Actor)getActor(actor);
        a.setZIndex(0);
    }

    /**
     * An index past the end places the actor last among its siblings, because libGDX adds an actor
     * at the end when the index is not below the child count.
     */
    public void clutter_actor_raise_top(int actor) {
        Actor a=(Actor)getActor(actor);

        Group p= a.getParent();
        if(p!=null) {
            a.setZIndex(p.getChildren().size + 1);
        }
    }

    /**
     * Siblings [a, x, ab]: a is below ab at index 2, so it gets index 1. Removing a gives [x, ab],
     * and inserting at 1 gives [x, a, ab], just under ab.
     */
    public void clutter_actor_lower(int actor,int above) {
        Actor a=(Actor)getActor(actor);
        Actor ab=(Actor)getActor(above);
        if(a.getParent()!=null) {
            // Takes the other actor's index, which puts this actor just below it. When this actor
            // starts below, its removal first moves the other one down by one.
            a.setZIndex(a.getZIndex() < ab.getZIndex() ? ab.getZIndex() - 1 : ab.getZIndex());
        }
    }

    /**
     * Siblings [bl, x, a]: a is not below bl at index 0, so it gets index 1. Removing a gives [bl,
     * x], and inserting gives [bl, a, x], just above bl.
     */
    public void clutter_actor_raise(int actor,int below) {
        Actor a=(Actor)getActor(actor);
        Actor bl=(Actor)getActor(below);
        if(a.getParent()!=null) {
            // Places this actor just above the other one. Both actors are expected to share the
            // same parent; when this actor starts below, its removal first moves the other one down.
            a.setZIndex(a.getZIndex() < bl.getZIndex() ? bl.getZIndex() : bl.getZIndex() + 1);
        }
    }

    /**
     * Passes a decoded frame to a YUV actor. Ids of any other actor type are ignored.
     */
    public void AcceptBuffer(int actor,ByteBuffer buffer,int width,int height) {
        Object actorObject=getActor(actor);

        if(actorObject instanceof YUVTextureActor) {
            YUVTextureActor a=(YUVTextureActor)actorObject;

            a.SetImage(buffer, width, height);
        }
    }

    /**
     * Copies raw pixels into a texture actor, with bpp bytes per pixel as given, then resizes the
     * parent groups without notifying.
     */
    public void LoadTexture(int actor,byte[] buffer,int width, int height, int bpp) {
        Object actorObject=getActor(actor);

        if(actorObject instanceof TextureActor) {
            TextureActor ta=(TextureActor)actorObject;

            ta.SetImage(buffer, width, height, bpp);

            recalculateParentsSizes(ta);
        }
    }

    /**
     * Logs one line per EyeActor, indented four spaces per depth level, and recurses into groups
     * in child order.
     */
    private void printActor(Actor actor, int level) {
        if(actor instanceof EyeActor) {
            String str=printPrefix;
            for(int i=0;i<level;i++) {
                str+="    ";
            }

            EyeActor ea=(EyeActor)actor;
            str+=ea.ToString();
            Gdx.app.log("GdxActors",str);
        }
        else {
            Gdx.app.log("GdxActors",printPrefix+"Actor is not of type EyeActor!!!");
        }

        if(actor instanceof Group) {
            Group g=(Group)actor;

            for(int i=0;i<g.getChildren().size;i++) {
                Actor a=g.getChildren().get(i);

                printActor(a, level + 1);
            }
        }
    }

    /**
     * Dumps only the playerGroup subtree. The toolbar, buttons and other actors added straight to
     * the stage are not shown.
     */
    public void PrintStage() {
        Gdx.app.log("GdxActors",printPrefix+"STAGE");

        printActor(playerGroup, 0);
    }

    /**
     * Adds an actor straight to the stage, outside playerGroup, so it is not included in size
     * passes or the id map.
     */
    public void AddToStage(Actor actor) {
        stage.addActor(actor);
    }

    /**
     * Ignores a reply for any search session other than the controller's latest one. A successful
     * reply merges its data into the timeline points of the params and redraws the toolbar's
     * points.
     */
    public void UpdateSearchStatus(int session_id, String response) {
        if(toolbar != null && controller.getLastSearchStatusId() == session_id) {
            boolean success;
            JSONObject responseObj =  new JSONObject(response);
            success = responseObj.getBoolean("success");
            if(success) {
                JSONArray data = responseObj.getJSONArray("data");
                ConfigParser.updateTimelinePoints(controller.getParams(), data);
                toolbar.updatePoints();
            }
        }
    }

    /**
     * Receives a function name and an argument already formatted as a script literal, such as
     * "\"next\"" or a quoted log line.
     */
    public void execJavaScript(String func, String params) {

    }

    /**
     * With false, both switch buttons are hidden. With true, each button is shown only if the
     * switch settings allow its direction. It requires the buttons built in MainScreen.
     */
    public void ToggleSwitchResources(Boolean visible) {

        Gdx.app.log("EyePlayer", String.format("[ToggleSwitchResources] visible: %s { prev: %s, next: %s }", visible, controller.getParams().getSwitchConf("prev") ,controller.getParams().getSwitchConf("next")));

        game.switchResourcePrev.setVisible(visible ? controller.getParams().getSwitchConf("prev"):false);
        game.switchResourceNext.setVisible(visible ? controller.getParams().getSwitchConf("next"):false);

    }

    /**
     * Throws away the current toolbar. In map mode no new one is built and the switch buttons are
     * hidden. Otherwise a new toolbar is built at stage width with scale cf and placed so that its
     * far edge meets the stage height. Before the first frame it starts hidden, and render opens
     * it one second later.
     */
    public void ResetToolbar() {

        if (toolbar != null) {
            toolbar.remove();
        }

        if (controller.getParams().isMap()) {
            ToggleSwitchResources(false);
        }
        else {
            ToggleSwitchResources(true);
            Gdx.app.log("EyePlayer", String.format("ResetToolbar {prev: %s, next: %s}", controller.getParams().getSwitchConf("prev"), controller.getParams().getSwitchConf("next")));
            toolbar = new EyePlayerToolbar(game, skin, controller, stage.getWidth(), cf, stage, controller.getParams().isAllow_search());
            stage.addActor(toolbar);
            if (!firstRenderDone) {
                toolbar.setY(stage.getHeight() - toolbar.getHeight());
                toolbar.hideMe();
            } else {
                toolbar.setY(stage.getHeight() - toolbar.getHeight());
            }
        }

    }

    /**
     * Requires videoScreen, which startMainScreen creates.
     */
    public void OnPtzStart(int cameraId) {
        videoScreen.OnPtzStart(cameraId);
    }

    public void Freeze(String username, String hash, String address, String port, JSONArray resources, String timestamp) {
        Gdx.app.log("EyePlayer", String.format("Start freeze with: %s %s %s %s %s", username, hash, address, port, timestamp));
        Freeze freeze = new Freeze("", skin, 1f,username, hash, String.format("http://%s:%s/ayapi?",address, port), resources, timestamp) {
            @Override
            public void closer() {
                super.closer();
                EyePlayer.this.game.startMainScreen();
            }
        };
        game.setScreen(freeze);
    }

    /**
     * Computes the screen diagonal in inches from the pixel size and ppi. 1080x1920 at 400 ppi
     * gives 2.7 by 4.8 inches, about 5.5 inches, which is below the 6 inch threshold and counts as
     * a phone.
     */
    public boolean isTablet() {
        float xInch = Gdx.graphics.getWidth() / Gdx.graphics.getPpiX();
        float yInch = Gdx.graphics.getHeight() / Gdx.graphics.getPpiY();
        double inch = Math.sqrt(xInch * xInch + yInch * yInch);
        Gdx.app.log("EyePlayer", String.format("isTablet() %sx%s %s\"", Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), inch));
        return (inch >= 6);
    }

    public MainScreen getVideoScreen() {
        return videoScreen;
    }

    /**
     * Builds MainScreen only once. Input is set back to the stage on every call, since another
     * screen, such as the freeze screen, may have been shown in between.
     */
    public void startMainScreen() {
        if(videoScreen == null) {
            videoScreen = new MainScreen();
        }
        Gdx.input.setInputProcessor(stage);
        game.setScreen(videoScreen);
    }

    /**
     * Depth-first search in child order that returns the first EyeActor with the given name.
     * Groups that are not EyeActors are still searched.
     */
    private EyeActor findByName(Actor actor, String name) {

        if(actor instanceof EyeActor) {
            String actorName = actor.getName();
            if(actorName != null && actorName.equals(name)) {
                return (EyeActor)actor;
            }
        }

        if(actor instanceof Group) {
            Group g=(Group)actor;

            for(int i=0;i<g.getChildren().size;i++) {
                Actor a=g.getChildren().get(i);
                EyeActor ret = findByName(a, name);
                if(ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * Starts a drag on the network map group or the camera group, chosen by isGroup, and keeps the
     * actor in nmActor. A missing group is only logged.
     */
    public void MoveToNm(boolean isGroup) {
        String name;
        if(isGroup) {
            name = "nm-group-group";
        }
        else {
            name = "nm-group-camera";
        }
        EyeActor actor = findByName(playerGroup, name);
        if(actor != null) {
            EmitSignal(actor, "drag-start", 0, 0);
            nmActor = actor;
        }
        else {
            Gdx.app.log("EyePlayer", String.format("Can't find %s (tap)", name));
        }
    }

    private EyeActor nmActor;

    /**
     * libGDX calls this once the GL context is ready. Everything else is built from here.
     */
    @Override
    public void create () {
        startMainScreen();
    }

    /**
     * Owns the stage setup and the per-frame loop. It writes its results into the outer class
     * fields (skin, stage, camera, cf, playerGroup, buttons), which most outer methods need.
     */
    class MainScreen implements Screen {

        public MainScreen() {
            Dictionary dic = new Dictionary(controller.getParams().getlanguage());
            int heigth;
            // The skin is loaded first because the window, buttons, labels and toolbar built below
            // all take their styles from it.
            skin = new Skin(Gdx.files.internal("uiskin.json"));
            // Picks a virtual height of 800 on tablets and 400 otherwise, and scales the width to
            // keep the screen's shape. A 1920x1080 phone gives 1920*400/1080 = 711 after integer
            // division.
            if(isTablet()) {
                heigth = 800;
                cf = 0.55f;
            } else {
                heigth = 400;
                cf = 0.45f;
            }
            int width = Gdx.graphics.getWidth() * heigth / Gdx.graphics.getHeight();
            Gdx.app.log("EyePlayer", String.format("MainScreen() %sx%s (%sx%s) cf: %s", width, heigth, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), cf));
            execJavaScript("writeGstDebugLog", String.format("\"[EyePlayer] MainScreen() %sx%s (%sx%s) cf: %s\"", width, heigth, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), cf));

            camera = new OrthographicCamera(width, heigth);
            // setToOrtho(true) turns the camera so that y grows downward.
            camera.setToOrtho(true);

            FitViewport sw = new FitViewport(width, heigth, camera);

            stage = new Stage(sw);

            // Modal mask with a spinner and a label, shown only while a screenshot is being saved.
            loading = new Window("", skin);
            loading.setStyle(skin.get("mask", Window.WindowStyle.class));
            loading.reset();
            loading.setModal(true);
            loading.setSize(200,40);
            loading.setPosition(20,20);

            loading.add(new AyUiLoading()).width(30).height(40).align(Align.center).expand().fill();
            loading.add(new Label(dic.get("save_image"), skin)).padLeft(4).padBottom(5).width(150).height(40).align(Align.center).expand().fill();
            loading.setVisible(false);

            Gdx.input.setInputProcessor(stage);

            // The overridden save hooks show the mask before a screenshot and, after it, hide the
            // mask and pass the saved file and bytes to the listener for the gallery.
            playerGroup = new GroupActor(-1) {
                @Override
                public void beforeScreenSave() {
                    super.beforeScreenSave();
                    loading.setVisible(true);
                }

                @Override
                public void afterScreenSave(String filePath, String fileName, byte[] bytes) {
                    super.afterScreenSave(filePath, fileName, bytes);
                    loading.setVisible(false);
                    listener.galleryScanImage(filePath, fileName, bytes);
                }
            };
            playerGroup.setPosition(0, 0);
            // Children of the stage are drawn in the order they are added, so the scene comes
            // first and the mask, alert, buttons and toolbar are drawn over it.
            stage.addActor(playerGroup);

            stage.addActor(loading);
            // The scheduler fires once after five seconds to turn on the frame rate check, then
            // its thread ends because of shutdown().
            ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
            ses.schedule(new Runnable() {
                @Override
                public void run() {
                    EyePlayer.this.checkPerformance = true;

                }
            }, 5, TimeUnit.SECONDS);
            ses.shutdown();

            alert = new ImageButton(skin, "alert");
            alert.setVisible(false);
            // Placed 5 units from the right edge, with its upper edge 10 units below three
            // quarters of the stage height.
            alert.setPosition(stage.getWidth() - alert.getWidth() - 5, (float) (stage.getHeight() - 0.25 * stage.getHeight() - alert.getHeight() - 10));
            loop = new RepeatAction();
            loop.setAction(Actions.sequence(Actions.fadeOut(1.5f),Actions.fadeIn(1.f)));
            loop.setActor(alert);
            loop.setCount(RepeatAction.FOREVER);
            // finish() leaves the loop in a finished state until render calls restart() when the
            // frame rate drops.
            loop.finish();

            stage.addActor(alert);

            switchResourcePrev = new ImageButton(skin, "prev");
            // Buttons are 120*cf square: 66 on tablets and 54 on phones. They are centered
            // vertically, 25 units in from the left or right edge.
            switchResourcePrev.setSize(120*cf, 120*cf);
            switchResourcePrev.setName("switch-prev-resource");
            switchResourcePrev.setPosition(25, (float) (stage.getHeight() - 0.5 * stage.getHeight() - switchResourcePrev.getHeight() / 2));

            stage.addActor(switchResourcePrev);

            switchResourceNext = new ImageButton(skin, "next");
            switchResourceNext.setSize(120*cf, 120*cf);
            switchResourceNext.setName("switch-next-resource");
            switchResourceNext.setPosition(stage.getWidth() - switchResourceNext.getWidth() -25, (float) (stage.getHeight() - 0.5 * stage.getHeight() - switchResourceNext.getHeight() / 2));

            stage.addActor(switchResourceNext);

            // The toolbar must exist before the stage listener can route taps to it. The
            // visibility of the buttons then follows the map setting.
            game.ResetToolbar();
            ToggleSwitchResources(!controller.getParams().isMap());

            // Every handler below works on the actor hit at touch-down, not on the actor under the
            // finger's current position.
            stage.addListener(new ActorGestureListener() {
                @Override
                public void tap(InputEvent event, float x, float y, int count, int button) {
                    Actor actor = getTouchDownTarget();
                    if (actor != null) {
                        Gdx.app.log("Stage", String.format("#334: stage-tap enter on %s %d", actor.getName(), count));
                    }
                    if (actor instanceof GroupActor) {
                        Gdx.app.log("Stage", "#334: stage-tap on group actor");
                        final GroupActor ga = (GroupActor) actor;
                        // Any new tap on a group cancels the pending single tap. A double tap
                        // therefore sends only double-click, because the first tap's task is
                        // cancelled within the 400 ms delay. cancel(false) does not interrupt a
                        // task that is already running.
                        if (tapScheduled != null) {
                            tapScheduled.cancel(false);
                            tapScheduled = null;
                            tapActor = null;
                            Gdx.app.log("Stage", "#334: stage-tap on group actor => cancel task");
                        }
                        if (count == 1) {
                            tapActor = ga;
                            tapTaskX = x;
                            tapTaskY = y;

                            // Single tap is handled after a delay so that a second tap can cancel it
                            ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
                            tapScheduled = ses.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    Gdx.app.postRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            tapTask.run();
                                        }
                                    });
                                }
                            }, 400, TimeUnit.MILLISECONDS);
                            ses.shutdown();
                            Gdx.app.log("Stage", "#334: stage-tap on group actor => schedule task");
                        } else if (count == 2) {
                            String actorName = ga.ToString();
                            Gdx.app.log("Stage", "tap(" + count + ") x=" + x + " y=" + y + " => " + actorName);
                            EmitSignal(ga, "double-click", 1, 0);
                        } else {
                            String actorName = ga.ToString();
                            Gdx.app.log("Stage", "multi-tap(" + count + ") x=" + x + " y=" + y + " => " + actorName);
                        }
                    }

                    // The switch buttons are not GroupActors, so they skip the group branch above
                    // and are handled here by name.
                    if (actor != null && actor.getName() != null && (actor.getName().equals("switch-prev-resource") || actor.getName().equals("switch-next-resource"))) {
                        HandleSwitchTap(actor.getName());
                    }
                }

                @Override
                public void zoom(InputEvent event, float initialDistance, float distance) {
                    Actor actor = getTouchDownTarget();
                    if (actor instanceof GroupActor) {
                        GroupActor ga = (GroupActor) actor;
                        // The first zoom callback of a pinch resets the step count, so each pinch
                        // counts from its own start.
                        if (zoomEvent == null) {
                            zoomEvent = event;
                            scrollCounter = 0;
                        }
                        int nScroll = Math.round((distance - initialDistance) / Gdx.graphics.getWidth() / (0.02f));
                        int deltaScroll = nScroll - scrollCounter;
                        int dir = 0;
                        if (deltaScroll < 0) {
                            dir = 1;
                        }
                        scrollCounter = nScroll;
                        deltaScroll = Math.abs(deltaScroll);
                        for (int i = 0; i < deltaScroll; i++) {
                            EmitSignal(ga, "scroll", dir, 0);
                        }
                    }
                }

                @Override
                public boolean longPress(Actor actor, float x, float y) {
                    System.out.println("on_long_press into on_long_press");
                    actor = getTouchDownTarget();
                    if (actor instanceof GroupActor) {
                        GroupActor ga = (GroupActor) actor;
                        String actorName = ga.ToString();

                        System.out.println(
                                "on_long_press into if actorName="+actorName);

                        EmitSignal(ga, "long-press", (int) x, (int) y);
                    }
                    return true;
                }
                @Override
                public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
                    Actor actor = getTouchDownTarget();
                    if (actor instanceof GroupActor) {
                        GroupActor ga = (GroupActor) actor;
                        String actorName = ga.ToString();
                        if (panEvent == null) {
                            panEvent = event;

                            Gdx.app.log("GroupActor", "on_long_press drag-start x=" + x + " y=" + y + " => " + actorName);
                            EmitSignal(ga, "drag-start", (int) x, (int) y);
                            EmitSignal(ga, "drag-move", (int) deltaX, (int) deltaY);
                        } else if (panEvent == event) {
                            EmitSignal(ga, "drag-move", (int) deltaX, (int) deltaY);
                        }
                    }
                }

                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    Actor actor = getTouchDownTarget();

                    if (actor instanceof GroupActor) {
                        GroupActor ga = (GroupActor) actor;
                        String actorName = ga.ToString();
                        Gdx.app.log("GroupActor", String.format("touchDown on %s at %f:%f", actorName, x, y));

                        EmitSignal(ga, "button-press-event", (int) x, (int) y);
                    }
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

                    Actor actor = getTouchDownTarget();

                    if (actor instanceof GroupActor) {
                        GroupActor ga = (GroupActor) actor;
                        String actorName = ga.ToString();
                        Gdx.app.log("GroupActor", String.format("touchUp on %s at %f:%f", actorName, x, y));

                        EmitSignal(ga, "button-release-event", (int) x, (int) y);
                        if (panEvent == event) {
                            EmitSignal(ga, "drag-end", (int) x, (int) y);
                            panEvent = null;
                        }
                        if(zoomEvent == event) {
                            zoomEvent = null;
                            scrollCounter = 0;
                        }
                        Gdx.app.log("GroupActor", String.format("touchUp on %s at %f:%f END", actorName, x, y));
                    }
                }
            });
        }

        @Override
        public void show() {
        }

        @Override
        public void render(float delta) {
            Gdx.gl.glClearColor(0, 0, 0, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

            stage.act(Gdx.graphics.getDeltaTime());
            stage.draw();

            if(!firstRenderDone) {
                listener.EyePlayerCreated(stage.getWidth(), stage.getHeight());
                firstRenderDone=true;

                ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
                ses.schedule(new Runnable() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if(toolbar!=null) toolbar.toggle(null);
                            }
                        });
                    }
                }, 1, TimeUnit.SECONDS);
                ses.shutdown();
            }
            fps.log();
            // Shows the blinking alert below 20 frames per second and hides it again at 20 or
            // above. restart() rewinds the loop before it is attached again.
            if(game.checkPerformance) {
                if(!game.alert.isVisible() && Gdx.graphics.getFramesPerSecond() < 20) {
                    game.alert.setVisible(true);
                    game.loop.restart();
                    game.alert.addAction(game.loop);
                } else if(game.alert.isVisible() && Gdx.graphics.getFramesPerSecond() >= 20){
                    game.alert.setVisible(false);
                    game.loop.finish();
                }
            }

                }
        @Override
        public void resize(int width, int height) {
        }

        @Override
        public void pause() {

        }

        @Override
        public void resume() {
            Gdx.app.log("GstGdxFragment", "EyeTextureManager before: " + Mesh.getManagedStatus());
            Gdx.app.log("GstGdxFragment", "EyeTextureManager before: " + Texture.getManagedStatus());
            Gdx.app.log("GstGdxFragment", "EyeTextureManager before: " + ShaderProgram.getManagedStatus());
            Gdx.app.log("GstGdxFragment", "EyeTextureManager before: " + FrameBuffer.getManagedStatus());
            EyeGraphicsManager.Clear();
            Gdx.app.log("GstGdxFragment", "EyeTextureManager after: " + Mesh.getManagedStatus());
            Gdx.app.log("GstGdxFragment", "EyeTextureManager after: " + Texture.getManagedStatus());
            Gdx.app.log("GstGdxFragment", "EyeTextureManager after: " + ShaderProgram.getManagedStatus());
            Gdx.app.log("GstGdxFragment", "EyeTextureManager after: " + FrameBuffer.getManagedStatus());

            game.ResetToolbar();
        }

        @Override
        public void hide() {

        }

        @Override
        public void dispose() {

        }
        Window loading;

        /**
         * Finds the first group camera whose id contains the camera number as text, so cameraId 3
         * also matches an id such as 13; list order decides. An open toolbar is closed, the PTZ
         * panel is added, and a tap on the panel reopens the toolbar if it had been open and then
         * removes the panel. It requires a toolbar.
         */
        public void OnPtzStart(int cameraId) {

            JSONArray listCam = controller.getParams().getGroupcamera();
            System.out.println("on_long_press on ptz");
            for(int i=0; i<listCam.length(); i++) {
                try {
                    if(listCam.getJSONObject(i).getString("id").contains(String.format("%d", cameraId))) {
                        final boolean lastToolbar = toolbar.getOpened();
                        System.out.println("TOOLBAR lastToolbar=" + lastToolbar);

                        if(lastToolbar == true){
                            System.out.println("TOOLBAR if lastToolbar="+lastToolbar);

                            toolbar.setOpened(lastToolbar);
                            toolbar.toggle(null);

                        }

                        final ListPtz ptz = new ListPtz(skin, listCam.getJSONObject(i).getString("id"), controller.getParams().getUsername(), controller.getParams().getPassword(), String.format("http://%s:%s/ayapi?", controller.getParams().getAddress(), controller.getParams().getPort()), cf);
                        ptz.addListener(new ActorGestureListener() {
                                            @Override
                                            public void tap(InputEvent event, float x, float y, int count, int button) {
                                                    if(lastToolbar == true) {

                                                        System.out.println("TOOLBAR close lastToolbar=" + lastToolbar);
                                                        // Sets the opened flag to false before the toggle
                                                        // and back to true afterwards, so the toggle acts
                                                        // from a known state.
                                                        toolbar.setOpened(!lastToolbar);
                                                        toolbar.toggle(null);
                                                        toolbar.setOpened(lastToolbar);

                                                    }
                                                    ptz.remove();
                                            }
                                        }

                        );
                        stage.addActor(ptz);

                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps an easing code to a libGDX curve. Within each family, codes go in, out, then both: 5, 6
     * and 7 are pow3In, pow3Out and pow3. Codes 0, 1 and anything unknown give linear.
     */
    private Interpolation clutter_interpolation(int mode) {
        switch (mode) {
        case 0: return Interpolation.linear;
        case 1: return Interpolation.linear;
        case 2: return Interpolation.pow2In;
        case 3: return Interpolation.pow2Out;
        case 4: return Interpolation.pow2;
        case 5: return Interpolation.pow3In;
        case 6: return Interpolation.pow3Out;
        case 7: return Interpolation.pow3;
        case 8: return Interpolation.pow4In;
        case 9: return Interpolation.pow4Out;
        case 10: return Interpolation.pow4;
        case 11: return Interpolation.pow5In;
        case 12: return Interpolation.pow5Out;
        case 13: return Interpolation.pow5;
        case 14: return Interpolation.sineIn;
        case 15: return Interpolation.sineOut;
        case 16: return Interpolation.sine;
        case 17: return Interpolation.exp10In;
        case 18: return Interpolation.exp10Out;
        case 19: return Interpolation.exp10;
            case 20: return Interpolation.circleIn;
            case 21: return Interpolation.circleOut;
            case 22: return Interpolation.circle;
            case 23: return Interpolation.elasticIn;
            case 24: return Interpolation.elasticOut;
            case 25: return Interpolation.elastic;
            case 26: return Interpolation.swingIn;
            case 27: return Interpolation.swingOut;
            case 28: return Interpolation.swing;
            case 29: return Interpolation.bounceIn;
            case 30: return Interpolation.bounceOut;
            case 31: return Interpolation.bounce;
            default: return Interpolation.linear;
        }

    }

    private boolean animate_log=false;

    /**
     * Reads properties as a flat list of name and value pairs and builds at most one move, size,
     * scale, color and opacity action. All of them run in parallel for the given duration,
     * followed by an animation-completed signal. fixed:: and scale-center names are applied at
     * once, without animation.
     */
    public void clutter_actor_animate(int actor, int mode, int duration, ArrayList<Object> properties) {
        if(animate_log) {
            Gdx.app.log("Method",MethodName.methodName());
        }
        Actor a=(Actor)getActor(actor);
        MoveToAction ma=null;
        ScaleToAction sca=null;
        SizeToAction sa=null;
        OpacityAction aa=null;
        ColorAction ca=null;
        if(animate_log) {
            Gdx.app.log("Animate","clutter_actor_animate:"+properties.size());
        }
        for(int i=0;i<properties.size();) {
            String name=(String)properties.get(i);
            // String.matches needs the whole name to match, so "x" does not match "scale-x" or
            // "fixed::x".
            if(name.matches("x")) {
                Float v=(Float)properties.get(i+1);
                if(ma==null) {
                    ma=new MoveToAction();
                    // Starting from the current position means that animating only x leaves y
                    // where it is. Size and scale are set up the same way.
                    ma.setPosition(a.getX(), a.getY());
                }
                ma.setX(v);
                if(animate_log) {
                    Gdx.app.log("Animate", "Got property:" + name + " => " + v);
                }
                i+=2;
            }
            else if(name.matches("y")) {
                Float v=(Float)properties.get(i+1);
                if(ma==null) {
                    ma=new MoveToAction();
                    ma.setPosition(a.getX(), a.getY());
                }
                ma.setY(v);
                if(animate_log) {
                    Gdx.app.log("Animate", "Got property:" + name + " => " + v);
                }
                i+=2;
            }
            else if(name.matches("width")) {
                Float v=(Float)properties.get(i+1);
                if(sa==null) {
                    sa=new SizeToAction();
                    sa.setSize(a.getWidth(), a.getHeight());
                }
                sa.setWidth(v);
                if(animate_log) {
                    Gdx.app.log("Animate", "Got property:" + name + " => " + v);
                }
                i+=2;
            }
            else if(name.matches("height")) {
                Float v=(Float)properties.get(i+1);
                if(sa==null) {
                    sa=new SizeToAction();
                    sa.setSize(a.getWidth(), a.getHeight());
                }
                sa.setHeight(v);
                if(animate_log) {
                    Gdx.app.log("Animate", "Got property:" + name + " => " + v);
                }
                i+=2;
            }
            else if(name.matches("scale-x")) {
                Float v=(Float)properties.get(i+1);
                if(sca==null) {
                    sca=new ScaleToAction();
                    sca.setScale(a.getScaleX(), a.getScaleY());
                }
                sca.setX(v);
                if(animate_log) {
                    Gdx.app.log("Animate", "Got property:" + name + " => " + v);
                }
                i+=2;
            }
            else if(name.matches("scale-y")) {
                Float v=(Float)properties.get(i+1);
                if(sca==null) {
                    sca=new ScaleToAction();
                    sca.setScale(a.getScaleX(), a.getScaleY());
                }
                sca.setY(v);
                if(animate_log) {
                    Gdx.app.log("Animate", "Got property:" + name + " => " + v);
                }
                i+=2;
            }
            else if(name.matches("color")) {
                Color v=(Color)properties.get(i+1);
                if(ca==null) {
                    ca=new ColorAction();
                }
                ca.setEndColor(v);
                if(animate_log) {
                    Gdx.app.log("Animate", "Got property:" + name + " => " + v);
                }
                i+=2;
            }
            else if(name.matches("opacity")) {
                Float v=(Float)properties.get(i+1);
                if(aa==null) {
                    aa=new OpacityAction();
                }
                aa.setOpacity(v);
                if(animate_log) {
                    Gdx.app.log("Animate", "Got property:" + name + " => " + v);
                }
                i+=2;
            }
            else if(name.matches("scale-center-x")) {
                Float v=(Float)properties.get(i+1);
                a.setOriginX(v);
                if(animate_log) {
                    Gdx.app.log("Animate", "Got property:" + name + " => " + v);
                }
                i+=2;
            }
            else if(name.matches("scale-center-y")) {
                Float v=(Float)properties.get(i+1);
                a.setOriginY(v);
                if(animate_log) {
                    Gdx.app.log("Animate", "Got property:" + name + " => " + v);
                }
                i+=2;
            }
            else if(name.matches("fixed::x")) {
                Float v=(Float)properties.get(i+1);
                a.setX(v);

                if(animate_log) {
                    Gdx.app.log("Animate", "Got property:" + name + " => " + v);
                }
                i+=2;
            }
            else if(name.matches("fixed::y")) {
                Float v=(Float)properties.get(i+1);
                a.setY(v);
                if(animate_log) {
                    Gdx.app.log("Animate", "Got property:" + name + " => " + v);
                }
                i+=2;
            }
            else if(name.matches("fixed::scale-gravity")) {
                // 1 moves the origin to the center of the current size, so later scaling happens
                // around the middle. Any other value moves it to the corner.
                Integer v=(Integer)properties.get(i+1);
                Gdx.app.log("Animate", "Got property:" + name + " => " + v);
                if(v==1) {
                    Gdx.app.log("Animate",String.format("Set origin to %f %f:",a.getWidth()/2,a.getHeight()/2));
                    a.setOrigin(a.getWidth()/2, a.getHeight()/2);
                }
                else {
                    a.setOrigin(0, 0);
                }
                if(animate_log) {
                    Gdx.app.log("Animate", "Got property:" + name + " => " + v);
                }
                i+=2;
            }

            else if(name.matches("signal-after::completed")) {
                // Property name followed by two values
                i+=3;
                if(animate_log) {
                    Gdx.app.log("Animate", "Got property:" + name);
                }
            }
            else {
                Gdx.app.log("Animate","Got unknown property '"+name+"' on actor "+actor);
                // Skips only the name. An unknown property is treated as having no value.
                i+=1;
            }
        }

        // The duration arrives in milliseconds. The float cast keeps the fraction, so 250 becomes
        // 0.25 seconds, where integer division would give 0.
        float dur=(float)duration/1000;
        Interpolation interpolation = clutter_interpolation(mode);
        final EyeActor ac=(EyeActor)a;

        // Returns true on its first act, so the signal is sent once, right after the parallel part
        // finishes. If no animated property was given, the empty parallel finishes at once and the
        // signal is sent on the next frame.
        Action completedAction=new Action() {
            @Override
            public boolean act(float delta) {
                EmitSignal(ac, "animation-completed", 0, 0);
                return true;
            }
        };

        ParallelAction pa=new ParallelAction();
        SequenceAction seq=new SequenceAction();


        if(ma!=null) {
            ma.setDuration(dur);
            ma.setInterpolation(interpolation);
            pa.addAction(ma);
        }
        if(sa!=null) {
            sa.setDuration(dur);
            sa.setInterpolation(interpolation);
            pa.addAction(sa);
        }
        if(ca!=null) {
            ca.setDuration(dur);
            ca.setInterpolation(interpolation);
            pa.addAction(ca);
        }
        if(sca!=null) {
            sca.setDuration(dur);
            sca.setInterpolation(interpolation);
            pa.addAction(sca);
        }
        if(aa!=null) {
            aa.setDuration(dur);
            aa.setInterpolation(interpolation);
            pa.addAction(aa);
        }
        seq.addAction(pa);
        seq.addAction(completedAction);


        // Existing actions are not cleared, so a new animation runs alongside any that are still
        // going on the actor.
        a.addAction(seq);

        if(animate_log) {
            Gdx.app.log("Method", MethodName.methodName());
        }

    }

    @Override
    public void onTimestampEvent(long timestamp) {
        if (toolbar != null) toolbar.onTimestampEvent(timestamp);
        else {
            Gdx.app.log("EyePlayer", String.format("onTimestampEvent: toolbar is null (timestamp: %s)", timestamp));

        }
    }

    @Override
    public void onSnapshotEvent(String fileName) {

    }
}
