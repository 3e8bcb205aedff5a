/*
 * Ownership comes only from setOwnedForTest; connect and buyPremium only log.
 */
package billing;

import com.badlogic.gdx.Gdx;
import com.melvivel.live_wallpaper.abstract_material.LWBilling;

/**
 * Stand-in for the store's billing service, which is not rebuilt here. It answers unpaid: a
 * purchase never completes, and only a test's own call to {@link #setOwnedForTest} changes that.
 */
public class StandInBilling implements LWBilling {
    private boolean owned;

    @Override
    public void connect() {
        Gdx.app.log("Billing", "stand-in store connected");
    }

    @Override
    public boolean isPremiumOwned() {
        return owned;
    }

    @Override
    public void buyPremium() {
        Gdx.app.log("Billing", "the stand-in store refused the purchase");
    }

    public void setOwnedForTest(boolean owned) {
        this.owned = owned;
    }
}
