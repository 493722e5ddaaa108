/*
 * Receives cursor positions in Unix seconds and snapshot names from the player controller.
 */
package com.core.calvato;

public interface EyePlayerTimestampListener {
  void onTimestampEvent(long timestamp);
  void onSnapshotEvent(String fname);
}
