package com.weltatec.blackpinksongallnew;

import android.app.Activity;

/**
 * One interstitial ad provider: loads and shows its full-screen ads.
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
