/*
 * Draws another actor, the source, in this group's place and at this group's size, without moving
 * the source in the scene graph. A GroupActor source is drawn by briefly overwriting its position,
 * origin and scale with the clone's, then restoring them. Any other source must be an EyeActor and
 * is handed the clone's geometry through eyeDraw. Nothing is drawn while the source is unset or
 * off the stage.
 */
package com.core.calvato.wrapper;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;

public class ClutterClone extends Group implements EyeActor{

	private Actor source;
	private long gobject;
	
	public long getGobject(){
		return gobject;
	}
	
	public void setSource(Actor source){
		this.source = source;
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha) {
		draw2(batch, parentAlpha);
	}
	
	public void draw2(Batch batch, float parentAlpha) {
		if(source == null || source.getStage() == null){
			return;
		}
		super.draw (batch, parentAlpha);
		
		//This calls batch.flush() and sets the transform matrix
		if (isTransform()) applyTransform(batch, computeTransform());
		if(source instanceof GroupActor){
			float bkpx = source.getX();
			float bkpy = source.getY();
			float bkpsx = source.getScaleX();
			float bkpsy = source.getScaleY();
			float bkpox = source.getOriginX();
			float bkpoy = source.getOriginY();
			
			source.setX(getX());
			source.setY(getY());
			source.setOrigin(getOriginX(),getOriginY());
			// Scale maps the source's size onto the clone's size. For example, a 100-wide source
			// under a 50-wide clone with scale 1 draws at 0.5; restoring all six values afterwards
			// leaves the source's own layout untouched.
			source.setScale(getScaleX() * getWidth()/source.getWidth(),getScaleY() * getHeight() / source.getHeight());
			
			source.draw(batch, parentAlpha);
			
			source.setX(bkpx);
			source.setY(bkpy);
			source.setScale(bkpsx,bkpsy);
			source.setOrigin(bkpox,bkpoy);
			
		}else{
			// Non-group sources are cast to EyeActor, so a source of any other type throws
			// ClassCastException here.
			EyeActor ea = (EyeActor)source;
			ea.eyeDraw(batch, parentAlpha * getColor().a, getX(), getY(),getOriginX(),getOriginY(),getWidth(),getHeight(),getScaleX(),getScaleY(),getRotation());
		}
		if (isTransform()) resetTransform(batch); 
	}
	
	public ClutterClone(long GObject) {
		gobject = GObject;
		setTouchable(Touchable.childrenOnly);
	}
	
	public String ToString(){
		Color c = this.getColor();
		return String.format("CLONE name=%s x=%f y=%f w=%f h=%f sx=%f sy=%f c=(%f,%f,%f,%f) v=%b", 
				getName(),getX(),getY(),getWidth(),getHeight(),getScaleX(),getScaleY(),
				c.r,c.g,c.b,c.a,isVisible());
	}

	@Override
	public void setOpacity(float opacity) {
		this.getColor().a = opacity;
	}

	@Override
	public void eyeDraw(Batch batch, float parentAlpha, float x, float y,
			float originX, float originY, float width, float height,
			float scaleX, float scaleY, float rotation) {
		
	}

}
