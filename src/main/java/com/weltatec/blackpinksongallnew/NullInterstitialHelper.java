/*
 * Interstitial helper that does nothing: load and show return false, it is never loaded or
 * enabled, reset is empty, and its state is always DISABLED.
 */
package com.weltatec.blackpinksongallnew;

import android.app.Activity;

/**
 * Does not override getProviderName, so that name comes from InterstitialHelperBase.
 */
public final class NullInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean load(final Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final boolean show(final Activity activity) {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final void reset() {
    }

    @Override
    protected final int getState() {
        return AdState.DISABLED;
    }
}
