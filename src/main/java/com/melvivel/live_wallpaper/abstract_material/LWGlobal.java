/*
 * Holds the fixed 1080x1920 wallpaper size and the billing link as static state. checkConnection
 * caches the store's ownership answer in premium, which other code then reads.
 */
package com.melvivel.live_wallpaper.abstract_material;

/**
 * Sizes of the wallpaper and the link to the store's billing service.
 */
public class LWGlobal {
    public static final int WIDTH = 1080;
    public static final int HEIGHT = 1920;

    /** Set by the host before {@link LWMain} starts. */
    public static LWBilling billing;
    /** The store's last answer: whether the premium purchase is owned. */
    public static boolean premium;

    public static void initConnection() {
        // Throws NullPointerException if the host has not set billing yet.
        billing.connect();
    }

    public static void checkConnection() {
        premium = billing.isPremiumOwned();
    }
}
