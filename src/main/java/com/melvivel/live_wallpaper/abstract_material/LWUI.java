/*
 * Builds a scene2d stage holding one bottom-anchored popup whose scrolling table the init methods
 * fill, one row per control, in the order they are called. Controls added as locked are collected
 * in premiumControls, and showCustomization sets their touchability from a fresh store answer each
 * time it attaches the popup and hands input to the stage. The skin is built in code from one
 * tinted white pixel, so every slider style and button name used must be registered in initSkin.
 * The owner drives render and resize.
 */
package com.melvivel.live_wallpaper.abstract_material;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

/**
 * The customization popup of the settings screen: a scrolling list of sliders and buttons over the
 * wallpaper. Controls created locked can't be touched until the premium purchase is owned.
 */
public class LWUI {
    /**
     * initCustomizationButton appends a package name to this prefix to form the page address it
     * opens.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    public Table popupScrollWrap = new Table();

    private final Stage stage = new Stage(new ScreenViewport());
    private final Skin skin = new Skin();
    private final Table popup = new Table();
    /**
     * Touchability is set only in showCustomization, so a locked control added after the last call
     * stays touchable until the next one.
     */
    private final Array<Actor> premiumControls = new Array<>();

    LWUI() {
        initSkin();
        // The popup takes the lower part of the screen, so the wallpaper stays in view above it.
        popup.setFillParent(true);
        // The height is 60% of the popup, which fills the stage, so the list keeps that share
        // after a resize; growX spans the width minus the 12-pixel padding.
        popup.bottom().add(new ScrollPane(popupScrollWrap, skin)).growX().pad(12f)
                .height(Value.percentHeight(0.6f, popup));
        popupScrollWrap.pad(8f);
    }

    /** Shows the popup, takes the input and unlocks the premium controls if the store says so. */
    public void showCustomization() {
        // Asks the store again on every show, so a purchase completed since the last show unlocks
        // the controls.
        LWGlobal.checkConnection();
        for (Actor actor : premiumControls) {
            actor.setTouchable(LWGlobal.premium ? Touchable.enabled : Touchable.disabled);
        }
        stage.addActor(popup);
        Gdx.input.setInputProcessor(stage);
    }

    public void initPurchaseButton() {
        initButton("purchaseButton", false, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                LWGlobal.billing.buyPremium();
                // Re-reads ownership straight after the request, which unlocks the controls only
                // if the store already reports the purchase as owned.
                showCustomization();
            }
        });
    }

    /**
     * Adds a titled slider for a preference key. Without a listener a change stores the value.
     */
    public void initCustomizationSlider(String title, final Preferences preferences, final String key,
                                        float min, float max, float step, String style,
                                        boolean locked, ChangeListener listener) {
        if (!title.isEmpty()) popupScrollWrap.add(new Label(title, skin)).left().row();

        // An empty style falls back to the white-knob style; any other name must be registered in
        // initSkin, or the skin lookup throws.
        final Slider slider = new Slider(min, max, step, false, skin, style.isEmpty() ? "default-horizontal" : style);
        // A missing key reads as 0, which setValue clamps into [min, max]. The value is loaded
        // before the listener is attached, so loading it does not write it back.
        slider.setValue(preferences.getFloat(key));
        slider.setUserObject(key);
        // A listener from the caller replaces the storing entirely, so it has to persist the value
        // itself if that is needed.
        slider.addListener(listener != null ? listener : new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                preferences.putFloat(key, slider.getValue()).flush();
            }
        });
        popupScrollWrap.add(slider).growX().row();
        if (locked) premiumControls.add(slider);
    }

    public void initButton(String name, boolean locked, ClickListener listener) {
        // Throws if the name was not registered as a drawable in initSkin.
        ImageButton button = new ImageButton(skin.getDrawable(name));
        button.addListener(listener);
        popupScrollWrap.add(button).pad(6f).row();
        if (locked) premiumControls.add(button);
    }

    public void initCustomizationTitle() {
        popupScrollWrap.add(new Label("More wallpapers", skin)).padTop(12f).row();
    }

    public void initCustomizationButton(String name, final String packageName) {
        initButton(name, false, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Gdx.net.openURI(STORE_PAGE + packageName);
            }
        });
    }

    public void render(float delta) {
        stage.act(delta);
        // The wallpaper's pass leaves the fill viewport applied.
        stage.getViewport().apply();
        stage.draw();
    }

    public void resize(int width, int height) {
        stage.getViewport().update(width, height, true);
    }

    public void dispose() {
        stage.dispose();
        skin.dispose();
    }

    /** The skin on libGDX's built-in font; the buttons' art is a blank placeholder. */
    private void initSkin() {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        // The pixels are uploaded when the texture is built, so the pixmap can be freed right
        // after.
        skin.add("white", new Texture(pixmap));
        pixmap.dispose();

        skin.add("default", new BitmapFont());
        skin.add("default", new Label.LabelStyle(skin.getFont("default"), Color.WHITE));
        ScrollPane.ScrollPaneStyle scrollPaneStyle = new ScrollPane.ScrollPaneStyle();
        scrollPaneStyle.background = drawable(new Color(0f, 0f, 0f, 0.6f), 0f, 0f);
        skin.add("default", scrollPaneStyle);

        String[] sliderStyles = {"default-horizontal", "slider-red", "slider-green", "slider-blue"};
        Color[] knobColors = {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < sliderStyles.length; i++) {
            // Index i pairs each style name with its knob colour; the track's minimum size is 8x6
            // and the knob's is 22x22.
            skin.add(sliderStyles[i], new Slider.SliderStyle(drawable(Color.DARK_GRAY, 8f, 6f), drawable(knobColors[i], 22f, 22f)));
        }

        for (String name : new String[]{"purchaseButton", "randomButton",
                "lwmaterial", "lwcloud", "lwsun", "lwdeer", "lwlava", "lwspace"}) {
            // These are registered under Drawable.class so that getDrawable finds them on its
            // first lookup, before it tries to build a drawable from a region or patch of the same
            // name.
            skin.add(name, drawable(Color.LIGHT_GRAY, 64f, 64f), Drawable.class);
        }
    }

    private Drawable drawable(Color color, float width, float height) {
        // newDrawable returns a new tinted instance, so setting its minimum sizes leaves the
        // shared white entry at 1x1.
        Drawable drawable = skin.newDrawable("white", color);
        drawable.setMinWidth(width);
        drawable.setMinHeight(height);
        return drawable;
    }
}
