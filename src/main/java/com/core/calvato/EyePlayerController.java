/*
 * Turns toolbar actions into calls on EyeBackend, switching the player between live mode and
 * search mode over recordings, and tracks progress in a small state machine held in status.
 * StartPlayback and StopPlayback set the backend mode, caps string and layout, while the pause,
 * step and speed handlers act only in search mode, where a speed of 0 pauses. onTimestamp takes
 * each frame timestamp, moves STARTING_SEARCH to PLAYING on the first real frame, passes cursor
 * positions to the timestamp listener and advances time_start in params. setParams must be called
 * before any handler, because nearly every method dereferences params.
 */
package com.core.calvato;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.core.calvato.json.JSONArray;
import com.core.calvato.json.JSONException;
import com.core.calvato.json.JSONObject;
import com.core.calvato.timeline.EyeTimeline;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EyePlayerController implements EyePlayerToolbarListener {

  public enum Status {
    NONE, STARTING_SEARCH, STOPPED, PLAYING, PAUSED;
  };

  /**
   * NONE after a stop; STARTING_SEARCH until the first real frame arrives in search mode; PAUSED
   * is only reached by the search-mode handlers.
   */
  private Status status = Status.NONE;
  private EyePlayerTimestampListener timestampListener;
  private EyeBackendParams params;
  /**
   * Holds the speed chosen in XonSpeedChange; pausing sends 0 to the backend but leaves this value
   * intact, so resuming restores it.
   */
  private float speed = 1; // Playback speed
  private String quality = "medium";
  private EyePlayerControllerListener listener;
  /**
   * Any incoming timestamp that starts with this prefix counts as "no frame yet", so it never sets
   * tsChanged.
   */
  private static final String dummyTimestamp = "1970";
  private String timestamp = dummyTimestamp; // Current timestamp
  /**
   * Incremented before each request, so the first request uses id 1 and getLastSearchStatusId
   * returns the newest id.
   */
  private int searchStatusId = 0;
  /**
   * Set after a frame step so that onTimestamp still moves the toolbar cursor while status is
   * PAUSED.
   */
  private boolean stepped = false;

  public EyePlayerController(EyePlayerControllerListener listener) {
    this.listener = listener;
  }

  public void setListener(EyePlayerControllerListener listener) {
    this.listener = listener;
  }

  /**
   * Restores only the speed; status, quality and the timestamp are left as they are.
   */
  public void Reset() {
    this.speed = 1;
  }

  /**
   * A null quality falls back to the option qualityLayout, or to "medium" when that key is
   * missing. In search mode the initial search speed is 0 and status ends as STARTING_SEARCH, so
   * playback waits until onTimestamp sees the first frame and sends the real speed.
   */
  public void StartPlayback(String quality) {
    this.status = Status.PLAYING;
    // Resetting to the placeholder makes the next real frame count as a change in onTimestamp.
    this.timestamp = dummyTimestamp;
    this.stepped = false;

    if (quality == null) {
      try {
        quality = params.getOption().getString("qualityLayout");
      } catch (JSONException e) {
        quality = "medium";
      }
    }

    // For example, quality "high" gives "video/calvato,profile=high".
    String caps = "video/calvato,profile=" + quality;

    EyeBackend.SetMode(params.getConnection(), params.getAddress(),
                       params.getPort(), params.getUsername(),
                       params.getPassword(), params.isSearch() ? "search" : "live", caps,
                       params.getOsd(), params.getAutoplay());

    Gdx.app.log(
        "EyePlayerController",
        String.format(
            "SetMode: connection: %s, address: %s, port: %s, user: %s, password: %s, mode: %s, caps: %s, osd: %s, autoplay: %s",
            params.getConnection(), params.getAddress(), params.getPort(),
            params.getUsername(), "***",
            params.isSearch() ? "search" : "live", caps, params.getOsd(),
            params.getAutoplay()));

    Gdx.app.log(
        "STARTPLAY StartPlayback",
        String.format("is search: %s, autoplay: %s",
                      params.isSearch(), params.getAutoplay()));

    if (params.isSearch()) {
      EyeBackend.SetStillframe(false);
      EyeBackend.SetSearchParams(params.getTime_start(), params.getTime_end(),
                                 0.0f, quality);
      EyeBackend.SetLayout(params.getLayout());
      this.status = Status.STARTING_SEARCH;
    } else {
      EyeBackend.SetLayout(params.getLayout());
    }
  }

  /**
   * Always switches the backend back to live mode with the configured quality, clears the layout
   * and sets status to NONE, whatever mode was active before.
   */
  public void StopPlayback() {
    this.stepped = false;
    String caps = "video/calvato,profile=medium";
    try {
      caps = "video/calvato,profile=" + params.getOption().getString("qualityLayout");
    } catch (JSONException ee) {
    }

    EyeBackend.SetMode(params.getConnection(), params.getAddress(),
                       params.getPort(), params.getUsername(),
                       params.getPassword(), "live", caps,
                       params.getOsd(), params.getAutoplay());

    Gdx.app.log(
        "EyePlayerController",
        String.format(
            "SetMode: connection: %s, address: %s, port: %s, user: %s, password: %s, mode: %s, caps: %s, osd: %s, autoplay: %s",
            params.getConnection(), params.getAddress(), params.getPort(),
            params.getUsername(), "***", "live", caps,
            params.getOsd(),
            params.getAutoplay()));
    EyeBackend.SetLayout("[]"); // this will stop decoders
    this.status = Status.NONE;
    EyeBackend.ContextIteration(100); // iterate context
  }

  /**
   * tsChanged is true only for a timestamp that differs from the previous one and does not start
   * with the placeholder prefix.
   */
  public void onTimestamp(String timestamp) {
    boolean tsChanged = !timestamp.equals(this.timestamp)
        && !timestamp.startsWith(dummyTimestamp) ? true
            : false;
    this.timestamp = timestamp;

    // The first real frame in search mode releases the paused start by sending the stored speed.
    if (params.isSearch() && status == Status.STARTING_SEARCH && tsChanged) {
      Gdx.app.log("EyePlayerController",
                  String.format("Got first frame in search mode, setting speed to %f", speed));
      EyeBackend.SetSearchParams("", "", speed, "");
      status = Status.PLAYING;
    }

    boolean setTimeStart = true;
    // Update toolbar cursor on timestamp callback
    if (timestampListener != null && tsChanged && (status == Status.PLAYING || stepped)) {
      // Both values are Unix seconds parsed from the first 14 characters as yyyyMMddHHmmss in the
      // default time zone; a parse failure leaves 0, which skips the listener call.
      long cursor = 0, timeStart = 0;
      try {
        cursor = (new SimpleDateFormat("yyyyMMddHHmmss")
            .parse(timestamp.substring(0, 14))).getTime()
            / 1000;
        timeStart = (new SimpleDateFormat("yyyyMMddHHmmss")
            .parse(params.getTime_start())).getTime() / 1000;
      } catch (ParseException e) {
        e.printStackTrace();
      }

      Gdx.app.log("EyePlayerController", String.format("onTimestamp - cursor: %s, timeStart: %s, tsChanged: %b", cursor, timeStart, tsChanged));

      if (cursor != 0 && timeStart != 0) {

        // Distance from time_start, taken modulo one hour. For example, a cursor 3630 s after the
        // start gives dt 30, which is forwarded. A gap of 120 s is not forwarded and also stops
        // time_start from advancing.
        long dt = Math.abs(cursor - timeStart) % 3600;

        Gdx.app.log("EyePlayerController",
            String.format("onTimestampEvent TS:%s START:%s dt:%d",
                timestamp.substring(0, 14), params.getTime_start(), dt));

        if (dt <= 60) {
          this.timestampListener.onTimestampEvent(cursor);
        } else {
          setTimeStart = false;
          Gdx.app.log("EyePlayerController", String.format("onTimestamp: timestampListener.onTimestampEvent is not calling - dt: %s, setTimeStart: %s", dt, setTimeStart));
        }
      }
    }

    // Because time_start is moved to every accepted frame, the next dt usually measures the gap
    // between consecutive frames. When no listener is set or the player is paused without
    // stepping, setTimeStart stays true and time_start still advances.
    if (params.isSearch() && tsChanged  && setTimeStart) {
      params.setTime_start(timestamp.substring(0, 14));
      Gdx.app.log("EyePlayerController", String.format("params.setTime_start() - timestamp: %s", timestamp.substring(0, 14)));
    }
  }

  @Override
  public void XonResumeFromCursor(String cursor, boolean playing) {
    Gdx.app.log("EyePlayerController", String.format("#6125 XonResumeFromCursor: %s", cursor));
    // Update timestamp string from cursor string
    params.setTime_start(cursor);
    Gdx.app.log(
        "STARTPLAY XonResumeFromCursor",
        String.format("is search:  %s", params.isSearch() ));
    stepped = false;
    if (params.isSearch()) {
      float speed = playing ? this.speed : 0.0f;
      status = playing ? Status.PLAYING : Status.PAUSED;
      EyeBackend.SetSearchParams(params.getTime_start(), params.getTime_end(), speed, ""); // Cant
                                                                                           // update
                                                                                           // profile
                                                                                           // in
                                                                                           // post-search
                                                                                           // stages
                                                                                           // without
                                                                                           // killing
                                                                                           // whole
                                                                                           // search
                                                                                           // mode
    } else {
      params.setSearch(true);
      // StartPlayback then overwrites this with STARTING_SEARCH, because search is now true.
      this.status = Status.PLAYING;
      StartPlayback(quality);
      EyeBackend.ContextIteration(100);
    }
  }

  @Override
  public void XonResumeLive() {
    Gdx.app.log(
      "STARTPLAY XonResumeLive",
      String.format("is search:  %s", params.isSearch() ));
    if (params.isSearch()) {
      stepped = false;
      params.setSearch(false);
      StartPlayback(quality);
      EyeBackend.ContextIteration(100);
    }
  }

  @Override
  public void XonPlay() {
    if (params.isSearch()) {
      if (status == Status.PLAYING) {
        EyeBackend.SetSearchParams("", "", 0.0f, "");
        status = Status.PAUSED;
        stepped = false;
      } else if (status == Status.PAUSED) {
        EyeBackend.SetSearchParams("", "", speed, "");
        status = Status.PLAYING;
        stepped = false;
      }
    }
  }

  @Override
  public void XonBack() {
    if (params.isSearch() && (status == Status.PLAYING || status == Status.PAUSED)) {
      if (status == Status.PLAYING) {
        EyeBackend.SetSearchParams("", "", 0.0f, "");
      }

      if (status == Status.PLAYING || status == Status.PAUSED) {
        EyeBackend.SearchStep(false);
        status = Status.PAUSED;
        stepped = true;
      }
    }
  }

  @Override
  public void XonForward() {
    if (params.isSearch() && (status == Status.PLAYING || status == Status.PAUSED)) {
      if (status == Status.PLAYING) {
        EyeBackend.SetSearchParams("", "", 0.0f, "");
      }

      if (status == Status.PLAYING || status == Status.PAUSED) {
        EyeBackend.SearchStep(true);
        status = Status.PAUSED;
        stepped = true;
      }
    }
  }

  @Override
  public void XonSpeedChange(int selectedIndex) {
    Gdx.app.log("EyePlayerController", String.format("XonSpeedChange: %d", selectedIndex));
    switch (selectedIndex) {
    case 0:
      speed = 0.1f;
      break;
    case 1:
      speed = 0.5f;
      break;
    case 2:
      speed = 1.0f;
      break;
    case 3:
      speed = 2.0f;
      break;
    case 4:
      speed = 4.0f;
      break;
    case 5:
      speed = 8.0f;
      break;
    case 6:
      speed = 16.0f;
      break;
    }
    if (params.isSearch() && status == Status.PLAYING) {
      EyeBackend.SetSearchParams("", "", speed, "");
    }
  }

  @Override
  public void XonProfileChange(int selectedIndex) {
    Gdx.app.log(
      "STARTPLAY XonProfileChange",
      String.format("is search:  %s", params.isSearch() ));
    Gdx.app.log("EyePlayerController", String.format("XonProfileChange: %d", selectedIndex));
    try {
      quality = params.getOption().getString("qualityLayout");
    } catch (JSONException e) {
      quality = "medium";
    }

    switch (selectedIndex) {
    case 0:
      quality = "low";
      break;
    case 1:
      quality = "medium";
      break;
    case 2:
      quality = "high";
      break;
    case 3:
      quality = "max";
      break;
    }

    // Update layout
    String ly = params.getTemplateLayout().replaceAll(":quality:", quality);

    // Cant update profile in post-search state without killing whole search
    // mode
    StopPlayback();
    params.setLayout(ly);
    StartPlayback(quality);
  }

  @Override
  public void XonFullScreen() {
  }

  @Override
  public void XonSnap() {
    // On iOS the snapshot request is only logged and ignored.
    if (Gdx.app.getType() == Application.ApplicationType.iOS) {
      Gdx.app.log("WARN", "EyePlayerController.XonSnap() called unexpectedly on iOS; will ignore");
    } else {
      String timestampFormatted;
      // Search mode names the snapshot after the current frame time, while live mode uses the
      // device clock, giving "<name> - yyyyMMddHHmmss".
      if (params.isSearch()) {
        // Before the first frame the timestamp is still the short dummy value
        timestampFormatted = timestamp.length() >= 14 ? timestamp.substring(0, 14) : timestamp;
      } else {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        timestampFormatted = dateFormat.format(date);
      }
      String name = String.format("%s - %s",
                                  params.getName(),
                                  timestampFormatted);
      // Requires setTimestampListener to have been called, since the listener is not null-checked
      // here.
      this.timestampListener.onSnapshotEvent(name);
    }    
  }

  @Override
  public void XonMoveResource() {

  }

  @Override
  public void XonFreeze() {
    String timestampFormatted = null;
    if (params.isSearch()) {
      // Before the first frame the timestamp is still the short dummy value
      timestampFormatted = timestamp.length() >= 14 ? timestamp.substring(0, 14) : timestamp;
      if (timestampFormatted.startsWith(dummyTimestamp)) {
        timestampFormatted = params.getTime_start();
      }
    } else {
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.MINUTE, -15); // Use 15 mins ago
      timestampFormatted = new SimpleDateFormat("yyyyMMddHHmmss")
          .format(cal.getTime());
    }

    listener.ControllerOnFreezeButton(params.getUsername(), params.getPassword(), 
                                      params.getAddress(), String.format("%d", params.getPort()), 
                                      params.getResources(), timestampFormatted);
  }

  @Override
  public void XonGoToLive() {
    Gdx.app.log(
      "STARTPLAY XonGoToLive",
      String.format("is search:  %s", params.isSearch() ));
    if (params.isSearch()) {
      params.setSearch(false);
      listener.ControllerOnGoToLiveButton();
      String liveProfile = "medium";
      try {
        liveProfile = params.getOption().getString("qualityLayout");
      } catch (JSONException e) {
      }

      String ly = params.getTemplateLayout().replaceAll(":quality:", liveProfile);
      params.setLayout(ly);
      StartPlayback(liveProfile);
    }
  }

  @Override
  public void XonRequestSearchStatus(String start, String stop, String step) {
    JSONArray array = new JSONArray(params.getLayout());
    String cameraIds = "";
    String sep = "[";
    for (int i = 0; i < array.length(); ++i) {
      JSONObject showothers = array.getJSONObject(i);
      JSONObject show = showothers.getJSONObject("show");
      String id = show.getString("id");
      cameraIds += sep + id;
      sep = ",";
    }
    Gdx.app.log("timeline", String.format("zoomend cameraIds=%s", cameraIds));
    // Before the request the backend mode is set with a null mode, caps and osd, and a fresh id is
    // used so that replies can be matched against getLastSearchStatusId.
    if (cameraIds.length() > 0) {
      cameraIds += "]";

      // Stop previous search playback
      EyeBackend.SetMode(params.getConnection(), params.getAddress(),
                         params.getPort(), params.getUsername(),
                         params.getPassword(), null, null, null, params.getAutoplay());

      Gdx.app.log(
          "EyePlayerController",
          String.format(
              "SetMode: connection: %s, address: %s, port: %s, user: %s, password: %s, mode: %s, caps: %s, osd: %s, autoplay: %s",
              params.getConnection(), params.getAddress(), params.getPort(),
              params.getUsername(), "***", "null", "null",
              "null", params.getAutoplay()));

      EyeBackend.RequestSearchStatus(++searchStatusId, cameraIds, start, stop, step);
    }
  }

  @Override
  public void XonClose() {
    listener.ControllerOnCloseButton();
  }

  public EyePlayerTimestampListener getTimestampListener() {
    return timestampListener;
  }

  public void setTimestampListener(
      EyePlayerTimestampListener timestampListener) {
    this.timestampListener = timestampListener;
  }

  /**
   * @return the params
   */
  @Override
  public EyeBackendParams getParams() {
    return params;
  }

  /**
   * @param params
   *          the params to set
   */
  public void setParams(EyeBackendParams params) {
    this.params = params;
  }

  @Override
  public List<EyeTimeline.EyeTimelinePointList> getTimeLine() {
    return this.params.getTimeLine();
  }

  @Override
  public long getTimeLineBegin() {
    long timeLineZero = 0;

    // Get time_start from params as unix seconds time
    try {
      String timeStr = params.getTime_start();
      if (timeStr.length() != 0)
      {
        timeLineZero = (new SimpleDateFormat("yyyyMMddHHmmss").parse(timeStr)).getTime() / 1000;
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return timeLineZero;
  }

  @Override
  public boolean isLive() {
    // Reports false when params has not been set yet.
    return this.params != null && !this.params.isSearch();
  }

  @Override
  public int getLastSearchStatusId() {
    return this.searchStatusId;
  }
}
