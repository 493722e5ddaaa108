/*
 * Receives the events EventBackend forwards: unsupported notifications, events to show, and server
 * timestamps to store.
 */
package com.core.calvato;

public interface EventBackendListener {
    void NotificationsUnsupported(int id, String reason);
    void ShowNotification(int id, long timestamp, String params, String language, String action, Object extras, int notificationId);
    void SaveTimestamp(int server_id, int timestamp);
}
