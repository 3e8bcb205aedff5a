/*
 * Game subclass that creates the shared batch and fill viewport, then shows the wallpaper or the
 * settings screen depending on the constructor flag. resize refits both before the active screen
 * hears of the new size.
 */
package com.melvivel.live_wallpaper.abstract_material;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.FillViewport;

/**
 * Creates the wallpaper screen, or in settings mode the settings screen, and holds what both
 * share: the batch and the viewport that stretches the wallpaper over the window.
 */
public class LWMain extends Game {
    public SpriteBatch batch;
    public FillViewport fillViewport;

    private final boolean settings;

    public LWMain(boolean settings) {
        this.settings = settings;
    }

    @Override
    public void create() {
        batch = new SpriteBatch();
        fillViewport = new FillViewport(LWGlobal.WIDTH, LWGlobal.HEIGHT);
        setScreen(settings ? new LWScreenSettings(this) : new LWScreen(this));
    }

    @Override
    public void resize(int width, int height) {
        // Centring the camera keeps the 1080x1920 world filling the window, cropped on one axis
        // when the window's aspect ratio differs.
        fillViewport.update(width, height, true);
        batch.setProjectionMatrix(fillViewport.getCamera().combined);
        super.resize(width, height);
    }

    @Override
    public void dispose() {
        super.dispose();
        // Game's own dispose only hides the current screen, so the screen is released here.
        screen.dispose();
        batch.dispose();
    }
}
