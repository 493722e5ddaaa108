/*
 * Supplies EyeBackend with the current player and receives its lifecycle and timestamp events.
 */
package com.core.calvato;

public interface EyeBackendListener {
     EyePlayer getPlayer();
     void onGstreamerInitialized();
     void onLongPress(int cameraId);
     void onPlayerExit();
     void onTimestampEvent(String timeStamp);

}
