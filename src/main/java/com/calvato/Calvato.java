/*
 * Cordova host activity that starts the web app. On creation it locks the orientation by screen
 * size and builds a query string from the device type, locale, app version, SDK level and an
 * optional start action read from the launching intent. It then loads the start URL with that
 * query, creates the notification channel on API 26 and later, and starts EventService. isTablet
 * drives both the orientation and the deviceType parameter. Intents that arrive later are passed
 * to the VideoLive singleton after a one-second delay.
 */
package com.calvato;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.VideoLive;

public class Calvato extends CordovaActivity {
    /**
     * Keeps only the size bits of screenLayout, so small and normal layouts return false.
     */
    public static boolean isTablet(Context context) {
        // Both large and xlarge screens count as a tablet.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    @Override
    public void onNewIntent(Intent intent) {
        System.out.println(String.format("Calvato onNewIntent: %s", intent.getAction()));
        // VideoLive gets the intent after one second, giving it time to exist; if it is still null
        // the intent is only logged. Each call creates its own executor, shut down once it has run.
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
        ses.schedule(new Runnable() {
            @Override
            public void run() {
                if(VideoLive.getInstance() != null){
                    VideoLive.getInstance().handleNewIntent(intent);
                } else {
                    System.out.println(String.format("Calvato onNewIntent VIDEOLIVE IS NULL"));
                }

            }
        }, 1, TimeUnit.SECONDS);
        ses.shutdown();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EventService.SaveLog(this, "ui");

        // The orientation is requested before super.onCreate and before the page loads, so the web
        // app first lays out in its final orientation.
        if (isTablet(this) == true) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        // init() builds the Cordova web view, so it has to run before LoadUrl asks it to load a
        // page.
        super.init();
        LoadUrl(getStartParams(), 5000);

        createAYNotificationChannel();

        // This starts the EventService which checks for events in the background
        startEventService();
    }

    /**
     * Appends "?ay=1" and then the already "&"-prefixed start parameters to the configured start
     * URL. For example, a start URL of index.html becomes
     * index.html?ay=1&deviceType=Phone&locale=en&version=<versionName>&AndroidSDK=<level>.
     */
    private void LoadUrl(String startParams, int time) {
        super.loadUrl(Config.getStartUrl() + String.format("?ay=1%s", startParams));
    }

    /**
     * URL-encodes as UTF-8 only when the string is non-empty; "door open" becomes "door+open". If
     * the encoding is rejected, the input comes back unchanged. The argument must not be null,
     * because length() is called on it first.
     */
    public static String enc(String str) {
        if (str.length() > 0) {
            try {
                str = URLEncoder.encode(str, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return str;
    }

    /**
     * Every fragment starts with "&" so the whole result can follow "?ay=1". They are concatenated
     * in a fixed order: deviceType, locale, version, AndroidSDK, then the optional AY_START block
     * built from the intent action.
     */
    public String getStartParams() {
        Intent intent = getIntent();
        String strTheIntentWithWhichTheAppStarted = "";

        System.out.println(String.format("VideoLive initialize: %s", intent.getAction()));
        String deviceType = (isTablet(this) == true) ? "Tablet" : "Phone";

        String deviceTypeStr = "&deviceType=" + deviceType;
        String lang = "&locale=" + Locale.getDefault().getLanguage();

        String versionStr = "&version=";
        // If the package lookup fails, versionStr stays "&version=" with an empty value instead of
        // being dropped.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionStr += pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String androidSDK = "&AndroidSDK=";

        try {
            androidSDK += Build.VERSION.SDK_INT;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The intent action tells which page to open at start
        if (intent != null && intent.getAction() != null) {
            String notificationStartIntent = intent.getAction();
            System.out.println(String.format("VideoLive notificationStartIntent=%s", notificationStartIntent));

            if (notificationStartIntent.equals("AY_OPEN_SETTINGS_ACTION")) {
                // -1 is the default when the "id" extra is absent, so a missing id is logged and
                // produces no start parameters. A real id of -1 cannot be told apart from a
                // missing one.
                int id = intent.getIntExtra("id", -1);

                if (id != -1) {
                    strTheIntentWithWhichTheAppStarted = String.format("&AY_START=AY_OPEN_SETTINGS_ACTION&AY_START_DATA_id=%s", Integer.toString(id));
                } else {
                    System.out.println(String.format("VideoLive initialize AY_OPEN_SETTINGS_ACTION ERROR: no id provided"));
                }
            } else if (notificationStartIntent.equals("AY_OPEN_RESOURCES_ACTION")) {
                int id = intent.getIntExtra("id", -1);

                if (id != -1) {
                    strTheIntentWithWhichTheAppStarted = String.format("&AY_START=AY_OPEN_RESOURCES_ACTION&AY_START_DATA_id=%s", Integer.toString(id));
                } else {
                    System.out.println(String.format("VideoLive AY_OPEN_RESOURCES_ACTION ERROR: no id provided"));
                }
            } else if (notificationStartIntent.equals("AY_OPEN_AND_START_SEARCH_ACTION")) {
                int id = intent.getIntExtra("id", -1);
                String event = intent.getStringExtra("event");

                if (id != -1 && event != null) {
                    // Only the free-text event goes through enc; the int id needs no encoding. For
                    // example, id 7 with event "motion" yields
                    // "&AY_START=AY_OPEN_AND_START_SEARCH_ACTION&AY_START_DATA_id=7&AY_START_DATA_event=motion".
                    strTheIntentWithWhichTheAppStarted = String.format("&AY_START=AY_OPEN_AND_START_SEARCH_ACTION&AY_START_DATA_id=%s&AY_START_DATA_event=%s", Integer.toString(id), enc(event));
                } else {
                    System.out.println(String.format("VideoLive AY_OPEN_AND_START_SEARCH_ACTION ERROR: no id or event provided"));
                }
            }
        }

        return deviceTypeStr + lang + versionStr + androidSDK + strTheIntentWithWhichTheAppStarted;
    }

    /**
     * On API 26 and later the service is started as a foreground service. The platform then
     * requires EventService to call startForeground soon after it starts, or the system stops it.
     */
    private void startEventService() {
        Intent intent = new Intent(this, EventService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("Calvato", "Starting EventService in foreground...");
            startForegroundService(intent);
        } else {
            Log.d("Calvato", "Starting EventService in background...");
            startService(intent);
        }
    }

    /**
     * Creates the "CALVATO_NOTIFICATIONS" channel with default importance, lights, public
     * lock-screen visibility, vibration, and the default notification sound played with alarm
     * usage. Android keeps the sound, vibration and light settings of a channel once it exists.
     * Editing them here therefore does not change devices that already have the channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createAYNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.e("Calvato", "Could not create NotificationChannel, notificationManager was null!");
                return;
            }
            // Clears every notification this app has posted each time the activity is created,
            // before the channel is set up.
            notificationManager.cancelAll();

            String name = "Calvato notifications";
            String description = "Events Notifications Service";
            int returnImportance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelId = "CALVATO_NOTIFICATIONS";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, returnImportance);

            notificationChannel.enableLights(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            notificationChannel.setSound(soundUri, audioAttributes);
            notificationChannel.enableVibration(true);

            notificationChannel.setDescription(description);

            try {
                notificationManager.createNotificationChannel(notificationChannel);
                Log.i("Calvato", "notificationManager.createNotificationChannel SUCCESS");
            }
            catch (Exception e) {
                Log.i("Calvato", "notificationManager.createNotificationChannel Exception");
                e.printStackTrace();
            }

            // Logs the settings the channel object reports, for checking on a device.
            Log.i("Calvato", String.format("createNotificationChannel %s (sound: %s, vibrate: %s, lights: %s)", channelId, notificationChannel.getSound(), notificationChannel.shouldVibrate(), notificationChannel.shouldShowLights()));
        } else {
            Log.i("Calvato", "No NotificationChannel will be created for old Android version");
        }
    }
}
