/*
 * A scene2d group tied to an external object handle that adds three things: an optional
 * rectangular clip, a one-shot screen snapshot, and drawing at another actor's geometry. When a
 * clip is set and there are children, draw pushes a scissor rectangle around them. After Snap
 * records a name, the next draw renders into a frame buffer, reads its pixels and passes them to
 * SavePixmapToFile. That method encodes a PNG on a worker thread and posts afterScreenSave back to
 * the render thread. eyeDraw draws the group with borrowed position, origin and scale, then
 * restores its own.
 */
package com.core.calvato.wrapper;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.core.png.PNG;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;

public class GroupActor extends Group implements EyeActor{

	private long gobject;
	private boolean reactive = false;
	private Rectangle clip;

	private String snapshotName = null;
	private String picturesDir = null;	
	private FrameBuffer m_fbo;
	private int cameraId = -1;
	
	public GroupActor(long GObject){
		gobject = GObject;
		setTouchable(Touchable.childrenOnly);
	}
	
	public long getGobject(){
		return gobject;
	}
	
	/**
	 * A reactive group takes touches itself; otherwise only its children are hit-tested.
	 */
	public void setReactive(boolean reactive){
		if(reactive == true){
			this.setTouchable(Touchable.enabled);
		}else{
			this.setTouchable(Touchable.childrenOnly);
		}
		this.reactive = reactive;
	}
	
	public String ToString(){
		Color c = this.getColor();
		if(clip != null){
			return String.format("GROUP name=%s x=%f y=%f w=%f h=%f sx=%f sy=%f c=(%f,%f,%f,%f) clip=(%f,%f,%f,%f) v=%b r=%b", 
					getName(),getX(),getY(),getWidth(),getHeight(),getScaleX(),getScaleY(),
					c.r,c.g,c.b,c.a,clip.x,clip.y,clip.width,clip.height,isVisible(),reactive);
		}else{
			return String.format("GROUP name=%s x=%f y=%f w=%f h=%f sx=%f sy=%f c=(%f,%f,%f,%f) v=%b r=%b", 
					getName(),getX(),getY(),getWidth(),getHeight(),getScaleX(),getScaleY(),
					c.r,c.g,c.b,c.a,isVisible(),reactive);
		}
	}

	@Override
	public void setOpacity(float opacity) {
		this.getColor().a = opacity;
	}
	
	public void setClip(float xoff, float yoff, float width, float height) {	    
		clip = new Rectangle(xoff,yoff,width,height);
	}
	
	public void removeClip(){
		clip = null;
	}
	
	public Rectangle getClip(){
		return clip;
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha){
		boolean toClip = false;
		if (clip != null) {
		  // A group without children pushes and pops no scissor even when a clip is set.
		  if(getChildren().size > 0){
			toClip = true;
		  }
		}
		
		if (toClip) {  
			float tx = getX();
			float ty = getY();
			float sx = getScaleX();
			float sy = getScaleY();
			   
			Actor parent = this;
			Stage stage = getStage();
			if (stage != null) {
				// Walks up the parents, multiplying in their scales and adding each parent's
				// position divided by the scale accumulated so far; the sum is multiplied back by
				// the final scale when the scissor is built.
				while ((parent = parent.getParent()) != null) {
			    	sx *= parent.getScaleX();
			    	sy *= parent.getScaleY();
			       	tx += parent.getX() / sx;
			        ty += parent.getY() / sy;
			    }				   
			}		   
			// Flushes sprites batched before this point so the scissor does not clip them.
			batch.flush();
	
			// Converts stage units to screen pixels; for example, a 1920-pixel-wide screen over a
			// 960-wide stage gives cx 2.
			float cx = Gdx.graphics.getWidth() / getStage().getWidth();
			float cy = Gdx.graphics.getHeight() / getStage().getHeight();
			// The y is taken as the screen height minus the scaled clip y, with a negative height,
			// so the rectangle spans downward from that row.
			ScissorStack.pushScissors(new Rectangle((clip.x+tx)*cx*sx, Gdx.graphics.getHeight() - ((clip.y+ty)*cy*sy),clip.width*cx*sx,-1.0f*clip.height*cy*sy));
		}
		
		int w = Gdx.graphics.getWidth();
		int h = Gdx.graphics.getHeight(); 
		
		if(snapshotName != null){
			Gdx.app.log("Snap",String.format("snap stage w=%f h=%f",getStage().getWidth(),getStage().getHeight()));
			Gdx.app.log("Snap",String.format("snap gdx   w=%d h=%d",Gdx.graphics.getWidth(),Gdx.graphics.getHeight()));
			Gdx.app.log("Snap",String.format("snap self  w=%f h=%f",getWidth(),getHeight()));
			Gdx.app.log("snap","snap step 1");
			// A screen-sized frame buffer is made for each snapshot and disposed later in this
			// same draw, so only this frame's drawing of the group lands in it.
			m_fbo = new FrameBuffer(Pixmap.Format.RGBA8888, w, h, false);
			m_fbo.begin();
		}
		
		super.draw(batch, parentAlpha);
		
		if(snapshotName != null){
			beforeScreenSave();
			
			Gdx.app.log("snap","snap step 2");
			// Pack alignment 1 makes glReadPixels write tightly packed rows, matching the pixmap's
			// RGBA8888 buffer of w*4 bytes per row.
			Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);

			Pixmap pixmap = new Pixmap(w, h,Pixmap.Format.RGBA8888);
			ByteBuffer pixels = pixmap.getPixels();
			// Pixels are read while the frame buffer is still bound, after the batch is flushed into
			// it; they must be read before end().
			batch.flush();
			Gdx.gl.glReadPixels(0, 0, w, h, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, pixels);

			m_fbo.end();
			Gdx.app.log("snap","snap step 3");
			 
			// When storage is available, the pixmap goes to the saving thread, which disposes it;
			// otherwise it is disposed here.
			if (Gdx.files.isExternalStorageAvailable()){
		      String root = String.format("%s", picturesDir);
		      FileHandle calvatoDir = Gdx.files.absolute(root);
		      Gdx.app.log("snap","snap aylookdir1=" + calvatoDir.path());
		      if(!calvatoDir.exists()){
		        calvatoDir.mkdirs();
		        Gdx.app.log("snap","snap aylookdir2=" + calvatoDir.path());
		      }
	    	  String fpath = String.format("%s/%s.png", calvatoDir.path(),snapshotName);
	    	  String fname = String.format("%s.png", snapshotName);
	    	  System.out.println(String.format("snap fpath: %s, fname: %s", fpath,fname));
	    	  SavePixmapToFile(pixmap,fpath,fname,this);
	  		}else{
	  				Gdx.app.log("snap","snap step No external storage available");
	  				pixmap.dispose();
	  		}
	    	  
	    	  Gdx.app.log("snap","snap step 4");
			  m_fbo.dispose();
			  m_fbo = null;
			  // Clearing the name makes the snapshot one-shot, so the next frame draws normally.
			  snapshotName = null;
		}
		// The clipped children are flushed while the scissor is still active, before it is popped.
		if (toClip) {
			batch.flush();
			ScissorStack.popScissors();
		}		
	}
	
	/**
	 * Empty here; it runs while the snapshot frame buffer is bound, after the children are drawn
	 * and before the batch is flushed and read.
	 */
	public void beforeScreenSave(){
		
	}
	
	/**
	 * Empty here; SavePixmapToFile posts exactly one call per snapshot to the render thread.
	 */
	public void afterScreenSave(String filePath,String fileName, byte[] bytes){
	}
	
	/**
	 * PNG encoding runs on a new thread, which then disposes the pixmap; the file is written only on
	 * Android and when encoding succeeded. afterScreenSave is then posted back to the render
	 * thread, and gets null bytes if encoding failed.
	 */
	public static void SavePixmapToFile(final Pixmap pixmap,final String fpath,final String fname,final GroupActor group){
		
		 Gdx.app.log("snap",String.format("snap step save to %s", fpath));
			// The thread is started and not joined, so draw returns before the PNG exists.
			Executors.defaultThreadFactory().newThread(new Runnable() {
        		@Override
        		public void run() {
	        		byte[] bytes = null;
    					try {
    						Gdx.app.log("snap","snap step png begin");
							bytes = PNG.toPNG(pixmap);
							Gdx.app.log("snap","snap step png end");
						} catch (IOException e1) {
							e1.printStackTrace();
						}
    				    pixmap.dispose();
    				    if (bytes != null && Gdx.app.getType() == Application.ApplicationType.Android) {
    				        Gdx.app.log("snap","snap step write begin");
	            			OutputStream stream;
							try {
								stream = Gdx.files.absolute(fpath).write(false);

								try {
									stream.write(bytes);
								} finally {
									stream.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
    				    }
    				    final byte[] imgData = bytes;
    				    Gdx.app.postRunnable(new Runnable() {	
    		                @Override
    		                public void run() {
    		                	group.afterScreenSave(fpath,fname,imgData);
    		                }
    		            });
    				    Gdx.app.log("snap","snap step write end");
        		  }
			}).start();
			
		  
	  }

	@Override
	public void eyeDraw(Batch batch, float parentAlpha, float x, float y,
			float originX, float originY, float width, float height,
			float scaleX, float scaleY, float rotation) {
		    // The six values overwritten below are saved and put back after drawing, so the
		    // group's layout is the same after the call.
		    float bkpx = getX();
		    float bkpy = getY();
		    float bkpsx = getScaleX();
		    float bkpsy = getScaleY();
		    float bkpox = getOriginX();
		    float bkpoy = getOriginY();
			
		    setX(x);
		    setY(y);
		    setOrigin(originX,originY);
		    Gdx.app.log("eyeDraw",String.format("sx=%f w=%f gw=%f sy=%f h=%f gh=%f",scaleX,width,getWidth(),scaleY,height,getHeight()));
		    Gdx.app.log("eyeDraw","sx="+(scaleX * width / getWidth())+", sy="+(scaleY * height / getHeight()));
		    // Example: scaleX 1 and width 200 on a group that is 100 wide give scale 2; a group
		    // with zero width yields a non-finite scale.
		    setScale(scaleX * width / getWidth(),scaleY * height / getHeight());
		    // Drawing goes through draw, so clipping and a pending snapshot also apply to this
		    // borrowed-geometry pass.
		    draw(batch, parentAlpha);
		    
		    setX(bkpx);
		    setY(bkpy);
		    setScale(bkpsx,bkpsy);
		    setOrigin(bkpox,bkpoy);
	}
	
	/**
	 * This only records the request; the capture happens on the next draw, with the timestamp as
	 * the PNG's base name inside picturesDir.
	 */
	public void Snap(String timestamp,String picturesDir){
		snapshotName = timestamp;
		this.picturesDir = picturesDir;
	}
	
}
