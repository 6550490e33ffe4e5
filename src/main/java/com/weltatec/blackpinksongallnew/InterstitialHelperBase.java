package com.weltatec.blackpinksongallnew;

import android.app.Activity;

/**
 * One interstitial ad provider, as AdManager picks it; both subclasses are stand-ins that stay
 * disabled and load or show nothing.
 */
public abstract class InterstitialHelperBase {
    public String getProviderName() {
        return "none";
    }

    protected abstract boolean load(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean show(Activity activity);

    protected abstract boolean isEnabled();

    protected abstract void reset();

    protected abstract int getState();
}
