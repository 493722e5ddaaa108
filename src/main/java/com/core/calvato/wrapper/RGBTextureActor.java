/*
 * Shows a fixed 320x240 RGB image. setBuffer only stores the bytes. The next draw turns them pixel
 * by pixel into a Pixmap, swaps in a Texture built from it, and clears the buffer. Later draws
 * reuse that texture, tinted with the actor colour.
 */
package com.core.calvato.wrapper;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class RGBTextureActor extends Actor implements EyeActor{

	private long gobject;

	@Override
	public long getGobject() {
		return gobject;
	}

	@Override
    public String ToString() {
        Color c = this.getColor();
        return String.format("RGB name=%s x=%f y=%f w=%f h=%f sx=%f sy=%f c=(%f,%f,%f,%f) v=%b", this.getName(), this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.getScaleX(), this.getScaleY(), c.r, c.g, c.b, c.a, this.isVisible());
    }

	public RGBTextureActor(long GObject) {
		gobject = GObject;
	}

	private Texture texture = null;
	private byte buffer[] = null;

	public void setTexture(Texture text){
		texture = text;
	}

	public void setBuffer(byte[] psArray){
		buffer = psArray;
	}

	public void draw(Batch batch, float parentAlpha){

		// Converts a pending 320x240 RGB buffer into a new texture
		if (buffer != null) {
			Pixmap pixmap = new Pixmap(320, 240, Pixmap.Format.RGB888);

			for(int i =0; i < 320; i++){
				for(int j=0; j < 240; j++)
				{
					// Row-major offset with three bytes per pixel: pixel (i=2, j=1) starts at 2*3
					// + 1*3*320 = 966, so the buffer needs at least 320*240*3 = 230400 bytes. The
					// & 0xFF masks read signed bytes as 0..255.
					int x = i*3 + j*3*320;
					Color color = new Color((buffer[x] & 0xFF) / 255f, (buffer[x+1] & 0xFF) / 255f, (buffer[x+2] & 0xFF) / 255f, 1f);
					pixmap.setColor(color);
					pixmap.drawPixel(i, j);
				}
			}
			// The old texture is disposed before its reference is overwritten, releasing its GPU
			// memory.
			if (texture != null) {
				texture.dispose();
			}
			buffer = null;

			this.texture = new Texture(pixmap);
			pixmap.dispose();
		}

		if(this.texture != null){
			// The batch colour is copied, tinted for this draw and restored after it. The image is
			// drawn at the texture's own size, not the actor's width and height.
			Color bkp = batch.getColor().cpy();
			batch.setColor(getColor().r, getColor().g, getColor().b, getColor().a * parentAlpha);
			batch.draw(this.texture, (int)this.getX(), (int)this.getY(), (int)this.getOriginX(), (int)this.getOriginY(), texture.getWidth(), texture.getHeight(), this.getScaleX(), this.getScaleY(), this.getRotation(), 0, 0, texture.getWidth(), texture.getHeight(), false, false);
			batch.setColor(bkp);

		}

	}

	/**
	 * Set opacity of this drawable object (from 0.0 completly transparent to 1.0 completly opaque)
	 * @param alpha the value
	 */
	public void setOpacity(float alpha){
		this.getColor().a = alpha;
	}

	/**
	 * Does nothing for this actor.
	 */
	public void eyeDraw(Batch batch, float parentAlpha, float x, float y, float originX, float originY, float width, float height, float scaleX, float scaleY, float rotation) {
    }


}
