/*
 * Extends the wallpaper screen with an on-screen customization panel. The constructor builds
 * sliders and buttons bound to the same preference keys the shader reads, then shows the panel.
 * Each frame renders the wallpaper and then the panel, so the UI draws on top. Sliders write
 * straight to preferences, so their changes reach the next frame's uniforms, and the quality
 * slider also rebuilds the frame buffer. A render-time counter, saved on pause and reloaded on
 * resume, sets a review flag after three minutes of use.
 */
package com.melvivel.live_wallpaper.abstract_material;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public class LWScreenSettings extends LWScreen {
    /**
     * Owns the panel's widgets and is disposed together with this screen.
     */
    private LWUI lwui = new LWUI();
    /**
     * Seconds of rendering counted toward the review flag; it goes negative once the flag is set.
     */
    private float review_timer;

    LWScreenSettings(LWMain main) {
        super(main);
        initCustomizationOptions();
        lwui.showCustomization();
        // Restores the count saved by pause, so time spent across sessions adds up.
        review_timer = preferences.getFloat("reviewTimer", 0f);
    }

    @Override
    public void render(float delta) {
        super.render(delta);
        lwui.render(delta);

        // Past 180 seconds the flag is stored and the counter is set to -864000, so it would need
        // another 864180 seconds to fire again; a value of 180.02 triggers it, while 179.99 just
        // adds delta.
        if (review_timer > 180f){
            preferences.putString("review_show", "yes").flush();
            review_timer = -864000f;
        } else {
            review_timer += delta;
        }
    }

    /**
     * Registers the panel content in this order: purchase button, sliders, random button, title,
     * then buttons that each pair an id with a package name.
     */
    public void initCustomizationOptions() {
        lwui.initPurchaseButton();

        // Quality ranges from 0.05 to 1; the listener replaces the frame buffer at once with one
        // sized by the new value and then saves that value, so the next frame renders at the new
        // resolution.
        lwui.initCustomizationSlider("quality", preferences,"quality", 0.05f, 1f, 0.01f, "",
                false, new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        // The old buffer is unbound and freed before its replacement is created.
                        frameBuffer.end();
                        frameBuffer.dispose();
                        Slider slider = (Slider) actor;
                        frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888,
                                MathUtils.floor(LWGlobal.WIDTH*slider.getValue()), MathUtils.floor(LWGlobal.HEIGHT*slider.getValue()), false);
                        preferences.putFloat("quality", slider.getValue());
                        preferences.flush();
                    }
                });
        // Sections moves in whole steps from 1 to 4, and the sliders after it span 0 to 1 in steps
        // of 0.01.
        lwui.initCustomizationSlider("sections", preferences,"sections", 1f, 4f, 1f, "",
                true, null);
        lwui.initCustomizationSlider("position", preferences,"position", 0f, 1f, 0.01f, "",
                true, null);
        lwui.initCustomizationSlider("offset", preferences,"offset", 0f, 1f, 0.01f, "",
                true, null);
        lwui.initCustomizationSlider("speed", preferences,"speed", 0f, 1f, 0.01f, "",
                true, null);
        // Each colour takes three sliders; only the red one carries the colour's label, while the
        // G and B rows pass an empty one.
        lwui.initCustomizationSlider("color1", preferences,"color1R", 0f, 1f, 0.01f, "slider-red",
                true, null);
        lwui.initCustomizationSlider("", preferences,"color1G", 0f, 1f, 0.01f, "slider-green",
                true, null);
        lwui.initCustomizationSlider("", preferences,"color1B", 0f, 1f, 0.01f, "slider-blue",
                true, null);
        lwui.initCustomizationSlider("color2", preferences,"color2R", 0f, 1f, 0.01f, "slider-red",
                true, null);
        lwui.initCustomizationSlider("", preferences,"color2G", 0f, 1f, 0.01f, "slider-green",
                true, null);
        lwui.initCustomizationSlider("", preferences,"color2B", 0f, 1f, 0.01f, "slider-blue",
                true, null);
        lwui.initCustomizationSlider("color3", preferences,"color3R", 0f, 1f, 0.01f, "slider-red",
                true, null);
        lwui.initCustomizationSlider("", preferences,"color3G", 0f, 1f, 0.01f, "slider-green",
                true, null);
        lwui.initCustomizationSlider("", preferences,"color3B", 0f, 1f, 0.01f, "slider-blue",
                true, null);
        lwui.initCustomizationSlider("color4", preferences,"color4R", 0f, 1f, 0.01f, "slider-red",
                true, null);
        lwui.initCustomizationSlider("", preferences,"color4G", 0f, 1f, 0.01f, "slider-green",
                true, null);
        lwui.initCustomizationSlider("", preferences,"color4B", 0f, 1f, 0.01f, "slider-blue",
                true, null);
        lwui.initCustomizationSlider("color5", preferences,"color5R", 0f, 1f, 0.01f, "slider-red",
                true, null);
        lwui.initCustomizationSlider("", preferences,"color5G", 0f, 1f, 0.01f, "slider-green",
                true, null);
        lwui.initCustomizationSlider("", preferences,"color5B", 0f, 1f, 0.01f, "slider-blue",
                true, null);

        // Randomizes all fifteen colour channels and leaves the other settings unchanged.
        lwui.initButton( "randomButton", true, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Ignores clicks while the button is not touchable.
                if (!event.getListenerActor().isTouchable()) return;

                randomColor("color1R");
                randomColor("color1G");
                randomColor("color1B");

                randomColor("color2R");
                randomColor("color2G");
                randomColor("color2B");

                randomColor("color3R");
                randomColor("color3G");
                randomColor("color3B");

                randomColor("color4R");
                randomColor("color4G");
                randomColor("color4B");

                randomColor("color5R");
                randomColor("color5G");
                randomColor("color5B");

                preferences.flush();

                // Calls the base handler after the work is done, so ClickListener's own click
                // handling still runs.
                super.clicked(event, x, y);
            }
        });

        lwui.initCustomizationTitle();

        lwui.initCustomizationButton("lwmaterial","com.melvivel.live_wallpaper.abstract_material");
        lwui.initCustomizationButton("lwcloud","com.melvivel.live_wallpaper.nature.clouds_and_mountain");
        lwui.initCustomizationButton("lwsun","com.melvivel.live_wallpaper.amoled.sun");
        lwui.initCustomizationButton("lwdeer","com.melvivel.live_wallpaper.nature.deer");
        lwui.initCustomizationButton("lwlava","com.melvivel.live_wallpaper.abstract_live_wallpaper.lava_lamp");
        lwui.initCustomizationButton("lwspace","com.melvivel.livewallpaper.space");
    }

    /**
     * Finds each slider whose user object equals the key, stores a new value from MathUtils.random
     * in [0, 1) and moves that slider to it; if no slider matches, the preference is left
     * unchanged.
     */
    private void randomColor(String name) {
        for (Actor actor : lwui.popupScrollWrap.getChildren()) {
            if (actor.getUserObject() != null && actor.getUserObject().equals(name)) {
                float newValue = MathUtils.random();
                preferences.putFloat(name, newValue).flush();
                ((Slider) actor).setValue(newValue);
            }
        }
    }

    /**
     * Rebuilds the frame buffer, reloads the saved review count and shows the panel again.
     */
    @Override
    public void resume() {
        super.resume();
        review_timer =  preferences.getFloat("reviewTimer", 0f);

        lwui.showCustomization();
    }

    /**
     * Saves the review count so time before the pause is kept.
     */
    @Override
    public void pause() {
        super.pause();

        preferences.putFloat("reviewTimer", review_timer).flush();
    }

    /**
     * Only the panel reacts to size changes; the wallpaper draws at the fixed LWGlobal dimensions.
     */
    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        lwui.resize(width, height);
    }

    /**
     * Frees the wallpaper resources first, then the panel.
     */
    @Override
    public void dispose() {
        super.dispose();
        lwui.dispose();
    }
}
