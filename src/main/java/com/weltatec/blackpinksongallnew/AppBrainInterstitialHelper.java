/*
 * Interstitial provider named "appbrain" that is switched off: it reports itself disabled and
 * never loaded, and its load and show calls do nothing and return false.
 */
package com.weltatec.blackpinksongallnew;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    public final String getProviderName() {
        return "appbrain";
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final void reset() {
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
    protected final boolean load(final Activity activity) {
        return false;
    }

    @Override
    protected final int getState() {
        // Reports DISABLED whatever was called before, consistent with isEnabled returning false.
        return AdState.DISABLED;
    }
}
