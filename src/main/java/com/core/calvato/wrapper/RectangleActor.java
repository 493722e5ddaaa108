package com.core.calvato.wrapper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;

/**
 * Actor drawn with a ShapeRenderer as a filled rectangle plus four border strips; it ignores touch
 * input.
 */
public class RectangleActor extends Actor implements EyeActor {

    private long gobject;

    @Override
    public long getGobject() {
        return gobject;
    }

    @Override
    public String ToString() {
        Color c = this.getColor();
        return String.format("RECTANGLE name=%s x=%f y=%f w=%f h=%f sx=%f sy=%f op=%f c=(%f,%f,%f,%f) bc=(%f,%f,%f,%f) bw=%f v=%b", this.getName(), this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.getScaleX(), this.getScaleY(), this.opacity, c.r, c.g, c.b, c.a, this.borderColor.r, this.borderColor.g, this.borderColor.b, this.borderColor.a, this.borderWidth, this.isVisible());
    }

    public RectangleActor(long GObject) {
        // The renderer is handed to the graphics manager at construction, so every instance
        // registers one.
        EyeGraphicsManager.Add(this.shapeRen);
        gobject = GObject;
        this.setTouchable(Touchable.disabled);
    }

    private float borderWidth = 0f;
    private Color borderColor = new Color(0, 0, 0, 0);
    private float opacity = 1f;

    /**
     * Set the rectangle border width
     * @param width The width in pixels
     */
    public void setBorderWidth(float width){
        borderWidth = width;
    }

    /**
     * Get the rectangle border width
     * @return The width in pixels
     */
    public float getBorderWidth(){
        return borderWidth;
    }

    /**
     * Set the rectangle border color
     * @param color The color
     */
    public void setBorderColor(Color color){
        borderColor = color;
    }

    /**
     * Get the rectangle border color
     * @return The color
     */
    public Color getBorderColor(){ return borderColor; }

    public ShapeRenderer shapeRen = new ShapeRenderer();

    /**
     * Draws this rectangle with the actor's own position, size, scale and rotation.
     *
     * @param batch a SpriteBatch already in "begin" state
     * @param parentAlpha Alpha value of the Actor
     */
    public void draw(Batch batch, float parentAlpha){
        this.eyeDraw(batch, parentAlpha, this.getX(), this.getY(), this.getOriginX(), this.getOriginY(), this.getWidth(), this.getHeight(), this.getScaleX(), this.getScaleY(), this.getRotation());
    }

    /**
     * Set opacity of this drawable object (from 0.0 completly transparent to 1.0 completly opaque)
     * @param alpha the value
     */
    public void setOpacity(float alpha){
        this.opacity = alpha;
    }

    /**
     * Get opacity of this drawable object (from 0.0 completly transparent to 1.0 completly opaque)
     * @return value the value
     */
    public float getOpacity(){
        return this.opacity;
    }

    /**
     * Draws this rectangle with the internal LibGDX ShapeRenderer. Also called by draw()
     *
     * @param batch a SpriteBatch already in "begin" state
     * @param parentAlpha Alpha value of the Actor
     * @param x Position (see LibGDX documentation)
     * @param y Position (see LibGDX documentation)
     * @param originX Position (see LibGDX documentation)
     * @param originY Position (see LibGDX documentation)
     * @param width Size (see LibGDX documentation)
     * @param height Size (see LibGDX documentation)
     * @param scaleX Scale (see LibGDX documentation)
     * @param scaleY Scale (see LibGDX documentation)
     * @param rotation Rotation (see LibGDX documentation)
     */
    public void eyeDraw(Batch batch, float parentAlpha, float x, float y, float originX, float originY, float width, float height, float scaleX, float scaleY, float rotation) {
        // The batch must be ended before ShapeRenderer draws and restarted afterwards, since only
        // one can be active at a time.
        batch.end();

        Color c = new Color(this.getColor());
        Color b = new Color(this.borderColor);
        // Copies are tinted so the actor color and border color keep their own alpha; 0.5 alpha at
        // opacity 0.5 and parent 1 draws at 0.25.
        c.a *= this.opacity * parentAlpha;
        b.a *= this.opacity * parentAlpha;

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        Color previousColor = this.shapeRen.getColor();


        // Using the batch's matrices puts the shapes in the same coordinate space as the
        // surrounding sprites.
        this.shapeRen.setProjectionMatrix(batch.getProjectionMatrix());
        this.shapeRen.setTransformMatrix(batch.getTransformMatrix());

        // Shifts the position so scaling appears about the origin: origin 10 at scale 2 moves the
        // rectangle back by 10.
        float dx = originX * scaleX - originX;
        float dy = originY * scaleY - originY;
        this.shapeRen.translate(x - dx, y - dy, 0);

        this.shapeRen.begin(ShapeRenderer.ShapeType.Filled);
        this.shapeRen.setColor(c);
        this.shapeRen.scale(scaleX, scaleY, 1f);
        // Rotation about the z axis; the axis vector is not normalized, which the renderer's
        // rotate is given as is.
        this.shapeRen.rotate(0,0, 0.5f, rotation);

        // The fill is inset by the border width on every side so fill and border never overlap
        // under blending.
        this.shapeRen.rect(this.borderWidth, this.borderWidth, width - 2 * this.borderWidth, height - 2 * this.borderWidth);

        this.shapeRen.setColor(b);
        // Top and bottom strips span the full width; the side strips stop short of them so corners
        // are drawn once.
        this.shapeRen.rect(0, 0, width, this.borderWidth);
        this.shapeRen.rect(0, height - this.borderWidth, width, this.borderWidth);
        this.shapeRen.rect(0, this.borderWidth, this.borderWidth, height - 2 * this.borderWidth);
        this.shapeRen.rect(width - this.borderWidth, this.borderWidth, this.borderWidth, height - 2 * this.borderWidth);

        this.shapeRen.end();

        shapeRen.setColor( previousColor );

        // Restarts the batch, which callers expect to still be in begin state.
        batch.begin();
    }


}
