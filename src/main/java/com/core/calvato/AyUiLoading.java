/*
 * Shows a looping loading spinner. init loads the skin atlas and picks twelve named regions in
 * order. It builds them into an animation at 0.1 s per frame. draw then advances a running clock
 * each frame and uses it to pick the key frame.
 */
package com.core.calvato;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

/**
 *
 * Gestione Animazione di Loading
 *
 */
public class AyUiLoading extends Table{
    /**
     * Seconds accumulated across draw calls; only draw advances it, so the spinner's phase depends
     * on how long it has been drawn.
     */
    private float elapsedTime = 0;
    protected Animation<TextureRegion> animation;

    private TextureAtlas textureAtlas;
    public AyUiLoading(){
        this.init();
    }

    private void init(){
        textureAtlas = new TextureAtlas(Gdx.files.internal("uiskin.atlas"));

        //run animation
        TextureRegion[] rotateUpFrames = {
                textureAtlas.findRegion("_0000_Layer-12"),
                textureAtlas.findRegion("_0001_Layer-11"),
                textureAtlas.findRegion("_0002_Layer-10"),
                textureAtlas.findRegion("_0003_Layer-9"),
                textureAtlas.findRegion("_0004_Layer-8"),
                textureAtlas.findRegion("_0005_Layer-7"),
                textureAtlas.findRegion("_0006_Layer-6"),
                textureAtlas.findRegion("_0007_Layer-5"),
                textureAtlas.findRegion("_0008_Layer-4"),
                textureAtlas.findRegion("_0009_Layer-3"),
                textureAtlas.findRegion("_0010_Layer-2"),
                textureAtlas.findRegion("_0011_Layer-1")
        };
        // Twelve frames at 0.1 s each give a 1.2 s cycle.
        animation = new Animation<TextureRegion>(0.1f,rotateUpFrames);

        // Makes the table take its parent's size during layout.
        this.setFillParent(true);
    }

    /**
     * With looping on, the frame index is (int)(elapsedTime / 0.1) mod 12. At 1.35 s that is 13
     * mod 12 = 1, the second region. The frame is drawn at fixed batch coordinates (5,5),
     * independent of the table's own position.
     */
    @Override
    public void draw(Batch batch,float parentAlpha){

        //Draw Animation (Off center)
        elapsedTime += Gdx.graphics.getDeltaTime();
        //True animation is looping
        batch.draw(animation.getKeyFrame(elapsedTime,true),5,5);
    }
}
