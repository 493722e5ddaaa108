/*
 * Runs as an Android service that keeps a native event backend listening to the recorders stored
 * in the settings and turns the events it reports into system notifications. Setting changes
 * arrive as start intents carrying a single extra whose key suffix names the action;
 * onStartCommand dispatches it to a handler that saves the change in the shared settings object
 * and then adds, removes or restarts backend listeners. A connectivity receiver tracks whether the
 * device is connected and on Wi-Fi and calls back into the service, which combines those flags
 * with the settings to decide whether listeners should exist. The backend reports through
 * ShowNotification, NotificationsUnsupported and SaveTimestamp; the last two send a start intent
 * back to the service, so their settings changes go through the same dispatch. onStartCommand
 * assigns settings, so it must run before any handler or callback that reads it.
 */
package com.calvato;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.badlogic.gdx.utils.JsonValue;
import com.core.calvato.EventBackend;
import com.core.calvato.EventBackendListener;
import com.core.calvato.json.JSONArray;
import com.core.calvato.json.JSONException;
import com.core.calvato.json.JSONObject;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.freedesktop.gstreamer.GStreamer;

public class EventService extends Service implements EventBackendListener {
	public static final String AY_NOTIFICATIONS_SERVICE = "CALVATO_SERVICE";
	/**
	 * Channel id used for the ongoing foreground notification and for event notifications on API
	 * 26+; changeNotificationSettings also looks it up to open that channel's system settings
	 * page.
	 */
	public static final String AY_NOTIFICATIONS_CHANNEL = "CALVATO_NOTIFICATIONS";
	/**
	 * Intent actions given to the activity when a notification is opened: this one when the event
	 * carries full camera data, 43 as the default, 44 for the unsupported-recorder notice.
	 */
	public static final String AY_OPEN_AND_START_SEARCH_ACTION = "AY_OPEN_AND_START_SEARCH_ACTION";
	public static final String AY_OPEN_RESOURCES_ACTION = "AY_OPEN_RESOURCES_ACTION";
	public static final String AY_OPEN_SETTINGS_ACTION = "AY_OPEN_SETTINGS_ACTION";
	/**
	 * Non-null once the backend thread has been created; _startBackendThread uses it as its only
	 * guard against starting the native loop twice, and nothing resets it.
	 */
	private Thread eventsThread = null;
	private String NOTIFICATIONS_MODE = "vibrate";
	/**
	 * Created in _startBackendThread, before the backend thread starts; ShowNotification relies on
	 * it being set.
	 */
	private EventParser eventParser = null;
	/**
	 * Set by _listen when at least one listenDvr call succeeds, and by the add and update
	 * handlers; cleared by _stop_listen. Handlers read it to avoid starting or stopping twice.
	 */
	private boolean listening = false; //Listening for notifications?
	/**
	 * Static counter for event notifications that have no fixed id; each use increments it, so
	 * such notifications stack instead of replacing each other.
	 */
	private static int notificationId = 1;
	private static final int serviceNotificationId = 2;

	/**
	 * Created and registered in onStartCommand and unregistered in onDestroy; while it is null,
	 * shouldListen returns false.
	 */
	private ConnectivityListener mReceiver = null; //WiFi - Connectivity listener
	/**
	 * Reassigned on every onStartCommand from EventServiceSettings.Instance; the handlers and
	 * backend callbacks dereference it without a null check.
	 */
	private EventServiceSettings settings = null; //Persisted settings object
	/**
	 * SharedPreferences file passed to the settings object; it also holds the
	 * eventServiceInitialized flag used by appLoaded.
	 */
	private static final String EVENTS_PREFS_NAME = "EventsPrefs";

	/**
	 * Derives the connected and Wi-Fi flags from the active network and reports only transitions
	 * back to the service.
	 */
	private class ConnectivityListener extends BroadcastReceiver {
		/**
		 * Both flags start false, so the first update that finds a connection reports it as
		 * onNetworkOn.
		 */
		public boolean onWiFi = false;
		public boolean connected = false;
		private EventService eventService = null;

		public ConnectivityListener(EventService eventService) {
			this.eventService = eventService;
			onWiFi = false;
			connected = false;
			Log.i("EventService", String.format("com.calvato:EventService: ConnectivityListener(mReceiver) constructor: onWiFi: %s, connected: %s", onWiFi, connected));
		}

		/**
		 * A change in connection takes precedence over a change in Wi-Fi: going from disconnected
		 * to connected over Wi-Fi calls only onNetworkOn, never onWiFiOn. Wi-Fi callbacks fire
		 * only when the device stays connected and the network type changes.
		 */
		private void updateState() {
			// getSystemService resolves on the enclosing service, because this is an inner class.
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			boolean old_connected = connected;
			boolean old_onWiFi = onWiFi;

			connected = (activeNetInfo != null && activeNetInfo.isConnected());

			// Reset first, so that being disconnected always means not on Wi-Fi.
			onWiFi = false;
			if (connected)
				onWiFi = (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI);

			Log.i("EventService", String.format("com.calvato:EventService: ConnectivityListener(mReceiver): connected=%b, onWiFi=%b, ", connected, onWiFi));

			if (old_connected != connected) {
				if (connected) eventService.onNetworkOn();
				else eventService.onNetworkOff();
			} else if (old_onWiFi != onWiFi) {
				if (onWiFi) eventService.onWiFiOn();
				else eventService.onWiFiOff();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered only for this action; the check also skips a null intent.
			if (intent != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
				updateState();
		}
	}

	/**
	 * Android creates services through a public no-argument constructor.
	 */
	public EventService() {}
	static {
		// Runs once, when the class is loaded and before any instance exists; nativeClassInit is
		// native, so it must come after the libraries are loaded.
		System.loadLibrary("gstreamer_android");
		System.loadLibrary("calvato-android");
		EventBackend.nativeClassInit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service: returning null means no client can bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		/*
			>> Starting with Android 8.0 (API level 26),
			   the system places restrictions on running background services when the app is not in the foreground.
			   Apps can use foreground services for work that must run even if the app is not in the foreground
		 */

		//On Oreo and above (API Level 26 or above) run as a foreground service with an ongoing notification
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On API 26+ the service is started with startForegroundService, so it must call
			// startForeground with an ongoing notification shortly after starting.
			Notification.Builder builder = new Notification.Builder(getApplicationContext(), AY_NOTIFICATIONS_CHANNEL);

			// Resources are looked up by name at runtime, so getIdentifier yields 0 when the name
			// is missing.
			final String contentTitle = getString(getResources().getIdentifier("app_name", "string", getPackageName()));
			Notification notification = builder
					.setContentTitle(contentTitle)
					.setSmallIcon(getResources().getIdentifier(getPackageName() + ":drawable/ic_notification", null, null))
					.setOngoing(true)
					.build();
			try {
				// A failure is only logged, and onCreate carries on without foreground status.
				startForeground(serviceNotificationId, notification);
			} catch (Exception e) {
				Log.i("EventService", String.format("com.calvato:EventService: startForeground error"));
				e.printStackTrace();
			}
		}
		Log.i("EventService", String.format("com.calvato:EventService: create"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("EventService", String.format("com.calvato:EventService: destroy"));
		// Unregister only what was registered, then clear the field so a second destroy does
		// nothing.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Passing true also removes the ongoing notification posted in onCreate.
			stopForeground(true); //Remove notification
		}
	}

	/**
	 * Returns false when this call started the backend and true when it was already running;
	 * onStartCommand uses false to register the connectivity receiver. Order matters: the listener
	 * is set and GStreamer initialised before the native loop starts.
	 */
	private boolean _startBackendThread() {
		boolean _isRunning = true;
		Log.i("EventService", String.format("com.calvato:EventService: _startBackendThread"));
		if (eventsThread == null) {
			_isRunning = false;
			// Debug logging is started only on the first start of the backend.
			SaveLog(this, "event-service");

			EventBackend.setService(this); //Allows to broadcast notifications

			Log.i("EventService", String.format("com.calvato:EventService: GStreamer.init"));
			try {
				GStreamer.init(this);
			} catch (Exception e) {
				Log.i("EventService", "com.calvato:EventService: Initialize GStreamer Failed!!!");
				e.printStackTrace();
			}

			// If opening a locale file fails, the remaining streams stay null and are passed to
			// EventParser as they are; a failure on en.json leaves both null.
			InputStream enstream = null, itstream = null;
			try {
				enstream = getAssets().open("www/resources/locales/en.json");
				itstream = getAssets().open("www/resources/locales/it.json");
			} catch (IOException e) {
				e.printStackTrace();
			}

			String platformType = (Calvato.isTablet(this) ? "tablet" : "phone");
			eventParser = new EventParser(enstream, itstream, platformType);

			// nativeInit runs on this separate thread, so the blocking listener loop stays off the
			// service's calling thread; run returns only when nativeInit does.
			eventsThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Log.i("EventService", String.format("com.calvato:EventService: start"));
					EventBackend.nativeInit(null, null); //Here http listeners loop ...
				}
			});
			eventsThread.start();
		}

		return _isRunning;
	}

	private void _stop_listen() {
		Log.i("EventService", String.format("com.calvato:EventService: _stop_listen"));
		// Removes every backend listener at once; there is no per-recorder stop here.
		EventBackend.clearAllListeners();
		listening = false;
	}

	/** Returns true if we should be listening
	 */
	private boolean shouldListen() {
		// This branch only logs; the decision is made in the return statement.
		if (mReceiver == null) {
			Log.i("EventService", String.format("com.calvato:EventService: shouldListen - settings.isNotificationsMain(): %s, mReceiver is NULL", settings.isNotificationsMain()));
		} else {
			try {
				Log.i("EventService", String.format("com.calvato:EventService: shouldListen - settings.isNotificationsMain(): %s, mReceiver.connected: %s", settings.isNotificationsMain(), mReceiver.connected));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Listen only if notifications are on, the receiver exists and the device is connected,
		// and either it is on Wi-Fi or Wi-Fi-only is off. For example, with mobile data and
		// Wi-Fi-only on the result is false; turning Wi-Fi-only off makes it true.
		return (settings.isNotificationsMain() && mReceiver != null && mReceiver.connected &&
				(mReceiver.onWiFi || !settings.isNotificationsWiFi()));
	}

	/**
	 * Adds one backend listener and returns true only when addListener was called: that needs
	 * non-empty notification tags and a non-empty username and password. A missing field inside
	 * the try block raises a JSONException, which yields false.
	 */
	private boolean listenDvr(JSONObject dvr) {
		Log.i("EventService", String.format("com.calvato:EventService: listenDvr (%s|%s|%s)", dvr.getString("name"), dvr.getString("address"), dvr.getString("username")));
		boolean success = false;
		// The stored tags string is passed unchanged to the backend as the notification type.
		String notificationType = settings.getNotificationTags();
		if (notificationType.isEmpty() == false) {
			try {
				int id = dvr.getInt("id");

				int lastEventTimestamp = dvr.getInt("last_event_timestamp");
				String name = dvr.getString("name");
				String protocol = "http";
				// A missing "https" key means plain http.
				if (dvr.has("https")) {
					if (dvr.getBoolean("https"))
						protocol = "https";
				}
				String address = String.format("%s://%s", protocol, dvr.getString("address"));
				String username = dvr.getString("username");
				String password = dvr.getString("password");
				if (username.length() > 0 && password.length() > 0) {
					EventBackend.addListener(id, lastEventTimestamp, name, address, username, password, notificationType);
					success = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/** To be called when an event which may switch on/off should happen
	 */
	private void _listen() {
		Log.i("EventService", String.format("com.calvato:EventService: _listen"));
		// Reset first, so listening ends true only if this pass added at least one listener.
		listening = false;
		if (shouldListen()) {
			JSONArray dvrs = settings.getNotificationsDvrs();
			for (int i=0; i<dvrs.length(); i++) {
				try {
					// Entries that are not JSON objects are skipped without logging.
					JSONObject dvr = dvrs.getJSONObject(i);
					if (listenDvr(dvr))
						listening = true;
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * Acts only when Wi-Fi-only is on; otherwise connectivity changes are handled through the
	 * network callbacks.
	 */
	public void onWiFiOn() {
		Log.i("EventService", String.format("com.calvato:EventService: onWiFiOn"));
		if (settings.isNotificationsMain() && !listening && settings.isNotificationsWiFi()) {
			_listen();
		}
	}

	/**
	 * Wi-Fi loss matters only when Wi-Fi-only is on; a connection that remains on mobile data is
	 * otherwise still fine for listening.
	 */
	public void onWiFiOff() {
		Log.i("EventService", String.format("com.calvato:EventService: onWiFiOff"));
		if (settings.isNotificationsMain() && listening && settings.isNotificationsWiFi()) {
			_stop_listen();
		}
	}

	/**
	 * Starts through _listen, which rechecks shouldListen, including the Wi-Fi-only rule.
	 */
	public void onNetworkOn() {
		Log.i("EventService", String.format("com.calvato:EventService: onNetworkOn"));
		if (settings.isNotificationsMain() && !listening) {
			_listen();
		}
	}

	public void onNetworkOff() {
		Log.i("EventService", String.format("com.calvato:EventService: onNetworkOff"));
		if (settings.isNotificationsMain() && listening) {
			_stop_listen();
		}
	}

	/**
	 * A value equal to the stored one is ignored; otherwise the value is saved first and listening
	 * changes only on a real on-to-off or off-to-on transition.
	 */
	private void on_notificationsMain(boolean new_value) {
		Log.i("EventService", String.format("com.calvato:EventService: on_notificationsMain value: %s", new_value));
		if (settings.isNotificationsMain() != new_value) {
			boolean old_value = settings.isNotificationsMain();
			settings.setNotificationsMain(new_value); //save new value
			if (old_value && listening && !new_value) {
				_stop_listen();
			} else if (!old_value && !listening && new_value) {
				_listen();
			}
		}
	}

	/**
	 * Saves the flag, then opens the system notification settings page.
	 */
	private void on_notificationsRingtone(boolean new_value) {
		Log.i("EventService", String.format("com.calvato:EventService: on_notificationsRingtone"));
		settings.setNotificationsRingtone(new_value);
		changeNotificationSettings();
	}

	/**
	 * Same flow as the ringtone handler: save, then open the system settings page.
	 */
	private void on_notificationsVibrate(boolean new_value) {
		Log.i("EventService", String.format("com.calvato:EventService: on_notificationsVibrate"));
		settings.setNotificationsVibrate(new_value);
		changeNotificationSettings();
	}

	/**
	 * On API 26+ sound and vibration come from the channel, so the user is sent to the channel
	 * page when the channel exists and to the app page otherwise. Starting an activity from a
	 * service context needs FLAG_ACTIVITY_NEW_TASK.
	 */
	private void changeNotificationSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			Intent intent = new Intent();

			NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel channel = notifyMgr.getNotificationChannel(AY_NOTIFICATIONS_CHANNEL);
			if (channel != null) {
				intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
				intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
			} else {
				intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			}

			intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Turning Wi-Fi-only on while listening off Wi-Fi stops listening; turning it off while
	 * connected and not listening starts it. For example, on mobile data, on then off leads to
	 * stop, then listen.
	 */
	private void on_notificationsWiFi(boolean new_value) {
		Log.i("EventService", String.format("com.calvato:EventService: on_notificationsWiFi"));
		if (mReceiver == null) {
			Log.i("EventService", String.format("com.calvato:EventService: settings.on_notificationsWiFi(): %s, mReceiver is NULL", settings.isNotificationsMain()));
		} else {
			try {
				Log.i("EventService", String.format("com.calvato:EventService: settings.on_notificationsWiFi(): %s, mReceiver.connected: %s", settings.isNotificationsMain(), mReceiver.connected));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// An unchanged value does nothing beyond the logging above.
		if (settings.isNotificationsWiFi() != new_value) {
			settings.setNotificationsWiFi(new_value);

			if (settings.isNotificationsMain() && listening && new_value && !mReceiver.onWiFi) {
				_stop_listen();
			} else if (settings.isNotificationsMain() && !listening && !new_value && mReceiver != null && mReceiver.connected) {
				//connected is redundant given that in _listen() we execute shouldListen()
				_listen();
			}

		}
	}

	/**
	 * Tags are passed to each listener when it is added, so a change rebuilds every listener;
	 * _listen adds nothing if shouldListen is false.
	 */
	private void on_notificationType(String new_value) {
		Log.i("EventService", String.format("com.calvato:EventService: on_notificationType value: %s", new_value));
		settings.setNotificationTag(new_value);

		//Stop'n'Start listening
		if (listening) {
			_stop_listen();
		}
		_listen();
	}

	/**
	 * Saves the flag, then rebuilds listeners the same way as a tag change.
	 */
	private void on_notificationsAlarm(boolean selected) {
		Log.i("EventService", String.format("com.calvato:EventService: on_notificationsAlarm"));
		settings.setNotificationsAlarm(selected);

		//Stop'n'Start listening
		if (listening) {
			_stop_listen();
		}
		_listen();
	}

	/**
	 * settings.addDvr stores the recorder and returns it as an object; when not listening now, a
	 * later _listen picks it up from the stored list.
	 */
	private void on_AddDvr(String dvr_str) {
		Log.i("EventService", String.format("com.calvato:EventService: on_AddDvr"));
		JSONObject dvr = settings.addDvr(dvr_str);
		if (shouldListen()) { //Add DVR only if should be listening
			if (listenDvr(dvr)) {
				listening = true;
			}
		}
	}

	/**
	 * The recorder is always removed from settings, but from the backend only while listening.
	 */
	private void on_RemoveDvr(int id_to_remove) {
		Log.i("EventService", String.format("com.calvato:EventService: on_RemoveDvr %d %b", id_to_remove, listening));
		settings.removeDvr(id_to_remove);
		if (listening) {
			EventBackend.removeListener(id_to_remove);
		}
	}

	/**
	 * A null result from updateDvr means the id was not found; otherwise the listener is removed
	 * and added again so the new address or credentials take effect.
	 */
	private void on_UpdateDvr(String dvr_str) {
		Log.i("EventService", String.format("com.calvato:EventService: on_UpdateDvr"));
		JSONObject dvr = settings.updateDvr(dvr_str);
		if (dvr != null) { //Update DVR only if it was found
			try {
				int id = dvr.getInt("id");

				// remove and add the dvr
				if (listening) {
					EventBackend.removeListener(id);
				}
				if (shouldListen()) {
					if (listenDvr(dvr)) {
						listening = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Order: make sure the backend runs, load settings, then handle at most one setting change.
	 * The action is the text after the last '.' of the only extra key; for example
	 * "<package>.saveTimestamp" gives "saveTimestamp". Boolean and int values arrive as strings
	 * and are converted through JsonValue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("EventService", String.format("com.calvato:EventService: onStartCommand"));
		boolean isRunning = _startBackendThread();
		SharedPreferences prefs = getSharedPreferences(EVENTS_PREFS_NAME, Context.MODE_PRIVATE);
		settings = EventServiceSettings.Instance(prefs);
		boolean updateSettings = false;
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Set<String> keys = extras.keySet();
				// With more than one extra, nothing is dispatched and updateSettings stays false.
				if (keys.size() == 1) { //Must be only 1 option changed from previous state!!!
					String key = (String) keys.toArray()[0];
					// Bundle.getString returns the default null when the extra is not a String.
					String value = extras.getString(key, null);
					int lastpos = key.lastIndexOf('.');
					String action = key.substring(lastpos + 1);
					updateSettings = true;
					Log.i("EventService", String.format("com.calvato:EventService: action=%s", action));
					if (action.equals("notificationsMain")) {
						on_notificationsMain((new JsonValue(value)).asBoolean());

					} else if (action.equals("notificationsVibrate")) {
						on_notificationsVibrate((new JsonValue(value)).asBoolean());

					} else if (action.equals("notificationsRingtone")) {
						on_notificationsRingtone((new JsonValue(value)).asBoolean());

					} else if (action.equals("notificationsWiFi")) {
						on_notificationsWiFi((new JsonValue(value)).asBoolean());

					} else if (action.equals("notificationType")) {
						on_notificationType(value);

					} else if (action.equals("notificationsAlarm")) {
						on_notificationsAlarm((new JsonValue(value)).asBoolean());

					} else if (action.equals("removeEventsCalvato")) {
						Log.i("EventService", String.format("com.calvato:EventService: removeEventsCalvato=%s %s", action, value));
						on_RemoveDvr((new JsonValue(value)).asInt());

					} else if (action.equals("addEventsCalvato")) {
						on_AddDvr(value);

					} else if (action.equals("updateEventsCalvato")) {
						on_UpdateDvr(value);
					} else if (action.equals("notificationsUnsupported")) {
						// Reached through the intent sent by NotificationsUnsupported; the id
						// comes as plain decimal text.
						on_RemoveDvr(Integer.parseInt(value));

					} else if (action.equals("saveTimestamp")) {
						//Value is "<dvr id>-<timestamp>"
						String[] tokens = value.split("-");
						// Value "7-1700000000" splits into two tokens; any other token count, such
						// as a negative number with an extra '-', is ignored.
						if (tokens.length == 2) {
							int dvr_id = Integer.parseInt(tokens[0]);
							int timestamp = Integer.parseInt(tokens[1]);
							settings.saveTimestamp(dvr_id, timestamp);
						}
					} else if (action.equals("appLoaded")) {
						// The recorder list from the app is imported only once; the flag is saved
						// with commit, which writes synchronously, even if parsing failed.
						boolean initialized = prefs.getBoolean("eventServiceInitialized", false);
						if (initialized == false) {
							try {
								JSONArray newList = new JSONArray(value);
								for (int i=0; i<newList.length(); i++) {
									JSONObject obj = newList.getJSONObject(i);
									on_AddDvr(obj.toString());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("eventServiceInitialized", true);
							editor.commit();
						}
					} else {
						// Unknown actions are treated like an intent without a setting change.
						updateSettings = false;
					}
				}
			}
		}
		if (updateSettings == false) {
			Log.i("EventService", String.format("com.calvato:EventService: onStartCommand - updateSettings: %s", updateSettings));
			// A start with no setting change, made by the call that just started the backend,
			// registers the receiver here.
			if (isRunning == false) {
				Log.i("EventService", String.format("com.calvato:EventService: onStartCommand - isRunning: %s (init mReceiver)", isRunning));
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				mReceiver = new ConnectivityListener(this);
				registerReceiver(mReceiver, filter);
			}
		}
		Log.i("EventService", String.format("com.calvato:EventService: onStartCommand - mReceiver is null: %s", mReceiver == null));
		// Fallback so a receiver exists after any start command, for example when the first intent
		// already carried a setting change; once set it is never registered again.
		if (mReceiver == null) {
			Log.i("EventService", String.format("com.calvato:EventService: onStartCommand - init mReceiver"));
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mReceiver = new ConnectivityListener(this);
			registerReceiver(mReceiver, filter);
		}
		Log.i("EventService", String.format("com.calvato:EventService: onStartCommand - mReceiver.connected: %s", mReceiver.connected));
		// START_STICKY has the system recreate the service after it is killed and call
		// onStartCommand with a null intent, which goes down the registration path.
		return START_STICKY;
	}

	/**
	 * Builds a notification that opens the Calvato activity with the given action and extras, then
	 * posts it under the fixed id, or under the next counter value when the fixed id is not
	 * positive.
	 */
	private void presentNotification(long timestamp, String title, String text, String action, Bundle extras, int notificationIdPass) {

		Log.i("EventService", String.format("[presentNotification] Build.VERSION.SDK_INT: %s, Build.VERSION_CODES.JELLY_BEAN: %s", Build.VERSION.SDK_INT, Build.VERSION_CODES.JELLY_BEAN)); // API 16 - Android 4.1 (Jelly Bean)
		Intent notificationIntent = new Intent(this, Calvato.class);
		notificationIntent.setAction(action);

		//Detect this content except extras
		//setData instead of putAttribute because they are the same intent! (allows to overwrite extras)
		notificationIntent.setData(new Uri.Builder().appendPath("content://ayapp/notif/" + Integer.toString(notificationIdPass > 0 ? notificationIdPass : notificationId)).build());

		if (extras != null)
			notificationIntent.putExtras(extras);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The current time in milliseconds, truncated to int, serves as the request code.
		int requestID = (int) System.currentTimeMillis();
		PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Lights are always on; sound and vibration follow the settings. On API 26+ the channel
		// decides instead.
		int defaults = Notification.DEFAULT_LIGHTS;
		if (settings.isNotificationsRingtone())
			defaults |= Notification.DEFAULT_SOUND;
		if (settings.isNotificationsVibrate())
			defaults |= Notification.DEFAULT_VIBRATE;

		Notification.Builder builder;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(getApplicationContext(), AY_NOTIFICATIONS_CHANNEL);
		} else {
			builder = new Notification.Builder(getApplicationContext());
		}

		builder
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(getResources().getIdentifier(getPackageName() + ":drawable/ic_notification", null, null))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setDefaults(defaults);
		// The timestamp is in seconds, 0 meaning now: 1700000000 becomes 1700000000000 ms.
		if (timestamp == 0)
			builder.setWhen(System.currentTimeMillis());
		else
			builder.setWhen(timestamp * 1000);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification;

		// build() exists from API 16; older versions use getNotification.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.build();
		} else {
			notification = builder.getNotification();
		}

		try {
			//A given notification id replaces the previous notification with the same id
			int id = (notificationIdPass > 0 ? notificationIdPass : notificationId++);
			notificationManager.notify(id, notification);
			Log.i("EventService", String.format("[presentNotification] notify: %s", notificationIdPass));
		} catch (Exception e) {
			Log.i("EventService", String.format("[presentNotification] Catch case - error on notificationManager.notify() call. (%s: %s)", title, text));
			Log.i("EventService", String.format("[presentNotification] Error: %s", e.getMessage()));
			e.printStackTrace();
		}
	}

	/** Shows events' notification
	 * @param json Json data of the event
	 * @param lang Language
	 * @param action Action launched when the notification is opened
	 */
	@Override
	public void ShowNotification(int id, long timestamp, String json, String lang, String action, Object o, int notificationIdPass) {
		// The parser fills title and text and returns the event attributes; nothing is shown when
		// it returns null or both strings are empty. A non-null action keeps the caller's Bundle
		// as extras; a null action builds the default action and extras here.
		StringBuilder text = new StringBuilder(), title = new StringBuilder();
		Bundle extras = (Bundle) o;
		final JSONObject parsed_att = eventParser.ParseEvent(json, lang, title, text);
		if (parsed_att != null && (title.length() > 0 || text.length() > 0)) { //If present show something
			//Add action and extras
			if (action == null) { //Default action
				action = AY_OPEN_RESOURCES_ACTION;
				extras = new Bundle();
				extras.putInt("id", id);

				try {
					// A missing EVTYPE raises a JSONException, which keeps the default resources
					// action.
					String evtype = parsed_att.getString("EVTYPE");
					if (evtype.equals("MOTION") || evtype.equals("MSG")) {
						if (parsed_att.has("CAMERA_NAME") && parsed_att.getString("CAMERA_NAME").length() > 0 &&
								parsed_att.has("EVENTTS") && parsed_att.has("CAMERA") && parsed_att.getString("CAMERA").length() > 0 &&
								parsed_att.has("CALVATO.ID")) {
							action = AY_OPEN_AND_START_SEARCH_ACTION;
							// The evtype in the extra is always "MOTION", also for MSG events;
							// quote escapes each value as a JSON string.
							String ev_template = "{\"camera_name\":%s,\"eventts\":%s,\"camera\":%s,\"aylook.id\":%s,\"evtype\":\"MOTION\",\"objtype\":\"event\"}";
							String ev = String.format(ev_template, JSONObject.quote(parsed_att.getString("CAMERA_NAME")), JSONObject.quote(parsed_att.getString("EVENTTS")), JSONObject.quote(parsed_att.getString("CAMERA")), JSONObject.quote(parsed_att.getString("CALVATO.ID")));
							extras.putString("event", ev);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			Log.i("EventService", String.format("[ShowNotification] %s: %s", title.toString(), text.toString()));
			presentNotification(timestamp, title.toString(), text.toString(), action, extras, notificationIdPass);
		} else {
			Log.i("EventService", String.format("ShowNotification ERROR: No text or title"));
		}
	}

	@Override
	public void NotificationsUnsupported(int id, String lang) {

		/*Remove failing DVR and show notification about it [stop notification from DVR]*/

		JSONObject settingsDvr = settings.getDvr(id);
		// Posts one notice per recorder under id 100000 + id (id 3 gives 100003), so a repeat
		// replaces the old one. The removal intent below is sent even when the recorder is not
		// found.
		if (settingsDvr != null) {

			String name = null;
			try {
				name = settingsDvr.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (name != null) {

				String json_str = String.format("{\"EVTYPE\": \"UNSUPPORTED\", \"CALVATO.NAME\": %s, \"APP_CALVATO_NAME\": %s}", JSONObject.quote(name), JSONObject.quote(name));
				String action = AY_OPEN_SETTINGS_ACTION;
				Bundle extras = new Bundle();
				extras.putInt("id", id);
				int notificationIdPass = 100000 + id; //each id has a different notification

				ShowNotification(id, 0, json_str, lang, action, extras, notificationIdPass);
			}
		}

		final Intent eventServiceIntent = new Intent(this, EventService.class);
		// The key suffix matches the "notificationsUnsupported" case in onStartCommand.
		eventServiceIntent.putExtra(getApplicationContext().getPackageName() + ".notificationsUnsupported", Integer.toString(id));
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(eventServiceIntent);
		} else {
			startService(eventServiceIntent);
		}

	}

	@Override
	public void SaveTimestamp(int id, int timestamp) {
		final Intent eventServiceIntent = new Intent(this, EventService.class);
		// Encoded as "<id>-<timestamp>" so the "saveTimestamp" case can split it on '-'.
		eventServiceIntent.putExtra(getApplicationContext().getPackageName() + ".saveTimestamp", Integer.toString(id) + "-" + Integer.toString(timestamp));
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(eventServiceIntent);
		} else {
			startService(eventServiceIntent);
		}
	}

	/**
	 * Starts a logcat process writing to a file in the external storage root, named from the
	 * prefix and the current milliseconds, only when an "eye.debug" file is present there. The
	 * process is not waited on.
	 */
	public static void SaveLog(Context context, String file_name_prefix) { //Part of the log file name
		Log.i("EventService", String.format("SaveLog: %s", file_name_prefix));
		File sdcard = Environment.getExternalStorageDirectory();
		Log.i("EventService", String.format("SaveLog: %s", sdcard.getAbsolutePath()));

		//Run logcat only if eye.debug file is present into sdcard root directory
		String[] eye_debug_files = sdcard.list(
				new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.equals("eye.debug");
					}
				});

		// list returns null when the directory cannot be read, which skips logging.
		if (eye_debug_files != null && eye_debug_files.length > 0) {
			Log.i("EventService", String.format("SaveLog DEBUG"));
			File debug_log_file = new File(sdcard, "eye_logcat_" + file_name_prefix + "_" + System.currentTimeMillis() + ".txt");
			Log.i("EventService", String.format("SaveLog: %s", debug_log_file.getAbsolutePath()));
			try {
				// The filter spec sets verbose level for the tag equal to the package name.
				String command = "logcat -f " + debug_log_file.getAbsolutePath() + " -v time " + context.getPackageName() + ":V ";
				Log.i("EventService", String.format("SaveLog cmd=%s", command));
				Runtime.getRuntime().exec(command);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
