package com.weltatec.blackpinksongallnew;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Opens the dashboard entry of an options menu item; each item's id is named after its entry.
 */
final class MenuItemHandler {
    private MenuItemHandler() {
    }

    /**
     * Returns false for an item that is no dashboard entry.
     */
    static boolean handleItemSelected(Activity activity, MenuItem item) {
        final String entry;
        try {
            entry = activity.getResources().getResourceEntryName(item.getItemId());
        } catch (Resources.NotFoundException e) {
            return false;
        }
        if (!Arrays.asList(activity.getResources().getStringArray(R.array.dashboard_class_names)).contains(entry)) {
            return false;
        }
        if (entry.equals("Googleplay_1602672648_0a2f4870cf")) {
            new Googleplay_1602672648_0a2f4870cf().runIntent(activity);
        } else {
            activity.startActivity(new Intent().setClassName(activity, activity.getPackageName() + "." + entry));
        }
        return true;
    }
}
