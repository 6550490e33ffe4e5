package com.weltatec.blackpinksongallnew;

/**
 * States an interstitial helper reports.
 */
public final class AdState {
    public static final int DISABLED = 0;

    private AdState() {
    }
}
