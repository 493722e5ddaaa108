/*
 * Animates an EyeTimeline's begin value linearly from where it was when the action started to a
 * set end value. It optionally moves the cursor along with it, and calls flingEnd on the timeline
 * once the animation finishes.
 */
package com.core.calvato.timeline;

import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;

public class TimelineFlingAction extends TemporalAction{
	
	private double start;
	private double end;
	private boolean updateCursor = true;
	
	EyeTimeline tl;
	
	//get original begin position and store it
	protected void begin () {
		tl = (EyeTimeline)this.actor;
		start = tl.getBegin();
	}

	protected void end () {
		tl = (EyeTimeline)this.actor;
		tl.flingEnd();
	}
	
	protected void update (float percent) {
		if(updateCursor){
			// Example: start 1000, end 2000 and percent 0.25 give 1250, truncated to a long.
			tl.setBeginAndCursor((long) (start + (end-start) * percent));
		}else{
			tl.setBegin((long) (start + (end-start) * percent));
		}
	}
	
	public void reset(){
		super.reset();
	}

	public void setEnd(double end) {
		this.end = end;
	}
	
	public void setUpdateCursor(boolean update){
		updateCursor = update;
	}
}
