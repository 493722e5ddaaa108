package com.core.calvato.wrapper;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

/**
 * Label wrapper that ignores touch input and is sized to its text.
 */
public class TextActor extends Label implements EyeActor {

    private long gobject;

    @Override
    public long getGobject() {
        return gobject;
    }

    public TextActor(long GObject, Skin skin) {
        // A single space gives the label a nonzero preferred size before any text is set.
        super(" ", skin, "default");
        this.gobject = GObject;
        this.setTouchable(Touchable.disabled);
        this.setWidth(this.getPrefWidth());
        this.setHeight(this.getPrefHeight());
    }

    /**
     * Only codes 1 and 2 change the style; any other value leaves the current style as it is.
     */
    public void SetFont(Skin skin, int fontName) {
        if ( fontName == 1 ) {
            super.setStyle( skin.get("mapobject", LabelStyle.class ) );
        } else if ( fontName == 2 ) {
            super.setStyle( skin.get("mapobject-italic", LabelStyle.class ) );
        }
    }

    @Override
    public String ToString() {
		Color c = this.getColor();
        return String.format("TEXT name=%s x=%f y=%f w=%f h=%f sx=%f sy=%f c=(%f,%f,%f,%f) v=%b, text=%s", this.getName(), this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.getScaleX(), this.getScaleY(), c.r, c.g, c.b, c.a, this.isVisible(),this.getText().toString());
    }

    public void SetEyeText(String text) {
        this.setText(text);
        // pack resizes the label to the new text so width and height match what is drawn.
        this.pack();
    }

    /**
     * Set opacity of this drawable object (from 0.0 completly transparent to 1.0 completly opaque)
     * @param alpha the value
     */
    public void setOpacity(float alpha){
        this.getColor().a = alpha;
    }

    /**
     * Draws this label at the given position and scale, then restores its own position and scale.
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
        // Position and scale are saved because this draws the label somewhere else and must leave
        // the actor as it was.
        float bkpx = this.getX();
        float bkpy = this.getY();
        float bkpsx = this.getScaleX();
        float bkpsy = this.getScaleY();
        this.setX(x);
        this.setY(y);
        this.setScale(scaleX, scaleY);
        // The origin is not saved or restored, so the passed origin stays on the actor after this
        // call.
        this.setOrigin(originX, originY);

        this.draw(batch, parentAlpha);

        this.setX(bkpx);
        this.setY(bkpy);
        this.setScale(bkpsx, bkpsy);
    }

}
