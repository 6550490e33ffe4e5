package com.weltatec.blackpinksongallnew;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.AnimationUtils;

/**
 * Base of the screens that show a list: the list fills the screen above the ad layout, lays its
 * items out in columns and fades in.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
	protected DetachingRecyclerView recyclerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recycler_activity);

		recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		recyclerView.post(new AnimationStarter(recyclerView,
				AnimationUtils.loadAnimation(this, android.R.anim.fade_in)));
	}

	/**
	 * The dashboard entries, as class names relative to the package.
	 */
	protected String[] getDashboardClassNames() {
		return getResources().getStringArray(R.array.dashboard_class_names);
	}
}
