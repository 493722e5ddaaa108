/*
 * Callbacks a timeline raises to pause playback, resume it at a timestamp or go live, and request
 * search status over a range.
 */
package com.core.calvato.timeline;

public interface EyeTimelineListener {
	void onTimelinePausePlayback();
	void onTimelineResumePlayback(String timestamp);
	void onTimelineResumeLive();
	void onTimelineRequestSearchStatus(String start, String end, String mode);
}
