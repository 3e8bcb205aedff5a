/*
 * Installs a billing object that never reports premium as owned, then opens a window and starts
 * LWMain. It starts in settings mode only when the first argument is exactly "settings".
 */
package com.melvivel.live_wallpaper.abstract_material.desktop;

import billing.StandInBilling;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.melvivel.live_wallpaper.abstract_material.LWGlobal;
import com.melvivel.live_wallpaper.abstract_material.LWMain;

/**
 * Desktop host: runs the wallpaper in a window, or its settings screen with the argument "settings".
 */
public class DesktopLauncher {
    public static void main(String[] args) {
        // This must happen before the application starts, because LWGlobal calls billing without a
        // null check.
        LWGlobal.billing = new StandInBilling();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Live wallpaper");
        // 1080×5/12 = 450 and 1920×5/12 = 800 keep the 9:16 ratio, so the fill viewport crops
        // nothing.
        config.setWindowedMode(LWGlobal.WIDTH * 5 / 12, LWGlobal.HEIGHT * 5 / 12);
        config.disableAudio(true);
        new Lwjgl3Application(new LWMain(args.length > 0 && args[0].equals("settings")), config);
    }
}
