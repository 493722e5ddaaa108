/*
 * Bridges a Cordova web page to native Android features and back. Calls from JavaScript arrive in
 * execute, which does one of four things: forwards settings and event data to EventService, opens
 * mail, social or web links through intents, shows or refreshes a video player dialog, or starts a
 * network watcher. Native events flow the other way: handleNewIntent and the watcher turn intents
 * and connectivity changes into JavaScript calls through execScript, which always posts its work
 * to the UI thread. All instances share one static player dialog, and getInstance returns the most
 * recently constructed instance.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.calvato.EventService;
import com.calvato.GstGdxFragment;
import com.core.calvato.EyeBackend;
import com.core.calvato.EyeBackendParams;
import com.core.calvato.cordova.plugin.ConfigParser;

import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VideoLive extends CordovaPlugin {

    /**
     * Set by each constructor call, so it holds the latest instance, or null before any is built.
     */
    private static VideoLive instance = null;
    public static VideoLive getInstance() { return instance; }

    /**
     * Static, so every plugin instance drives the same player dialog; the first constructor
     * creates it and later instances reuse it.
     */
    private static GstGdxFragment dialog;
    /**
     * Actions in this set skip the other branches of execute and go straight to EventService with
     * their raw arguments.
     */
    private HashSet<String> _eventServiceActions = new HashSet<String>();

	public VideoLive() {

        instance = this;

        System.out.println(String.format("PluginManager:VideoLive:constructor"));

        // Prints the full call stack to standard output, showing which code path created the
        // plugin.
        StackTraceElement[] st = Thread.currentThread().getStackTrace();

        for(StackTraceElement ste : st) {

            System.out.println("PluginManager:"+ste+"");

        }

        LOG.i("VideoLive","init constructor");

        _eventServiceActions.add("notificationsMain");
        _eventServiceActions.add("notificationsVibrate");
        _eventServiceActions.add("notificationsRingtone");
        _eventServiceActions.add("notificationsWiFi");
        _eventServiceActions.add("notificationType");
        _eventServiceActions.add("notificationsAlarm");
        _eventServiceActions.add("addEventsCalvato");
        _eventServiceActions.add("updateEventsCalvato");
        _eventServiceActions.add("removeEventsCalvato");
        _eventServiceActions.add("appLoaded");

        // Guarded so that building a second plugin keeps the existing dialog and whatever player
        // state it holds.
        if (dialog == null) {
            dialog = new GstGdxFragment();
        }

	}

    /**
     * Maps three intent actions to page calls, each needing an int extra "id"; when the id is
     * missing it stays -1 and only a message is printed. The intent must carry an action, since
     * equals is called on it directly. Other actions only get the base class call.
     */
    public void handleNewIntent(Intent intent) {

        System.out.println(String.format("VideoLive onNewIntent: %s",intent.getAction()));

        super.onNewIntent(intent);

        String actionName = intent.getAction();
        int id = -1;

        if (actionName.equals("AY_OPEN_SETTINGS_ACTION")){

            id = intent.getIntExtra("id", -1);

            if(id != -1) {

                execScript(String.format("Calvato.Proxy.openSettings(%d)", id));
            }
            else
            {
                System.out.println(String.format("VideoLive AY_OPEN_SETTINGS_ACTION ERROR: no id provided"));
            }

        }
        else if (actionName.equals("AY_OPEN_RESOURCES_ACTION")){

            id = intent.getIntExtra("id", -1);

            if(id != -1) {

                execScript(String.format("Calvato.Proxy.openResources(%d)", id));

            }
            else {

                System.out.println(String.format("VideoLive AY_OPEN_RESOURCES_ACTION ERROR: no id provided"));
            }
        }
        else if(actionName.equals("AY_OPEN_AND_START_SEARCH_ACTION")){

           // Both the "event" string and the id are required here. The event text becomes a
           // JavaScript literal before it is placed in the call, so id 3 with event abc gives
           // openEvents(3, "abc").
           String searchText = null;

           searchText = intent.getStringExtra("event");

           id = intent.getIntExtra("id", -1);

           if(id == -1 || searchText == null) {

               System.out.println(String.format("VideoLive AY_OPEN_AND_START_SEARCH_ACTION ERROR: no id or event provided"));

           }
           else
           {

               String eventLiteral;

               try {
                   eventLiteral = toJsLiteral(searchText);
               } catch (JSONException e) {
                   System.out.println(String.format("VideoLive AY_OPEN_AND_START_SEARCH_ACTION ERROR: invalid event provided"));
                   // Invalid event text drops the whole intent without running any script.
                   return;
               }

               System.out.println(String.format("Calvato.Proxy.openEvents(%d, %s)", id, eventLiteral));

               execScript(String.format("Calvato.Proxy.openEvents(%d, %s)", id, eventLiteral));
           }
        }
    }

    private static String toJsLiteral(String json) throws JSONException {
        Object value = new JSONTokener(json).nextValue();
        String literal = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
        return literal.replace("%", "\\u0025");
    }

    /**
     * Posts to the UI thread and returns at once, so the script runs later, after the caller has
     * moved on. The script text is appended to javascript: unchanged.
     */
    public void execScript(final String script) {

        cordova.getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {

                    System.out.println(String.format("VideoLive:execScript1 timeout begin %s",script));

                    ((CordovaActivity) cordova.getActivity()).loadUrl("javascript:" + script );

                    System.out.println(String.format("VideoLive:execScript1 end"));
            }
        });
    }

    /**
     * Builds a single call and posts it the same way; for example, function closePlayer with empty
     * params becomes javascript:closePlayer();.
     */
    public void execScript(final String function, final String params) {

        cordova.getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {

                System.out.println(String.format("VideoLive:execScript2 timeout begin %s %s",function,params));

                ((CordovaActivity) cordova.getActivity()).loadUrl("javascript:" + function + "(" + params + ");");

                System.out.println(String.format("VideoLive:execScript2 end"));
            }
        });
    }

    /**
     * Prefixes the extra key with the app package name, so key appLoaded in package com.example
     * becomes com.example.appLoaded. From Android O on, a service started from the background must
     * be started as a foreground service, hence the version check.
     */
    private void _sendDataToEventService(String key, String value){

        Intent intentService = new Intent(cordova.getActivity(), EventService.class);

        intentService.putExtra(cordova.getActivity().getApplicationContext().getPackageName() + "." + key, value);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            cordova.getActivity().startForegroundService(intentService);

        } else {

            cordova.getActivity().startService(intentService);
        }
    }

	/**
	 * Reports success to the JavaScript callback before handling any action, so the caller never
	 * sees a failure from the branches below. While the player dialog is showing, every action
	 * other than playGroupe is dropped. Every path returns true.
	 */
	@Override
	public boolean execute(String action, String args, CallbackContext callbackContext) {


        callbackContext.success();

        if(dialog.getShown() && action.equals("playGroupe") == false){

            Log.i("execute",String.format("GstGdxFragment already added, returning shown=%b",dialog.getShown()));

            return true;
        }

        Log.i("VideoLive",String.format("VideoLive.execute action %s: %s",action,args.replace("\"","")));

        // Double quotes were stripped from args so they cannot close the quoted string passed to
        // writeGstDebugLog.
        execScript(String.format("writeGstDebugLog(\"%s\")",String.format("[VideoLive] execute action %s: %s",action,args.replace("\"",""))));

        if(_eventServiceActions.contains(action)){

            _sendDataToEventService(action, args);
        }
        else if (action.equals("openLinkMail")) {

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", args.replace("\"",""), null));
            cordova.getActivity().startActivity(emailIntent);
        }
        else if (action.equals("openLinkFacebook")) {

            try {

                JSONObject data = new JSONObject(args);

                String fb_id = data.getString("id");
                String fb_name = data.getString("name");

                try {

                    Log.i("VideoLive",String.format("VideoLive.execute action: %s (fb://page/%s)",action,fb_id));

                    Intent facebookAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("fb://page/%s", fb_id)));

                    cordova.getActivity().startActivity(facebookAppIntent);

                } catch (Exception e) {

                    Log.i("VideoLive",String.format("VideoLive.execute action: %s (https://www.facebook.com/%s)",action,fb_name));

                    Intent facebookAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.facebook.com/%s", fb_name)));

                    cordova.getActivity().startActivity(facebookAppIntent);
                }
            }
            catch (JSONException e) {

                Log.i("VideoLive",String.format("VideoLive.execute action: %s - JSONException",action));

                e.printStackTrace();
            }
        }
        else if (action.equals("openLinkTwitter")) {

            // Same shape and fallback as the Facebook branch: user_id for the app URI, name for
            // the web URL.
            try {

                JSONObject data = new JSONObject(args);

                String tw_id = data.getString("id");
                String tw_name = data.getString("name");

                try {

                    Log.i("VideoLive",String.format("VideoLive.execute action: %s (twitter://user?user_id=%s)",action,tw_id));

                    Intent twitterAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("twitter://user?user_id=%s", tw_id)));

                    cordova.getActivity().startActivity(twitterAppIntent);

                } catch (Exception e) {

                    Log.i("VideoLive",String.format("VideoLive.execute action: %s (https://twitter.com/#!/%s)",action,tw_name));

                    Intent twitterAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://twitter.com/#!/%s", tw_name)));

                    cordova.getActivity().startActivity(twitterAppIntent);
                }

            } catch (JSONException e) {

                Log.i("VideoLive",String.format("VideoLive.execute action: %s - JSONException",action));

                e.printStackTrace();
            }
        }
        else if (action.equals("openLinkYoutube")) {

            // Reads only name and opens the web URL directly, with no app-specific attempt.
            try {

                JSONObject data = new JSONObject(args);

                String yt_name = data.getString("name");

                Log.i("VideoLive",String.format("VideoLive.execute action: %s (https://www.youtube.com/%s)",action,yt_name));

                Intent youtubeAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.youtube.com/%s", yt_name)));
                cordova.getActivity().startActivity(youtubeAppIntent);

            } catch (JSONException e) {

                Log.i("VideoLive",String.format("VideoLive.execute action: %s - JSONException",action));

                e.printStackTrace();
            }
        }
        else if (action.equals("openLinkSite")) {

            // As in the mail branch, the JSON string quotes are removed to leave the raw URL.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(args.replace("\"","")));

            cordova.getActivity().startActivity(browserIntent);
        }
        else if (action.compareTo("playGroupe")==0){


            // A null result from the parser does nothing in either branch. When the dialog is
            // already shown, it is reused at once: the page closes its old view, then the new
            // params and layout are applied and the player is told to pick them up. Any exception
            // thrown here, including from these player calls, closes the player view in the page.
            try {
                // parse json to Java object...
                final EyeBackendParams params = ConfigParser.ParseConfig(args);

                // start delayed dialog...
                if (params != null && !dialog.getShown()) {
                    // The first show waits 2500 ms on a private single-thread scheduler, then hops
                    // to the UI thread because fragment operations must run there.
                    ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();

                    ses.schedule(new Runnable() {
                        @Override
                        public void run() {
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Log.i("execute", "Timeout step 1");

                                    dialog.getPlayerController().setParams(params);

                                    // show dialog...
                                    dialog.show(cordova.getActivity().getFragmentManager(), "Gst dialog");

                                    Log.i("execute", "Timeout step 2");

                                }

                            });
                        }

                    }, 2500, TimeUnit.MILLISECONDS);
                    // Under the default policy, shutting down right after scheduling still lets
                    // the pending delayed task run, after which the thread ends.
                    ses.shutdown();
                } else if (params != null) {
                    // close previous player view ...
                    execScript("closePlayer", "");

                    // set new params to the player...
                    dialog.getPlayerController().setParams(params);
                    // set layout of the player...
                    EyeBackend.SetLayout(dialog.getPlayerController().getParams().getLayout());
                    // let the player apply the new params...
                    dialog.getPlayer().afterSetParams();

                    Log.i("group_double_click", "Double click on group camera!");

                }

            } catch (Exception e) {
                e.printStackTrace();

                execScript("closePlayer", "");
            }

        }
        else if (action.compareTo("internet")==0){

            // Each internet action starts another polling thread, which loops forever and resumes
            // polling after an interruption.
            Thread thread = new Thread(){
                // Starts true, so if the network is offline at start, the first check fires
                // onappoffline; if it is online, nothing fires until a change.
                boolean networkAvailable = true;

                @Override
                public void run() {
                    // keeps polling even after an interruption
                    while (true) {
                        try {
                            while (true) {
                                boolean newState = isNetworkAvailable();
                                // Reports only changes: true to false calls onappoffline, and
                                // false to true calls onapponline.
                                if (newState != networkAvailable) {
                                    if (networkAvailable) {
                                        System.out.println("INTERNET false");
                                        execScript("onappoffline", "");
                                    } else {
                                        System.out.println("INTERNET true");
                                        execScript("onapponline", "");
                                    }
                                    networkAvailable = newState;
                                }
                                // Polls once per second.
                                sleep(1000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            };
            thread.start();

        }
        return true;
    }

    /**
     * Returns false when there is no active network, since getActiveNetworkInfo gives null then;
     * otherwise returns whether that network is connected.
     */
    private boolean isNetworkAvailable() {

        ConnectivityManager cm = (ConnectivityManager)
                cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
