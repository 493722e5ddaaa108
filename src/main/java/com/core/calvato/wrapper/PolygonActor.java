/*
 * Fills a polygon given as a flat x,y list of inner points, and can add a border band out to a
 * matching list of outer points. Each part is a textured PolygonSprite drawn through the actor's
 * own PolygonSpriteBatch. Setters mark the shape dirty, and the next eyeDraw rebuilds the sprites
 * from one-pixel textures tinted with the fill or border colour times opacity and parent alpha.
 * Those textures are registered with EyeGraphicsManager for later release. Hit testing uses the
 * inner points captured at the last rebuild.
 */
package com.core.calvato.wrapper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonRegion;
import com.badlogic.gdx.graphics.g2d.PolygonSprite;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.ShortArray;

import java.util.ArrayList;
import java.util.List;

public class PolygonActor extends GroupActor{
	
	List<PolygonSprite> sprites = null;
	PolygonSpriteBatch polyBatch = null;
	
	private float borderWidth = 0f;
	private Color borderColor = new Color(0.0f,0.0f,0.0f,0.0f);
	private float opacity = 1.0f;	
	private boolean dirty = true;
	private long gobject;
	/**
	 * Flat lists of boxed floats alternating x and y. The inner list is the fill outline, and each
	 * outer point pairs with the inner point at the same index.
	 */
	ArrayList<Object> outerPoints = null;
	private ArrayList<Object> innerPoints = null;
	/**
	 * The inner points as a float array, refreshed on each rebuild; it is null until the first
	 * rebuild, so hit returns null before then.
	 */
	private float[] ip = null;
	
	public PolygonActor(long GObject) {
		super(GObject);
		polyBatch = new PolygonSpriteBatch();
		gobject = GObject;
		// Starts untouchable, so hit reports the polygon only when asked to ignore touchability or
		// after setReactive(true).
		setTouchable(Touchable.disabled);
	}
	
	public long getGobject(){
		return gobject;
	}
	
	public String ToString(){
		Color c = this.getColor();
		return String.format("POLYGON %d name=%s x=%f y=%f w=%f h=%f sx=%f sy=%f op=%f c=(%f,%f,%f,%f) bc=(%f,%f,%f,%f) bw=%f v=%b", 
				gobject,getName(),getX(),getY(),getWidth(),getHeight(),getScaleX(),getScaleY(),opacity,
				c.r,c.g,c.b,c.a,borderColor.r,borderColor.g,borderColor.b,borderColor.a,borderWidth,isVisible());
	}
	
	public void setOuterPoints(ArrayList<Object> outerPoints){
		this.outerPoints = outerPoints;
		dirty = true;
	}
	
	public void setInnerPoints(ArrayList<Object> innerPoints){
		this.innerPoints = innerPoints;
		dirty = true;
	}
	
	public void setBorderWidth(float width){
		// The sign is dropped, so -3 and 3 give the same border.
		borderWidth = Math.abs(width);
		dirty = true;
	}
	
	public float getBorderWidth(){
		return borderWidth;
	}
	
	public void setBorderColor(Color color){
		dirty = true;
		borderColor = color;
	}
	
	public Color getBorderColor(){
		return borderColor;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		eyeDraw(batch, parentAlpha,getX(),getY(),getOriginX(),getOriginY(),getWidth(),getHeight(),getScaleX(),getScaleY(),getRotation());
	}

	@Override
	public boolean remove() {
		// A removed polygon is not drawn again (a clone skips a source off the stage), so its own
		// batch is released here.
		polyBatch.dispose();
		return super.remove();
	}
	
	@Override
	public void setOpacity(float opacity){
		this.opacity = opacity;
		dirty = true;
	}
	
	public float getOpacity(){
		return opacity;
	}
	
	@Override
	public void setColor(Color color){
		super.setColor(color);
		dirty = true;
	}
	
	@Override
	public void setColor(float r, float g, float b, float a){
		super.setColor(r, g, b, a);
		dirty = true;
	}
	
	@Override
	public Actor hit(float x, float y, boolean touchable) {
		PolygonActor actor = null; 
		if((!touchable || this.getTouchable() == Touchable.enabled)){
			if (ip != null){
				boolean inside = Intersector.isPointInPolygon(ip, 0, ip.length, x, y);
				if(inside){
					actor = this;
				}
			}
		}
		// Children are never hit-tested here; the result is this polygon or null.
		return actor;
	}

	@Override
	public void eyeDraw(Batch batch, float parentAlpha, float x, float y, float originX,float originY, 
			float width, float height,float scaleX, float scaleY, float rotation) {
		// Nothing is drawn without inner points, or when a border is wanted but the outer list is
		// missing or differs in length from the inner one.
		if(innerPoints == null || 
		  (borderWidth > 0 && (outerPoints == null || innerPoints.size() != outerPoints.size()))){
			return;
		}
		
		if(dirty){
			Gdx.app.log("Polygon","dirty poly: "+ToString());
			sprites = new ArrayList<PolygonSprite>();
			ip = new float[innerPoints.size()];
			int i=0;
			for(i=0;i<innerPoints.size();i++){
				ip[i] = (float)innerPoints.get(i);
			}
			
			// A fully transparent fill colour adds no fill sprite. The alpha baked into the
			// texture is fixed at rebuild time, so a later change in parentAlpha shows only after
			// something marks the shape dirty.
			if(this.getColor().a > 0){
				Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
				Color c = new Color(getColor());
				c.a *= opacity * parentAlpha;
				pixmap.setColor(c);
				pixmap.drawPixel(0, 0);
				Texture temp = new Texture(pixmap);
				pixmap.dispose();
				// Each rebuild creates and registers new textures, which are released only by
				// EyeGraphicsManager.Clear.
				EyeGraphicsManager.AddTexture(temp);
				TextureRegion innerRegion = new TextureRegion(temp);
				sprites.add(buildPolygonSprite(ip,innerRegion));
			}
		
			if(borderWidth > 0 && borderColor.a > 0){
				Pixmap pixmap2 = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
				Color bc = new Color(borderColor);
				bc.a *= opacity * parentAlpha;
				pixmap2.setColor(bc);
				pixmap2.drawPixel(0, 0);
				Texture temp = new Texture(pixmap2);
				pixmap2.dispose();
				EyeGraphicsManager.AddTexture(temp);
				TextureRegion outerRegion = new TextureRegion(temp);
			
				// Each edge becomes one quad: inner i, inner i+1, outer i+1, outer i, with the
				// last edge wrapping to point 0. Four points (eight floats) make four quads.
				for(i = 0;i<outerPoints.size()/2;i++){
					int nextIndex = i == outerPoints.size()/2 -1 ? 0 :i+1;
					float[] edge = {(float)innerPoints.get(i*2),(float)innerPoints.get(i*2+1),
									(float)innerPoints.get(nextIndex*2),(float)innerPoints.get(nextIndex*2+1),
						            (float)outerPoints.get(nextIndex*2),(float)outerPoints.get(nextIndex*2+1),
						            (float)outerPoints.get(i*2),(float)outerPoints.get(i*2+1)};
					sprites.add(buildPolygonSprite(edge,outerRegion));
				}
			}
			dirty = false;
		}
		// The caller's batch is ended so polyBatch can draw with its projection and transform,
		// then restarted at the end so the caller can keep drawing.
		batch.end();
		
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA,GL20.GL_ONE_MINUS_SRC_ALPHA);
		
		polyBatch.setProjectionMatrix(batch.getProjectionMatrix());
		polyBatch.setTransformMatrix(batch.getTransformMatrix());
		
		float offsetX = originX * scaleX - originX;
		float offsetY = originY * scaleY - originY;
		// Sprites sit at 0,0, so their position comes only from the copied transform matrix; scale
		// and rotation are set on each sprite.
		for(PolygonSprite poly : sprites) 
	      	drawPolygonSprite(poly,0,0,scaleX,scaleY,rotation);
		
		//use original batch to continue
		batch.begin();
	}
	
	private PolygonSprite buildPolygonSprite(float[] vertices, TextureRegion region){
	   	// Ear clipping triangulates a simple polygon given as x,y pairs, and the resulting indices
	   	// plus the vertices form the region.
	   	EarClippingTriangulator triangulator = new EarClippingTriangulator();
	   	ShortArray triangles = triangulator.computeTriangles(vertices);

	   	return new PolygonSprite(new PolygonRegion(region,vertices,triangles.toArray()));
   	}
	
	private void drawPolygonSprite(PolygonSprite sprite, float x, float y,float scaleX, float scaleY,float rotation){
		// Each sprite gets its own begin and end, so every sprite is flushed separately.
		polyBatch.begin();
		sprite.setPosition(x, y);
		sprite.setScale(scaleX, scaleY);
		sprite.setRotation(rotation);
		sprite.draw(polyBatch);
		polyBatch.end();
	}	
}
