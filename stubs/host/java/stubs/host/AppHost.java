/*
 * Host part (no app logic): what Android and the WebView do around the app on a device, done with
 * Robolectric. It builds Calvato as the launcher or a notification would, hands the page's calls to
 * Cordova's PluginManager as cordova.exec does, runs each started EventService intent on the one
 * running EventService (Robolectric records startService but runs no service), sends the boot and
 * connectivity broadcasts, touches and keys on the player view, and lets real time and the main
 * looper (where the GL frame loop runs) advance together. It answers the app's permission request as
 * the system dialog's Allow does. report() tells what the app did since the last report, and the
 * shown screen's controls with the view points that reach them (GL draws nothing here).
 */
package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calvato.Calvato;
import com.calvato.EventService;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.calvato.GstGdxFragment;
import com.core.calvato.freeze.ListPtz;
import com.core.calvato.timeline.EyeTimeline;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
    public ActivityController<Calvato> controller;
    public Calvato activity;
    public ServiceController<EventService> serviceController;
    public EventService service;
    private int startId = 0;
    private int callbackId = 0;
    private int webSeen = 0;
    private final Set<Notification> notificationsSeen = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
    private int toastsSeen = 0;
    private Intent permissionAsked;
    private boolean dialogSeen = false;
    private String stageSeen = "";
    private String controlsSeen = "";

    /** Launches Calvato from the launcher's intent, or from the given (notification's) intent. */
    public AppHost start(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        if (intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        intent.setComponent(new ComponentName(context, Calvato.class));
        // Cleared so the list starts with this launch's page; the list is static and shared by
        // every WebView.
        synchronized (ShadowRecordingWebView.loaded) {
            ShadowRecordingWebView.loaded.clear();
        }
        controller = Robolectric.buildActivity(Calvato.class, intent).setup();
        activity = controller.get();
        idle();
        return this;
    }

    /** The page calls cordova.exec(ok, fail, "VideoLive", action, args): the raw args reach execute. */
    public boolean exec(String action, String rawArgs) throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) appView.get(activity);
        String id = "VideoLive" + (++callbackId);
        webView.getPluginManager().exec("VideoLive", action, id, rawArgs);
        idle();
        // Always true, whatever the plug-in did with the call.
        return true;
    }

    /** An intent to the running app (a notification tapped while it runs). */
    public void newIntent(Intent intent) {
        intent.setComponent(new ComponentName(activity, Calvato.class));
        controller.newIntent(intent);
        idle();
    }

    public void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    /** "wifi", "mobile" or "none": sets the active network and broadcasts the change. */
    public void network(String kind) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (!kind.equals("none")) {
            int type = kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        }
        shadowOf(cm).setActiveNetworkInfo(info);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Lets ms of real time pass while the main looper (and the frames on it) keeps pace. */
    public void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            // Each 20 ms of sleep moves the looper's clock 20 ms, so frames keep pace with the
            // wall clock; an interrupt ends the wait without the final idle.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            deliverServices();
        }
        idle();
    }

    /** Waits (as waitMs) until done holds, at most maxMs; tells whether it holds. */
    public boolean waitUntil(BooleanSupplier done, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            waitMs(50);
        }
        return done.getAsBoolean();
    }

    /** Runs what is due on the main looper and hands started EventService intents to the service. */
    public void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        deliverServices();
    }

    private void deliverServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            started.add(intent);
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(EventService.class.getName())) {
                if (service == null) {
                    serviceController = Robolectric.buildService(EventService.class, intent).create();
                    service = serviceController.get();
                }
                // Flags are always 0 and start ids count up over the whole run; the service is
                // created once and never destroyed here. Intents to other services are only
                // recorded.
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    private final List<Intent> started = new ArrayList<Intent>();

    public GstGdxFragment dialog() {
        android.app.Fragment f = activity.getFragmentManager().findFragmentByTag("Gst dialog");
        return f instanceof GstGdxFragment && ((GstGdxFragment) f).getShown() ? (GstGdxFragment) f : null;
    }

    /** The GL view the player draws in: the child of the layout's _player. */
    public View playerView() {
        ViewGroup player = (ViewGroup) dialog().getView().findViewById(com.calvato.R.id._player);
        return player.getChildAt(0);
    }

    /** A touch at view coordinates: held for holdMs, moving to (x2, y2) on the way. */
    public void touch(float x, float y, float x2, float y2, long holdMs) {
        View view = playerView();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        waitMs(50);
        // Five evenly spaced moves, so a drag from (0,0) to (100,50) passes (20,10), (40,20) and
        // on to (100,50); a device sends many more.
        int steps = (x != x2 || y != y2) ? 5 : 0;
        for (int i = 1; i <= steps; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (x2 - x) * i / steps, y + (y2 - y) * i / steps, 0));
            waitMs(30);
        }
        if (holdMs > 0) waitMs(holdMs);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
        waitMs(50);
    }

    /** The back key, delivered to the dialog's window as the device delivers it. */
    public void back() {
        android.app.Dialog window = dialog().getDialog();
        long now = SystemClock.uptimeMillis();
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        idle();
    }

    /** The system dialog's Allow: grants what the app last asked for and returns the result to the asker. */
    public void allow() {
        if (permissionAsked == null) return;
        String[] names = permissionAsked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app()).grantPermissions(names);
        // All zeros means PERMISSION_GRANTED for every name; unlike the system dialog, nothing can
        // be denied here.
        int[] results = new int[names.length];
        Intent result = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(permissionAsked, Activity.RESULT_OK, result);
        idle();
    }

    public List<String> webLoaded() {
        synchronized (ShadowRecordingWebView.loaded) {
            return new ArrayList<String>(ShadowRecordingWebView.loaded);
        }
    }

    public List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** The activities started since the last call, oldest first. */
    public List<Intent> startedActivities() {
        List<Intent> list = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            // Inserting each one at the front reverses the order they are handed out in.
            list.add(0, intent);
        }
        return list;
    }

    /** The player's stage as EyePlayer.PrintStage logs it, one actor a line. */
    public String stage() {
        GstGdxFragment dialog = dialog();
        if (dialog == null || dialog.getPlayer() == null || dialog.getPlayer().playerGroup == null) {
            return "";
        }
        ShadowLog.clear();
        dialog.getPlayer().PrintStage();
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GdxActors")) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    /** The player's screen. */
    public String screen() {
        GstGdxFragment dialog = dialog();
        if (dialog == null || dialog.getPlayer() == null || dialog.getPlayer().getScreen() == null) {
            return "";
        }
        return "screen: " + dialog.getPlayer().getScreen().getClass().getSimpleName() + "\n";
    }

    /** The shown screen's controls that a touch reaches, each with the point on the player's view to touch. */
    public String controls() {
        if (activity == null || dialog() == null || dialog().getPlayer() == null || !(Gdx.input.getInputProcessor() instanceof Stage)) {
            return "";
        }
        Stage stage = (Stage) Gdx.input.getInputProcessor();
        Skin skin = ReflectionHelpers.getField(dialog().getPlayer(), "skin");
        StringBuilder text = new StringBuilder();
        controls(stage, stage.getRoot(), skin, text);
        return text.length() == 0 ? "controls: none\n" : "controls:\n" + text;
    }

    private static final String[] POINT_TYPES = {"VISUAL", "REC", "MOTION", "ALARM", "CACHE"};

    private static void controls(Stage stage, Actor actor, Skin skin, StringBuilder text) {
        if (!actor.isVisible() || actor.getTouchable() == Touchable.disabled) return;
        String control = null;
        if (actor instanceof Button) {
            String name = name(actor, skin);
            Drawable up = ((Button) actor).getStyle().up;
            if (name == null && up != null) name = skin.getAll(Drawable.class).findKey(up, true);
            control = (actor.firstAscendant(ListPtz.class) != null ? "preset " : "button ") + name;
        } else if (actor instanceof Slider) {
            Slider slider = (Slider) actor;
            StringBuilder beside = new StringBuilder();
            for (Actor sibling : slider.getParent().getChildren().toArray(Actor.class)) {
                String name = sibling == slider ? null : name(sibling, skin);
                if (name != null) beside.append(beside.length() == 0 ? "" : " ").append(name);
            }
            Drawable knob = slider.getStyle().knob;
            float knobWidth = knob == null ? 0 : knob.getMinWidth();
            Vector2 min = onView(stage, slider, knobWidth / 2, slider.getHeight() / 2);
            Vector2 max = onView(stage, slider, slider.getWidth() - knobWidth / 2, slider.getHeight() / 2);
            control = String.format("slider [%s] %s of %s..%s, track x %d..%d", beside, slider.getValue(), slider.getMinValue(),
                    slider.getMaxValue(), Math.round(min.x), Math.round(max.x));
        } else if (actor instanceof EyeTimeline) {
            control = timeline(stage, (EyeTimeline) actor);
        }
        if (control == null) {
            if (actor instanceof Group) {
                for (Actor child : ((Group) actor).getChildren().toArray(Actor.class)) controls(stage, child, skin, text);
            }
            return;
        }
        // The timeline's middle holds the cursor's tip, which takes no pan: its point is further right.
        float x = actor instanceof EyeTimeline ? actor.getWidth() * 0.75f : actor.getWidth() / 2;
        Vector2 center = actor.localToStageCoordinates(new Vector2(x, actor.getHeight() / 2));
        Actor hit = stage.hit(center.x, center.y, true);
        Vector2 at = stage.stageToScreenCoordinates(center);
        if (hit != null && actor.isAscendantOf(hit) && at.x >= 0 && at.y >= 0 && at.x < Gdx.graphics.getWidth() && at.y < Gdx.graphics.getHeight()) {
            text.append("  ").append(control).append(" at ").append(Math.round(at.x)).append(' ').append(Math.round(at.y)).append('\n');
        }
    }

    /** The timeline's cursor time and the recordings it shows, each with its x range on the view. */
    private static String timeline(Stage stage, EyeTimeline timeline) {
        double begin = timeline.getBegin();
        double timespan = ReflectionHelpers.getField(timeline, "timespan");
        double cursor = ReflectionHelpers.getField(timeline, "cursor");
        List<EyeTimeline.EyeTimelinePointList> lists = ReflectionHelpers.getField(timeline, "points");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        List<String> recordings = new ArrayList<String>();
        for (EyeTimeline.EyeTimelinePointList list : lists) {
            for (int i = 0; i + 1 < list.points.size(); i++) {
                EyeTimeline.EyeTimelinePoint point = list.points.get(i);
                double from = Math.max(point.timestamp, begin);
                double to = Math.min(list.points.get(i + 1).timestamp, begin + timespan);
                // A span runs from a point to the next one, clipped to the shown window, so the
                // last point starts none; type 0 points start no listed span.
                if (point.type == 0 || from >= to) continue;
                float y = timeline.getHeight() / 2;
                Vector2 x1 = onView(stage, timeline, (float) ((from - begin) / timespan * timeline.getWidth()), y);
                Vector2 x2 = onView(stage, timeline, (float) ((to - begin) / timespan * timeline.getWidth()), y);
                // Timestamps are seconds; casting before multiplying drops the fraction, so 1.5 s
                // becomes 1000 ms.
                recordings.add(POINT_TYPES[point.type] + " " + time.format(new Date((long) from * 1000)) + "-"
                        + time.format(new Date((long) to * 1000)) + " x " + Math.round(x1.x) + ".." + Math.round(x2.x));
            }
        }
        return "timeline cursor " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((long) cursor * 1000))
                + ", recordings: " + (recordings.isEmpty() ? "none" : String.join(", ", recordings));
    }

    /** Where a point of the actor is on the player's view. */
    public static Vector2 onView(Stage stage, Actor actor, float x, float y) {
        return stage.stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(x, y)));
    }

    /** The first skin drawable's name or label text in the actor or under it. */
    private static String name(Actor actor, Skin skin) {
        if (actor instanceof Image && ((Image) actor).getDrawable() != null) {
            String name = skin.getAll(Drawable.class).findKey(((Image) actor).getDrawable(), true);
            if (name != null) return name;
        }
        if (actor instanceof Label && ((Label) actor).getText().length > 0) return ((Label) actor).getText().toString();
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren().toArray(Actor.class)) {
                String name = name(child, skin);
                if (name != null) return name;
            }
        }
        return null;
    }

    /** What the app did since the last report. */
    public String report() {
        StringBuilder out = new StringBuilder();
        List<String> web = webLoaded();
        for (; webSeen < web.size(); webSeen++) {
            out.append("web: ").append(web.get(webSeen)).append('\n');
        }
        for (Notification notification : notifications()) {
            // Seen by identity, not equals, so a notification posted again as a new object is
            // reported again.
            if (notificationsSeen.add(notification)) {
                Bundle extras = notification.extras;
                out.append("notification: ").append(extras.getCharSequence(Notification.EXTRA_TITLE))
                        .append(" | ").append(extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
        }
        List<Toast> toasts = shadowOf(app()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.append("toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text")).append('\n');
        }
        for (Intent intent : started) {
            out.append("service: ").append(intent.getComponent().getShortClassName()).append(' ')
                    .append(intent.getExtras() == null ? "" : intent.getExtras().toString()).append('\n');
        }
        started.clear();
        for (Intent intent : startedActivities()) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                permissionAsked = intent;
                out.append("permission asked: ").append(String.join(", ",
                        intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))).append('\n');
            } else {
                out.append("activity: ").append(intent.getAction()).append(' ').append(intent.getDataString()).append('\n');
            }
        }
        boolean shown = activity != null && dialog() != null;
        if (shown != dialogSeen) {
            out.append(shown ? "dialog: shown\n" : "dialog: gone\n");
            dialogSeen = shown;
        }
        String stage = stage() + screen();
        if (!stage.equals(stageSeen)) {
            out.append(stage);
            stageSeen = stage;
        }
        String controls = controls();
        if (!controls.equals(controlsSeen)) {
            out.append(controls);
            controlsSeen = controls;
        }
        return out.toString();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
