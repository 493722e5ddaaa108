/*
 * Callbacks a player host implements: player creation, texture size changes, actor signals,
 * gallery image scanning and directory lookup, and storage permission checks.
 */
package com.core.calvato;

public interface EyePlayerListener {
  void EyePlayerCreated(float width, float height);
  void EyePlayerActorSignal(long cptr, String eventClass, int eventType, int data);
  void EyePlayerTextureSizeChange(long cptr, float width, float height, boolean autoFitToViewport);
  void galleryScanImage(String savedImagePath, String savedImageName, byte[] data);
  String galleryGetImagesDir();
  Boolean checkStoragePermission();
  void requestStoragePermission();
}
