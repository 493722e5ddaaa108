/*
 * Shows planar YUV frames by converting them to RGB on the GPU. SetImage checks that a frame holds
 * a full-size Y plane followed by quarter-size U and V planes. It recreates three single-channel
 * textures when the size changes and keeps only the newest buffer. eyeDraw uploads that pending
 * buffer into the textures and binds them to units 0 to 2. It then draws the Y texture with a
 * shader that samples all three. Each buffer goes to EyeBackend.FreeByteBuffer once it is
 * replaced, rejected or uploaded.
 */
package com.core.calvato.wrapper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.core.calvato.EyeBackend;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class YUVTextureActor extends Actor implements EyeActor {

    private long gobject;

    @Override
    public long getGobject() {
        return gobject;
    }

    @Override
    public String ToString() {
        Color c = this.getColor();
        return String.format("YUV2 name=%s x=%f y=%f w=%f h=%f sx=%f sy=%f c=(%f,%f,%f,%f) v=%b", this.getName(), this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.getScaleX(), this.getScaleY(), c.r, c.g, c.b, c.a, this.isVisible());
    }

    public YUVTextureActor(float screenWidth, float screenHeight, long GObject) {

        gobject = GObject;
        this.setTouchable(Touchable.disabled);

        // The vertex shader passes only the position and texture coordinate. a_color is declared
        // but not used, so the batch tint has no effect and alpha comes solely from eye_alpha.
        String vertexShader = "attribute vec4 a_position;                         \n"
                + "attribute vec4 a_color;                            \n"
                + "attribute vec2 a_texCoord0;                        \n"
                + "uniform mat4 u_projTrans;                          \n"
                + "varying vec2 v_texCoord0;                          \n"
                + "void main(){                                       \n"
                + "   gl_Position = u_projTrans * a_position;         \n"
                + "   v_texCoord0 = a_texCoord0;                      \n"
                + "}                                                  \n";

        // Each plane is read from its texture's red channel. Luma is shifted by 0.0625 (16/256)
        // and scaled by 1.164, and chroma is centred on 0.5. Example: y=0.0625 with u=v=0.5 gives
        // r=g=b=0, black; y=0.9219 with neutral chroma gives about 1.0, white.
        String fragmentShader = "#ifdef GL_ES                                       \n"
                + "precision highp float;                             \n"
                + "#endif                                             \n"
                + "varying vec2 v_texCoord0;                          \n"
                + "uniform sampler2D u_texture;                       \n"
                + "uniform sampler2D uu_texture;                      \n"
                + "uniform sampler2D uv_texture;                      \n"
                + "uniform float eye_alpha;                           \n"
                + "void main (void){                                  \n"
                + "   float r, g, b, y, u, v;                         \n"

                + "   y = 1.1640625 * (texture2D(u_texture, v_texCoord0).r - 0.0625);         \n"
                + "   u = texture2D(uu_texture, v_texCoord0).r - 0.5;  \n"
                + "   v = texture2D(uv_texture, v_texCoord0).r - 0.5;  \n"

                + "   r = y + 1.59765625 * v;                         \n"
                + "   g = y - 0.390625 * u - 0.8125 * v;              \n"
                + "   b = y + 2.015625 * u;                           \n"

                + "   gl_FragColor = vec4(r, g, b, eye_alpha);        \n"
                + "}                                                  \n";

        shader = new ShaderProgram(vertexShader, fragmentShader);

        EyeGraphicsManager.AddShader(shader);
    }

    public void draw(Batch batch, float parentAlpha) {
        this.eyeDraw(batch, parentAlpha, this.getX(), this.getY(), this.getOriginX(), this.getOriginY(), this.getWidth(), this.getHeight(), this.getScaleX(), this.getScaleY(), this.getRotation());
    }

    /**
     * Y is full size while U and V are half width and half height. All three are created together
     * in SetImage and stay null until the first valid frame.
     */
    Texture yTexture;
    Texture uTexture;
    Texture vTexture;

    ShaderProgram shader;

    /**
     * -1 never matches an accepted size, so the first valid frame always takes the size-change
     * branch and creates the textures.
     */
    private int width  = -1;
    private int height = -1;

    private boolean disposed = false;

    private void freeYUVTextures(){
        if(yTexture != null){
            yTexture.dispose();
        }
        if(uTexture != null) {
            uTexture.dispose();
        }
        if(vTexture != null) {
            vTexture.dispose();
        }
    }

    private ByteBuffer buffer = null;

    /**
     * Position and limit narrow the shared buffer to one plane, so glTexImage2D reads exactly that
     * plane's bytes. The unit is activated before bind so the texture lands on it. GL_LUMINANCE
     * spreads each byte over r, g and b, which is why the shader reads .r.
     */
    private static void fillTexture(ByteBuffer buffer, int position, int limit, int width, int height, int textureId, Texture texture) {
        Gdx.gl.glActiveTexture(textureId);
        texture.bind();
        ((Buffer) buffer).position(position);
        ((Buffer) buffer).limit(limit);
        Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL20.GL_LUMINANCE, width, height, 0,
                GL20.GL_LUMINANCE, GL20.GL_UNSIGNED_BYTE, buffer);
    }

    public void SetImage(ByteBuffer b, int width, int height) {

        // The capacity must be exactly one Y plane plus two quarter planes: 640x480 needs
        // 640*3*480/2 = 460800 bytes. Any other buffer is handed straight to
        // EyeBackend.FreeByteBuffer, and the current image is kept.
        if (b != null && width > 0 && height > 0 && b.capacity() == width * 3 * height / 2) {
            int halfWidth = width / 2;
            int halfHeight = height / 2;

            if ((width != this.width) || (height != this.height)) {
                // Texture size change
                Gdx.app.log("SetImage", String.format("size change from %dx%d to %dx%d", this.width, this.height, width, height));

                this.width  = width;
                this.height = height;
                super.setWidth(this.width);
                super.setHeight(this.height);

                freeYUVTextures();

                yTexture = new Texture(width,  height, Pixmap.Format.Intensity);
                uTexture = new Texture(halfWidth,  halfHeight, Pixmap.Format.Intensity);
                vTexture = new Texture(halfWidth,  halfHeight, Pixmap.Format.Intensity);


                EyeGraphicsManager.AddTexture(yTexture);

                EyeGraphicsManager.AddTexture(uTexture);

                EyeGraphicsManager.AddTexture(vTexture);

            }

            // A frame not yet drawn is released and dropped, so at most one pending buffer is held
            // and the newest frame wins.
            if ( this.buffer != null )
                EyeBackend.FreeByteBuffer( this.buffer );
            this.buffer = b;

        } else {
            EyeBackend.FreeByteBuffer( b );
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
     * Draws this object using the internal LibGDX SpriteBatch. Also call by draw()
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

        if (yTexture != null && uTexture != null && vTexture != null && !this.disposed) {

            // The upload happens during drawing, and the buffer is then released and cleared. Each
            // frame is uploaded once, and later draws reuse the textures.
            if (this.buffer != null && this.buffer.capacity() > 0) {

                int texture_width  = this.width;
                int texture_height = this.height;
                int halfWidth = this.width / 2;
                int halfHeight = this.height / 2;


                int position = 0;
                // The planes sit back to back: for 640x480, Y spans bytes 0 to 307200, U 307200 to
                // 384000, and V 384000 to 460800.
                int limit = texture_width * texture_height;

                fillTexture(this.buffer, position, limit, texture_width, texture_height, GL20.GL_TEXTURE0, yTexture);

                position = limit;
                limit += halfWidth * halfHeight;

                fillTexture(this.buffer, position, limit, halfWidth, halfHeight, GL20.GL_TEXTURE1, uTexture);

                position = limit;
                limit += halfWidth * halfHeight;

                fillTexture(this.buffer, position, limit, halfWidth, halfHeight, GL20.GL_TEXTURE2, vTexture);

                EyeBackend.FreeByteBuffer( this.buffer );
                this.buffer = null;
            }

            // U and V are bound to units 1 and 2 to match the sampler uniforms set below. Unit 0
            // is made active last because the batch binds the Y texture there as u_texture.
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
            uTexture.bind();
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2);
            vTexture.bind();
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);

            // Setting the shader on the batch binds it, so the uniforms written next apply to it.
            // Restoring the default shader afterwards lets later actors render normally.
            batch.setShader(shader);
            shader.setUniformi("uu_texture", 1);
            shader.setUniformi("uv_texture", 2);
            shader.setUniformf("eye_alpha", this.getColor().a * parentAlpha);

            // U and V are sampled with the Y texture's coordinates, so all three planes line up.
            // The final true flips the image vertically.
            batch.draw(yTexture, x, y, originX, originY, width, height, scaleX, scaleY, rotation, 0, 0, yTexture.getWidth(), yTexture.getHeight(), false, true);

            batch.setShader(null);

            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        }

    }

    /**
     * On garbage collection, the three textures are freed and the actor is marked disposed so
     * eyeDraw skips it. Errors from the superclass finalizer are only printed.
     */
    @Override
    public void finalize() {
        Gdx.app.log("YUVTexture", "YUVTexture finalize");
        freeYUVTextures();
        this.disposed = true;
        try {
            super.finalize();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

}
