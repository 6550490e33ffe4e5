package com.weltatec.blackpinksongallnew;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store links, on Google Play, the Amazon store or an alternate store.
 */
final class MarketLauncher {
    /**
     * Build setting: an alternate store's link, to which a sub-URL is appended. Empty: no
     * alternate store is used.
     */
    static final String ALTERNATE_STORE_LINK = "";

    private MarketLauncher() {
    }

    /**
     * A plain text share of this app's store link.
     */
    static Intent createShareIntent(Activity activity) {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/"
                        + activity.getString(R.string.Googleplay_1602672648_0a2f4870cf_sublink));
    }

    /**
     * Opens the URL, or the fallback URL when nothing handles it; when neither opens, a toast
     * says so.
     */
    static void openLink(Context context, String url, String fallbackUrl) {
        for (String link : new String[] {url, fallbackUrl}) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException e) {
                // try the next link
            }
        }
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }

    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The package id in a sub-URL such as "details?id=com.example", or "" when it has none.
     */
    static String getAmazonId(String subUrl) {
        String id = Uri.parse("market://" + subUrl).getQueryParameter("id");
        return id == null ? "" : id;
    }

    static boolean isAlternateStore() {
        return ALTERNATE_STORE_LINK.length() > 0;
    }

    static String resolveStoreLink(Context context, String subUrl) {
        return isAlternateStore() ? ALTERNATE_STORE_LINK + subUrl : null;
    }
}
