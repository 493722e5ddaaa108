/*
 * Host part (no app logic): what Android and the WebView do around the app on a device, done with
 * Robolectric. It builds Calvato as the launcher or a notification would, hands the page's calls to
 * Cordova's PluginManager as cordova.exec does, runs each started EventService intent on the one
 * running EventService (Robolectric records startService but runs no service), sends the boot and
 * connectivity broadcasts, touches and keys on the player view, and lets real time and the main
 * looper (where the GL frame loop runs) advance together. report() tells what the app did since the
 * last report.
 */
package stubs.host;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calvato.Calvato;
import com.calvato.EventService;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.calvato.GstGdxFragment;
import com.core.calvato.freeze.ListPtz;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
    private int notificationsSeen = 0;
    private boolean dialogSeen = false;
    private String stageSeen = "";

    /** Launches Calvato from the launcher's intent, or from the given (notification's) intent. */
    public AppHost start(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        if (intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        intent.setComponent(new ComponentName(context, Calvato.class));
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

    /** The player's screen, and the PTZ list with its entries when one is open. */
    public String screen() {
        GstGdxFragment dialog = dialog();
        if (dialog == null || dialog.getPlayer() == null || dialog.getPlayer().getScreen() == null) {
            return "";
        }
        StringBuilder text = new StringBuilder("screen: ").append(dialog.getPlayer().getScreen().getClass().getSimpleName()).append('\n');
        Stage stage = ReflectionHelpers.getField(dialog.getPlayer(), "stage");
        for (Actor actor : stage.getActors()) {
            if (actor instanceof ListPtz) {
                text.append("ptz:");
                labels(actor, text);
                text.append('\n');
            }
        }
        return text.toString();
    }

    private static void labels(Actor actor, StringBuilder text) {
        if (actor instanceof Label) text.append(' ').append(((Label) actor).getText());
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) labels(child, text);
        }
    }

    /** What the app did since the last report. */
    public String report() {
        StringBuilder out = new StringBuilder();
        List<String> web = webLoaded();
        for (; webSeen < web.size(); webSeen++) {
            out.append("web: ").append(web.get(webSeen)).append('\n');
        }
        List<Notification> all = notifications();
        for (; notificationsSeen < all.size(); notificationsSeen++) {
            Bundle extras = all.get(notificationsSeen).extras;
            out.append("notification: ").append(extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        for (Intent intent : started) {
            out.append("service: ").append(intent.getComponent().getShortClassName()).append(' ')
                    .append(intent.getExtras() == null ? "" : intent.getExtras().toString()).append('\n');
        }
        started.clear();
        for (Intent intent : startedActivities()) {
            out.append("activity: ").append(intent.getAction()).append(' ').append(intent.getDataString()).append('\n');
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
        return out.toString();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
