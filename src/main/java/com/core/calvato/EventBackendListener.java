package com.core.calvato;

/**
 * Receives the events forwarded by EventBackend, possibly on whatever thread the native side calls
 * from.
 */
public interface EventBackendListener {
    void NotificationsUnsupported(int id, String reason);
    void ShowNotification(int id, long timestamp, String params, String name, String sound, Object notification_id, int as_root_page);
    void SaveTimestamp(int server_id, int timestamp);
}
