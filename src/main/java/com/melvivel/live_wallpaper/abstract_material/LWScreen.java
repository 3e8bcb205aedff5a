/*
 * Renders a shader-driven wallpaper in two passes. Each frame the background texture is drawn
 * through a custom shader into an off-screen frame buffer scaled by the stored quality factor.
 * That buffer is then stretched to full size with the batch's default shader. Every shader input
 * is read from the shared "Settings" preferences on each frame, so values written elsewhere take
 * effect on the next render. The constructor must seed defaults before sizing the buffer, and
 * resume rebuilds the buffer from the current quality.
 */
package com.melvivel.live_wallpaper.abstract_material;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;

public class LWScreen implements Screen {
    public final LWMain main;

    /**
     * Off-screen target sized to LWGlobal.WIDTH and HEIGHT times the quality preference; resume
     * and subclasses replace it, so it is neither private nor final.
     */
    public FrameBuffer frameBuffer;
    public Preferences preferences;

    private Texture image;
    private ShaderProgram shaderProgram;

    /**
     * Animation phase passed to the shader; render keeps it between 0 and about 2π.
     */
    private float time = 0f;
    LWScreen (final LWMain main) {
        this.main = main;

        LWGlobal.initConnection();
        LWGlobal.checkConnection();

        preferences = Gdx.app.getPreferences("Settings");

        // Must run before the frame buffer is built, because getFloat returns 0 for a missing key
        // and a first launch would otherwise size the buffer from a quality of 0.
        initCustomizationDefaults();

        // Pixel size is the screen size times quality, floored; a width of 1000 at the default
        // quality of 0.5 gives 500.
        frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888,
                MathUtils.floor(LWGlobal.WIDTH * preferences.getFloat("quality")),
                MathUtils.floor(LWGlobal.HEIGHT * preferences.getFloat("quality")), false);

        image = new Texture(Gdx.files.internal("background.jpg"));

        // With pedantic off, setting a uniform the compiled shader lacks is ignored instead of
        // throwing.
        ShaderProgram.pedantic = false;

        shaderProgram = new ShaderProgram(Gdx.files.internal("shaders/v.vsh"), Gdx.files.internal("shaders/f.fsh"));

        // A failed compile is only logged, and construction continues with the uncompiled program.
        if (!shaderProgram.isCompiled()) {
            Gdx.app.log("SHADER", "NO COMPILE!");
            Gdx.app.log("SHADER", "log:\n" + shaderProgram.getLog());
        }

        main.batch.setShader(shaderProgram);
    }
    @Override
    public void render(float delta) {
        // Advances the phase by delta scaled by the speed preference until it reaches 2π, then
        // resets it to 0 on the following frame, giving a repeating cycle; at the default speed of
        // 0.33 one cycle takes about 19 seconds.
        if (time < MathUtils.PI2) {
            time += delta*preferences.getFloat("speed");
        } else {
            time = 0f;
        }

        if (frameBuffer != null) {
            frameBuffer.begin();

            // The shader is reattached every frame because the second pass below clears it with
            // setShader(null).
            main.batch.setShader(shaderProgram);

            // The program is bound so the uniforms can be written; batch.begin later binds the
            // same program, which keeps these values.
            shaderProgram.begin();

            shaderProgram.setUniformf("time", time);
            shaderProgram.setUniformf("sections", preferences.getFloat("sections"));
            shaderProgram.setUniformf("position", preferences.getFloat("position"));
            shaderProgram.setUniformf("offset", preferences.getFloat("offset"));

            // Each colour uniform is assembled from three separate R, G and B preference keys.
            shaderProgram.setUniformf("color1", preferences.getFloat("color1R"), preferences.getFloat("color1G"), preferences.getFloat("color1B"));
            shaderProgram.setUniformf("color2", preferences.getFloat("color2R"), preferences.getFloat("color2G"), preferences.getFloat("color2B"));
            shaderProgram.setUniformf("color3", preferences.getFloat("color3R"), preferences.getFloat("color3G"), preferences.getFloat("color3B"));
            shaderProgram.setUniformf("color4", preferences.getFloat("color4R"), preferences.getFloat("color4G"), preferences.getFloat("color4B"));
            shaderProgram.setUniformf("color5", preferences.getFloat("color5R"), preferences.getFloat("color5G"), preferences.getFloat("color5B"));

            shaderProgram.end();

            main.batch.begin();

            // First pass: the background is drawn at full logical size while the smaller frame
            // buffer is bound, so it is rendered at the reduced resolution.
            main.batch.draw(image, 0, 0, LWGlobal.WIDTH, LWGlobal.HEIGHT);

            main.batch.end();

            frameBuffer.end();
        }

        // Below a quality of 0.2 the buffer is upscaled with nearest filtering, giving sharp
        // blocky pixels instead of interpolated blur.
        if (preferences.getFloat("quality") < 0.2f) {
            frameBuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }

        // Second pass: restores the screen viewport, then draws the buffer's texture with the
        // default shader, stretched back to full size.
        main.fillViewport.apply();

        main.batch.setShader(null);

        main.batch.begin();

        main.batch.draw(frameBuffer.getColorBufferTexture(), 0, 0, LWGlobal.WIDTH, LWGlobal.HEIGHT);

        main.batch.end();
    }

    /**
     * Writes a default only for each absent key and leaves existing values alone, so user choices
     * survive restarts; one flush at the end persists them all.
     */
    private void initCustomizationDefaults() {
        if (!preferences.contains("color1R")) preferences.putFloat("color1R", 0.333f);
        if (!preferences.contains("color1G")) preferences.putFloat("color1G", 0.384f);
        if (!preferences.contains("color1B")) preferences.putFloat("color1B", 0.439f);

        if (!preferences.contains("color2R")) preferences.putFloat("color2R", 0.305f);
        if (!preferences.contains("color2G")) preferences.putFloat("color2G", 0.803f);
        if (!preferences.contains("color2B")) preferences.putFloat("color2B", 0.768f);

        if (!preferences.contains("color3R")) preferences.putFloat("color3R", 0.780f);
        if (!preferences.contains("color3G")) preferences.putFloat("color3G", 0.956f);
        if (!preferences.contains("color3B")) preferences.putFloat("color3B", 0.392f);

        if (!preferences.contains("color4R")) preferences.putFloat("color4R", 1.000f);
        if (!preferences.contains("color4G")) preferences.putFloat("color4G", 0.419f);
        if (!preferences.contains("color4B")) preferences.putFloat("color4B", 0.419f);

        if (!preferences.contains("color5R")) preferences.putFloat("color5R", 0.768f);
        if (!preferences.contains("color5G")) preferences.putFloat("color5G", 0.301f);
        if (!preferences.contains("color5B")) preferences.putFloat("color5B", 0.345f);

        if (!preferences.contains("sections")) preferences.putFloat("sections", 4);
        if (!preferences.contains("position")) preferences.putFloat("position", 0.800f);
        if (!preferences.contains("offset")) preferences.putFloat("offset", 1.000f);
        if (!preferences.contains("speed")) preferences.putFloat("speed", 0.330f);

        if (!preferences.contains("quality")) preferences.putFloat("quality", 0.500f);

        preferences.flush();
    }


    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void pause() {

    }

    /**
     * Rebuilds the frame buffer from the current quality preference, unbinding and disposing the
     * old one first.
     */
    @Override
    public void resume() {
        if (frameBuffer != null){
            frameBuffer.end();
            frameBuffer.dispose();
        }

        frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888,
                MathUtils.floor(LWGlobal.WIDTH*preferences.getFloat("quality")),
                MathUtils.floor(LWGlobal.HEIGHT*preferences.getFloat("quality")), false);
    }

    /**
     * Releases the texture, frame buffer and shader program this screen created; the batch belongs
     * to main and is not disposed here.
     */
    @Override
    public void dispose() {
        image.dispose();
        frameBuffer.dispose();
        shaderProgram.dispose();
    }
}
