package com.core.calvato.wrapper;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;

/**
 * Fades to the target opacity, using RectangleActor's own opacity when the actor is one, else the
 * actor's color alpha.
 */
public class OpacityAction extends TemporalAction{

	private Color color;
	private float start;
	private float end;
	
	RectangleActor ra;
	
	//get original begin opacity and store it
	protected void begin () {
		if(this.actor instanceof RectangleActor){
			ra = (RectangleActor)this.actor;
			start = ra.getOpacity();
		}else{
			// The color is taken from the actor once and reset clears it and ra, so a pooled action
			// picks up its next actor.
			if (color == null) color = this.actor.getColor();
			this.start = color.a;
		}
	}

	protected void update (float percent) {
		if(ra != null){
			ra.setOpacity(start + (end - start) * percent);
		}else{
			color.a = start + (end - start) * percent;
		}
	}
	
	public void reset(){
		super.reset();
		color = null;
		ra = null;
	}
	
	public float getOpacity(){
		return end;
	}
	
	public void setOpacity(float alpha){
		this.end = alpha;
	}
	
}
