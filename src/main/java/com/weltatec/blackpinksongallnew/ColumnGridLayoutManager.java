package com.weltatec.blackpinksongallnew;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On tablets, this picks a column count so that each column stays close to the width a card would
 * have across the full screen at the default count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);

		this.recyclerView = new WeakReference<>(recyclerView);
		// The computed count is stored back through setSpanCount, so the next computation starts
		// from this result instead of the constructor's value.
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);

		// Remove view reference
		this.recyclerView = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Keep original reference to span count
		this.spanCount = spanCount;
	}

	protected final int computeSpanCount(int defaultSpanCount) {
		final RecyclerView view = recyclerView.get();
		// Leave layout manager as is, if the associated recycler view is no
		//   longer available (i.e., weak reference has been destroyed)
		if (view == null) {
			return defaultSpanCount;
		}
		// Wait until layout sizes are known before performing the calculation,
		//   i.e., until the view has a non-zero width
		final int currentWidth = view.getWidth();
		if (currentWidth == 0) {
			// Compute again once the layout is known
			view.getViewTreeObserver()
							.addOnGlobalLayoutListener(new RecyclerLayoutListener(view));
			return defaultSpanCount;
		}
		final Context context = view.getContext();
		if (DisplayUtils.isTablet(context)) {
			// Try up to 9 column counts starting at the default one and pick the
			//   one whose column width is closest to the base card width
			final int maxSteps = 9;
			// Example: screen 1200, default 2, base 600. For a view 1800 wide: 2 columns gives 900
			// (off by 300), 3 gives 600 (off by 0), 4 gives 450 (off by 150, growing), so the loop
			// stops and returns 3.
			final int baseCardWidth = DisplayUtils.getScreenWidth(context) / defaultSpanCount;
			int bestSpanCount = defaultSpanCount;
			int bestDifference = Integer.MAX_VALUE, previousDifference = Integer.MAX_VALUE;
			for (int i = 0; i < maxSteps; i++) {
				final int columns = defaultSpanCount + i;
				final int columnWidth = currentWidth / columns;
				final int difference = Math.abs(columnWidth - baseCardWidth);
				if (difference < bestDifference) {
					bestSpanCount = columns;
					bestDifference = difference;
				} else if (difference > previousDifference) {
					break;
				}
				previousDifference = difference;
			}
			return bestSpanCount;
		} else {
			return defaultSpanCount;
		}
	}

	protected final class RecyclerLayoutListener
					implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public RecyclerLayoutListener(RecyclerView view) {
			recyclerView = view;
		}

		@Override
		public final void onGlobalLayout() {
			// Before API 16 the removal method only exists under this older name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver()
					.removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver()
					.removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) recyclerView.getLayoutManager())
				.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
