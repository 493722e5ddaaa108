package com.core.calvato;

import com.core.calvato.json.JSONArray;

public interface EyePlayerControllerListener {
  /**
   * Called when freeze is requested from PlayerController
   */
  void ControllerOnFreezeButton(String username, String password, String address, String port, JSONArray resources, String time);

  /**
   * Called when "Live" is requested from PlayerController
   */
  void ControllerOnGoToLiveButton();

  /**
   * Not called by EyePlayerController.
   */
  void ControllerOnMoveToNmButton(boolean forward);

  void ControllerOnCloseButton();
}
