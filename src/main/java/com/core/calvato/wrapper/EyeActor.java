package com.core.calvato.wrapper;

import com.badlogic.gdx.graphics.g2d.Batch;

/**
 * Implemented by every actor the native engine creates; gobject is the engine's handle for it.
 */
public interface EyeActor {
	/**
	 * The native engine's handle for this actor.
	 */
	long getGobject();

	/**
	 * Capital T: a separate method from Object.toString, not an override of it.
	 */
	String ToString();

	void setOpacity(float opacity);

	/**
	 * Draws the actor at the given geometry instead of its own, as a clone of it needs.
	 */
	void eyeDraw(Batch batch, float parentAlpha, float x, float y,
			float originX, float originY, float width, float height,
			float scaleX, float scaleY, float rotation);
}
