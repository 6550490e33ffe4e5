/*
 * Base activity for dashboard screens. Subclasses decide whether the action bar is hidden and
 * whether the ad layout is set up. When the bar is visible, onCreate finds this activity's
 * position in the dashboard class list by comparing fully qualified class names. The options menu
 * adds a share action, and other selections go to MenuItemHandler before falling back to the
 * default handling.
 */
package com.weltatec.blackpinksongallnew;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
	private ImageView backgroundImage;
	/**
	 * Using negative value as initial value so it's known if value has been
	 *   set or not
	 */
	int navIndex = -1;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (shouldHideActionBar()) {
			final ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		} else {
			// Find the index of this activity among the dashboard classes
			if (navIndex == -1) {
				final String[] dashboardClasses = getDashboardClassNames();
				final String thisClassName = getClass().getName();
				final String packagePrefix = getPackageName() + ".";
				int dashboardItemIndex, dashboardIndex = -1;

				final int numItems = dashboardClasses.length;
				for (dashboardItemIndex = 0; dashboardItemIndex < numItems;
				     dashboardItemIndex++) {
					// The list holds names relative to the package. For example, with package
					// "com.x" and entry "HomeActivity", the name compared is "com.x.HomeActivity"
					// against the concrete subclass's name.
					final String dashboardClassName = packagePrefix +
									dashboardClasses[dashboardItemIndex];
					if (thisClassName.equals(dashboardClassName)) {
						dashboardIndex = dashboardItemIndex;
						break;
					}
				}
				// If no entry matches, navIndex is set to -1.
				navIndex = dashboardIndex;
			}
		}

		// Ad layout is only shown whenever the value is true
		if (showsAdLayout()) {
			LinearLayout adLayout = findViewById(R.id.contentAdLayout);
			AdManager.setUpAdLayout(this, adLayout);
		}

		// Called whether or not the ad layout was set up.
		AdManager.onActivityCreated();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		if (menuInflater != null) {
			// Default menu
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}
		// Added in code after the XML menu is inflated, and shown always with its own icon.
		MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE,
						R.string.options_menu_share);
		if (menuItem != null) {
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The share item is checked first, so MenuItemHandler never receives it.
		if (item.getItemId() == R.id.share) {
			startActivity(MarketLauncher.createShareIntent(this));
			return true;
		} else if (MenuItemHandler.handleItemSelected(this, item)) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 *
	 * @return true if the actionbar should be hidden, false otherwise
	 */
	protected abstract boolean shouldHideActionBar();

	/**
	 *
	 * @return whether the ad layout should be shown
	 */
	protected abstract boolean showsAdLayout();

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
