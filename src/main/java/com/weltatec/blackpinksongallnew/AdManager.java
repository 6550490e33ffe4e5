package com.weltatec.blackpinksongallnew;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad networks, which are not rebuilt here: the ad layout stays empty and hidden,
 * and the interstitial helper that the ad_interstitial_provider setting names is always disabled,
 * so no ad ever shows.
 */
final class AdManager {
    private static InterstitialHelperBase interstitialHelper;

    private AdManager() {
    }

    static InterstitialHelperBase getInterstitialHelper(Context context) {
        if (interstitialHelper == null) {
            interstitialHelper = "appbrain".equals(context.getString(R.string.ad_interstitial_provider))
                    ? new AppBrainInterstitialHelper() : new NullInterstitialHelper();
        }
        return interstitialHelper;
    }

    static void setUpAdLayout(Activity activity, LinearLayout adLayout) {
        adLayout.removeAllViews();
        adLayout.setVisibility(View.GONE);
        InterstitialHelperBase helper = getInterstitialHelper(activity);
        if (helper.isEnabled() && !helper.isLoaded()) {
            helper.load(activity);
        }
    }

    /**
     * Called by DashboardActivity for each screen it creates; the stand-in shows no interstitials
     * to pace, so it does nothing.
     */
    static void onActivityCreated() {
    }
}
