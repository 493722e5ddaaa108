/*
 * Draws one texture through the scene2d batch. The texture comes either from an internal file or
 * from raw pixel bytes. Both loaders create a new Texture, register it with
 * EyeGraphicsManager.AddTexture, and size the actor to the texture's pixel dimensions. draw
 * forwards the actor's own transform to eyeDraw, which also accepts a transform supplied by the
 * caller. Nothing is drawn until a loader has run.
 */
package com.core.calvato.wrapper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TextureActor extends Actor implements EyeActor {
	
	private long gobject;
	@Override
	public long getGobject() {
		return gobject;
	}

	@Override
	public String ToString() {
		Color c = this.getColor();
		return String.format("TEXTURE name=%s x=%f y=%f w=%f h=%f sx=%f sy=%f c=(%f,%f,%f,%f) v=%b", this.getName(), this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.getScaleX(), this.getScaleY(), c.r, c.g, c.b, c.a, this.isVisible());
	}
	
	public TextureActor(long GObject){
		this.gobject = GObject;
		this.setTouchable(Touchable.disabled);
	}
	
	private Texture texture;
	public void SetFilename(String path) {
		texture = new Texture(Gdx.files.internal(path));

        EyeGraphicsManager.AddTexture(texture);


		super.setWidth(texture.getWidth());
		super.setHeight(texture.getHeight());
	}
	
	public void SetImage(byte[] buffer, int width, int height, int bpp)
	{
		// The bytes go into a direct buffer because glTexImage2D reads native memory. The position
		// is reset to 0 after put so the upload starts at the first byte.
		ByteBuffer buff = ByteBuffer.allocateDirect(buffer.length);
		buff.order(ByteOrder.nativeOrder());
		buff.put(buffer, 0, buffer.length);
		((Buffer) buff).position(0);
		
		// Only bpp 4 selects RGBA; every other value, including 3, is treated as packed RGB.
		Pixmap.Format format = bpp==4?Pixmap.Format.RGBA8888:Pixmap.Format.RGB888;
		texture = new Texture(width, height, format);

        EyeGraphicsManager.AddTexture(texture);

		Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, texture.getTextureObjectHandle());
		// Uploads in the texture's format (RGBA for bpp 4, RGB otherwise), so the buffer holds
		// width*height*bpp bytes.
		Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, Pixmap.Format.toGlFormat(format), width, height, 0, Pixmap.Format.toGlFormat(format), GL20.GL_UNSIGNED_BYTE, buff);
		// Unbinding leaves no texture bound on the active unit for the code that follows.
		Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
		
		super.setWidth(texture.getWidth());
		super.setHeight(texture.getHeight());
	}
	
	public void draw(Batch batch, float parentAlpha){
        this.eyeDraw(batch, parentAlpha, this.getX(), this.getY(), this.getOriginX(), this.getOriginY(), this.getWidth(), this.getHeight(), this.getScaleX(), this.getScaleY(), this.getRotation());
	}

	/**
	 * Set opacity of this drawable object (from 0.0 completly transparent to 1.0 completly opaque)
	 * @param alpha the value
     */
	public void setOpacity(float alpha){
		this.getColor().a = alpha;
	}

	public void eyeDraw(Batch batch, float parentAlpha, float x, float y, float originX, float originY, float width, float height, float scaleX, float scaleY, float rotation) {
		if (texture != null) {

			// Blending is turned on so the alpha set below actually fades the texture.
			batch.enableBlending();

            // alphaBkp is a copy of the batch colour, so setting it afterwards restores the
            // caller's alpha.
            Color alphaBkp = batch.getColor().cpy();

			// getColor returns the batch's own colour object, so only its alpha changes. The RGB
			// tint stays as the caller set it, and the actor's alpha is multiplied by the
			// parent's.
			Color c = batch.getColor();
			c.a =  this.getColor().a * parentAlpha;
			batch.setColor(c);

			// The final true flips the image vertically, and the source rectangle always covers
			// the whole texture.
			batch.draw(texture, x, y, originX, originY, width, height, scaleX, scaleY, rotation, 0, 0, texture.getWidth(), texture.getHeight(), false, true);

            batch.setColor(alphaBkp);
		}
	}

	
}
