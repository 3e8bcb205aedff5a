/*
 * Lets the shared code connect, check and buy premium through whichever store the host supplies.
 */
package com.melvivel.live_wallpaper.abstract_material;

/**
 * The store's billing service, handed in by the host that starts {@link LWMain}.
 */
public interface LWBilling {
    void connect();

    boolean isPremiumOwned();

    void buyPremium();
}
