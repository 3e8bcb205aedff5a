/*
 * Each test starts a real LWMain through run. Its overridden render lets one normal frame draw,
 * runs the test's steps on the GL thread, then exits, so the Lwjgl3Application constructor returns
 * and the test ends. The preferences file is rewritten before every start, so each test begins
 * with only the pairs it passes. Helpers reach the popup through the stage that is the current
 * input processor and drive it with synthetic touches. Other helpers read pixels back from the
 * back buffer to compare frames and to look for the stored colours.
 */
package com.melvivel.live_wallpaper.abstract_material;

import static org.junit.jupiter.api.Assertions.*;

import billing.StandInBilling;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Net;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.*;
import com.badlogic.gdx.utils.Array;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** Runs LWMain on real GL (under Xvfb where there is no display), with its own preferences folder. */
class LWMainTest {
    /**
     * JUnit creates a new test object per method, so each test gets its own billing object, whose
     * owned flag starts false.
     */
    StandInBilling billing = new StandInBilling();
    LWMain main;

    /** Starts LWMain as the launcher does, over the stored key/value pairs, and runs the steps in its first frame. */
    void run(boolean settings, Runnable steps, String... stored) throws Exception {
        File folder = new File("target/test-prefs");
        folder.mkdirs();
        Properties properties = new Properties();
        // stored alternates key and value, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < stored.length; i += 2) properties.setProperty(stored[i], stored[i + 1]);
        // The file name must match the preferences name the screens open; storeToXML writes the
        // XML form that the desktop backend's preferences load.
        properties.storeToXML(new FileOutputStream(new File(folder, "Settings")), null);
        LWGlobal.billing = billing;
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        // A quarter of the wallpaper size, 270x480, keeps the 9:16 ratio.
        config.setWindowedMode(LWGlobal.WIDTH / 4, LWGlobal.HEIGHT / 4);
        config.disableAudio(true);
        // Points preferences at the folder written above instead of the backend's default
        // location.
        config.setPreferencesConfig(folder.getPath(), Files.FileType.Local);
        main = new LWMain(settings) {
            @Override
            public void render() {
                // The normal frame runs first, so the steps see the state after create and one
                // rendered frame.
                super.render();
                steps.run();
                // Ending the loop here makes the constructor below return; an assertion thrown in
                // the steps escapes the constructor and fails the test.
                Gdx.app.exit();
            }
        };
        new Lwjgl3Application(main, config);
    }

    Preferences prefs() {
        // The cast means the settings screen must also be an LWScreen for the settings tests to
        // use these helpers.
        return ((LWScreen) main.getScreen()).preferences;
    }

    FrameBuffer frameBuffer() {
        return ((LWScreen) main.getScreen()).frameBuffer;
    }

    Pixmap frame(float delta) {
        // Renders once more outside Game.render with the given delta, then reads the buffer before
        // any swap.
        main.getScreen().render(delta);
        return Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
    }

    /** Whether two frames differ by more than the rounding of the batch's blending. */
    static boolean differ(Pixmap a, Pixmap b) {
        // Compares every byte, alpha included, as unsigned 0–255 values. A channel differing by 5
        // or more counts, so 100 against 104 does not. Both pixmaps must be the same size.
        for (int i = 0; i < a.getPixels().capacity(); i++) {
            if (Math.abs((a.getPixels().get(i) & 0xff) - (b.getPixels().get(i) & 0xff)) > 4) return true;
        }
        return false;
    }

    /** Whether some pixel has the stored colour i (1 to 5). */
    boolean shows(Pixmap pixmap, int i) {
        float r = prefs().getFloat("color" + i + "R"), g = prefs().getFloat("color" + i + "G"), b = prefs().getFloat("color" + i + "B");
        // Steps by 4 over RGBA8888 pixels. Stored components are 0–1 floats scaled by 255, and a
        // pixel matches when R, G and B together are off by less than 5; for example, 0.333 gives
        // 84.9, so a red of 85 is about 0.1 off.
        for (int p = 0; p < pixmap.getPixels().capacity(); p += 4) {
            if (Math.abs((pixmap.getPixels().get(p) & 0xff) - r * 255) + Math.abs((pixmap.getPixels().get(p + 1) & 0xff) - g * 255)
                    + Math.abs((pixmap.getPixels().get(p + 2) & 0xff) - b * 255) < 5) return true;
        }
        return false;
    }

    static Stage stage() {
        // Assumes the popup's stage is the input processor, as showCustomization makes it.
        return (Stage) Gdx.input.getInputProcessor();
    }

    /** The children of popupScrollWrap, the popup's list. */
    static Array<Actor> list() {
        // Walks root child 0 (the popup), its child 0 (the scroll pane), then the pane's content,
        // so the popup must be the stage's first actor.
        return ((Table) ((ScrollPane) ((Table) stage().getRoot().getChild(0)).getChild(0)).getActor()).getChildren();
    }

    static Slider slider(String key) {
        // Labels and buttons have no user object and never match.
        for (Actor actor : list()) if (key.equals(actor.getUserObject())) return (Slider) actor;
        throw new AssertionError(key);
    }

    /** The list's n-th button: purchase, random, then the six wallpapers. */
    static ImageButton button(int n) {
        // Counts down only over ImageButtons, so the index follows the order of the init calls. On
        // a miss the error shows n minus the number of buttons; asking for 9 with 8 buttons
        // reports 1.
        for (Actor actor : list()) if (actor instanceof ImageButton && n-- == 0) return (ImageButton) actor;
        throw new AssertionError(n);
    }

    /** Scrolls the actor into view and taps it through the input processor, at the fraction of its width. */
    static void tap(Actor actor, float fraction) {
        // Assumes the actor sits in the list table directly inside the scroll pane.
        ScrollPane pane = (ScrollPane) actor.getParent().getParent();
        pane.scrollTo(actor.getX(), actor.getY(), actor.getWidth(), actor.getHeight());
        // This jumps to the target without animating, and the draw lays the widgets out so that
        // the coordinates below are current.
        pane.updateVisualScroll();
        stage().draw();
        // Converts a point at the given fraction of the width and half the height into screen
        // coordinates with y pointing down, the form touchDown expects.
        Vector2 point = stage().stageToScreenCoordinates(
                actor.localToStageCoordinates(new Vector2(actor.getWidth() * fraction, actor.getHeight() / 2)));
        stage().touchDown((int) point.x, (int) point.y, 0, 0);
        // A slider changes on touchDown, while a button's click fires on a touchUp over the
        // button.
        stage().touchUp((int) point.x, (int) point.y, 0, 0);
    }

    String colours() {
        StringBuilder colours = new StringBuilder();
        // Joins the stored value of each slider whose key starts with "color", in list order, with
        // a trailing space that split later drops.
        for (Actor actor : list()) if (String.valueOf(actor.getUserObject()).startsWith("color")) colours.append(prefs().getFloat((String) actor.getUserObject())).append(' ');
        return colours.toString();
    }

    @Test
    void wallpaperDrawsThePatternAtQualityScaleAndSpeedMovesIt() throws Exception {
        run(false, () -> {
            // At the default quality of 0.5 the expected size is 1080×0.5 by 1920×0.5.
            assertEquals(540, frameBuffer().getWidth());
            assertEquals(960, frameBuffer().getHeight());
            Pixmap first = frame(0.5f);
            for (int i = 1; i <= 5; i++) assertTrue(shows(first, i), "colour " + i);
            assertEquals(TextureFilter.Linear, frameBuffer().getColorBufferTexture().getMagFilter());
            Pixmap moved = frame(0.5f);
            assertTrue(differ(first, moved));
            // The value is set without a flush; the test relies on the screen reading speed from
            // the in-memory preferences on the next frame.
            prefs().putFloat("speed", 0f);
            assertFalse(differ(moved, frame(0.5f)));
        });
    }

    @Test
    void firstRunStoresDefaultsOnlyForMissingKeys() throws Exception {
        run(false, () -> {
            // Only speed was stored, so its value must survive while the absent keys read the
            // defaults.
            assertEquals(0.7f, prefs().getFloat("speed"));
            assertEquals(0.5f, prefs().getFloat("quality"));
            assertEquals(0.333f, prefs().getFloat("color1R"));
            assertEquals(4f, prefs().getFloat("sections"));
        }, "speed", "0.7");
    }

    @Test
    void resumeRebuildsTheFramebufferAtTheCurrentQualityBlockyUnderOneFifth() throws Exception {
        run(false, () -> {
            // Quality is changed between pause and resume because resume is where the test expects
            // the framebuffer to be rebuilt.
            main.pause();
            prefs().putFloat("quality", 0.1f);
            main.resume();
            // 1080×0.1 and 1920×0.1 truncate to 108 and 192.
            assertEquals(108, frameBuffer().getWidth());
            assertEquals(192, frameBuffer().getHeight());
            assertTrue(shows(frame(0f), 2));
            assertEquals(TextureFilter.Nearest, frameBuffer().getColorBufferTexture().getMagFilter());
        });
    }

    @Test
    void settingsSlidersStoreTheirKeysAndChangeTheWallpaper() throws Exception {
        // Owned is set before run, so the popup opens with its locked controls touchable.
        billing.setOwnedForTest(true);
        run(true, () -> {
            int sliders = 0;
            for (Actor actor : list()) if (actor instanceof Slider && prefs().contains((String) actor.getUserObject())) sliders++;
            // Counts only the sliders whose keys already exist in the preferences, that is, those
            // with stored defaults.
            assertEquals(20, sliders);

            tap(slider("quality"), 0.1f);
            float quality = prefs().getFloat("quality");
            assertEquals(slider("quality").getValue(), quality);
            // The framebuffer must follow the tapped quality at once, as (int)(1080 × quality).
            assertEquals((int) (LWGlobal.WIDTH * quality), frameBuffer().getWidth());

            Pixmap before = frame(0f);
            tap(slider("position"), 0.3f);
            // 0.8 is the starting position the test assumes, so a tap at 30% of the track must
            // move it.
            assertNotEquals(0.8f, prefs().getFloat("position"));
            assertEquals(slider("position").getValue(), prefs().getFloat("position"));
            // A zero delta keeps the pattern still, so any difference comes from the new position.
            assertTrue(differ(before, frame(0f)));
        });
    }

    @Test
    void randomButtonGivesEachColourKeyAndItsSliderOneNewValue() throws Exception {
        billing.setOwnedForTest(true);
        run(true, () -> {
            String[] before = colours().split(" ");
            // Button 1 is the random button, right after the purchase button.
            tap(button(1), 0.5f);
            String[] after = colours().split(" ");
            // Five colours with R, G and B each.
            assertEquals(15, after.length);
            for (int i = 0; i < after.length; i++) assertNotEquals(before[i], after[i]);
            for (Actor actor : list()) {
                // The tolerance allows the slider's value to differ slightly from the stored
                // float, for example by rounding to its step.
                if (String.valueOf(actor.getUserObject()).startsWith("color")) assertEquals(prefs().getFloat((String) actor.getUserObject()), ((Slider) actor).getValue(), 0.005f);
            }
        });
    }

    @Test
    void premiumControlsStayLockedUntilTheStoreSaysOwned() throws Exception {
        run(true, () -> {
            String before = colours();
            tap(slider("position"), 0.3f);
            // With ownership unset, the locked position slider and the random button must ignore
            // taps, and the purchase is refused by StandInBilling.
            tap(button(1), 0.5f);
            tap(button(0), 0.5f);
            assertEquals(0.8f, prefs().getFloat("position"));
            assertEquals(before, colours());
            tap(slider("quality"), 0.1f);
            // Quality was added unlocked, so it still stores its value.
            assertNotEquals(0.5f, prefs().getFloat("quality"));

            billing.setOwnedForTest(true);
            main.pause();
            // Pausing and resuming must show the popup again, so that the fresh ownership answer
            // unlocks the position slider.
            main.resume();
            tap(slider("position"), 0.3f);
            assertNotEquals(0.8f, prefs().getFloat("position"));
        });
    }

    @Test
    void wallpaperButtonsOpenTheirStorePages() throws Exception {
        run(true, () -> {
            Array<String> opened = new Array<>();
            // Records addresses instead of launching a browser; every new Lwjgl3Application sets
            // Gdx.net again, so later tests are unaffected.
            Gdx.net = new Lwjgl3Net(new Lwjgl3ApplicationConfiguration()) {
                @Override
                public boolean openURI(String uri) {
                    opened.add(uri);
                    return true;
                }
            };
            // The label just before the first wallpaper button must be the section title.
            assertEquals("More wallpapers", ((Label) list().get(list().indexOf(button(2), true) - 1)).getText().toString());
            // Buttons 2 to 7 are the six wallpaper buttons.
            for (int n = 2; n < 8; n++) tap(button(n), 0.5f);
            assertEquals(6, opened.size);
            assertTrue(opened.first().endsWith("id=com.melvivel.live_wallpaper.abstract_material"));
            assertTrue(opened.peek().endsWith("id=com.melvivel.livewallpaper.space"));
        });
    }

    @Test
    void reviewFlagIsStoredAfter180SecondsOfRenderingAcrossPauseAndResume() throws Exception {
        run(true, () -> {
            // The timer starts from the stored 170.
            main.getScreen().render(5f);
            main.pause();
            // 170 plus the 5-second frame; the tolerance of 1 covers the first frame's own delta.
            assertEquals(175f, prefs().getFloat("reviewTimer"), 1f);
            // This overwrites what pause just stored, so resume must read the timer back from the
            // preferences.
            prefs().putFloat("reviewTimer", 179f);
            main.resume();
            main.getScreen().render(2f);
            // The 2-second frame takes 179 to 181 without setting the flag; only the next frame,
            // even with zero delta, stores it.
            assertFalse(prefs().contains("review_show"));
            main.getScreen().render(0f);
            assertEquals("yes", prefs().getString("review_show"));
        }, "reviewTimer", "170");
    }
}
