/*
 * Bridges a native event service to Java. Native methods initialise the service and add or remove
 * listeners by id. The static on_* methods turn incoming events into calls on the single
 * EventBackendListener set through setService. All state is static, so one listener serves the
 * whole process. While it is null, listener calls are skipped; on_ping and on_event still log.
 */
package com.core.calvato;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventBackend {

    public static native boolean nativeClassInit();
    public native static void nativeInit(String app_name,String app_path);

    public native static void addListener(int id, int lastEventTimestamp, String name, String address, String username, String password, String tags);
    public native static void removeListener(int id);
    public native static void clearAllListeners();

    /**
     * Null until setService is called; a later call replaces the previous listener for all events.
     */
    private static EventBackendListener listener = null;
    public static void setService(EventBackendListener listener){
        EventBackend.listener = listener;
    }

    public static void on_ping(int ping_ms){
        // Only logs the ping in milliseconds with the local time to millisecond precision; nothing
        // is forwarded to the listener.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        System.out.println(String.format("EventBackend: on_ping %d %s",ping_ms,date));
    }

    public static void on_notifications_unsupported(int id, String reason){
        if(listener!=null)
            listener.NotificationsUnsupported(id, reason);
    }

    /**
     * Action and extras are passed as null and the notification id as -1, because the native
     * event does not carry them.
     */
    public static void on_event(int id, long timestamp, String params,String language){
        System.out.println(String.format("on_event: %s",params));
        if(listener!=null)
            listener.ShowNotification(id, timestamp, params, language, null, null, -1);
    }

    public static void on_timestamp(int server_id, int timestamp){
        if(listener!=null)
            listener.SaveTimestamp(server_id, timestamp);
    }
}
