/*
 * Callbacks the toolbar sends for user and timeline actions, plus the data it reads: the live
 * flag, timeline points and begin time, and the backend params holding language and quality
 * option.
 */
package com.core.calvato;

import com.core.calvato.timeline.EyeTimeline;

import java.util.List;

public interface EyePlayerToolbarListener {

	void XonFullScreen();

	void XonProfileChange(int selected);

	void XonBack();

	void XonPlay();

	void XonForward();

	void XonClose();

	boolean isLive();

	void XonSnap();

	void XonMoveResource();

	void XonSpeedChange(int selected);

	void XonFreeze();
	
	List<EyeTimeline.EyeTimelinePointList> getTimeLine();

	void XonRequestSearchStatus(String startTime, String endTime, String step);

	void XonResumeLive();
	
	/**
	 * autoplay carries the play state saved before the timeline paused playback.
	 */
	void XonResumeFromCursor(String cursor, boolean autoplay);

	void XonGoToLive();

	EyeBackendParams getParams();
	
	long getTimeLineBegin();
	
	int getLastSearchStatusId();
	
}
