package com.mivorio.dev137436.app343890;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that, when enabled, raises the number of spans so that the resulting
 * column width comes as close as possible to the preferred column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	/**
	 * The count given through the constructor or setSpanCount, used as the base for each
	 * recalculation; a calculated count goes to the grid alone.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation") // this is an api 16 fix
		@Override
		public final void onGlobalLayout() {
			// The listener removes itself so it runs once; API levels below 16 only have the older
			// method name.
			if (Build.VERSION.SDK_INT < 16) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}

	protected final int calculateSpanCount(int spanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();

		if (recyclerView == null) {
			return spanCount;
		}

		// Calling this in onAttachedToWindow does not actually give us the dimensions after
		// a measure pass.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanCountUpdater(recyclerView));
			return spanCount;
		}

		Context context = recyclerView.getContext();

		if (!LayoutPrefs.isAutoColumnsEnabled(context)) {
			return spanCount;
		}

		// Example: preferred width 600 with 2 spans gives 300. At width 1080, 2 columns give a
		// difference of 240, 3 give 60 and 4 give 30. With 5 the difference rises to 84 and the
		// loop stops, returning 4.
		int preferred = LayoutPrefs.getPreferredColumnWidth(context) / spanCount;

		//
		// Check out to 8 columns wider than designated number to see
		// if it's closer to the desired width. If it stops getting
		// closer, then break.
		//

		int increment = 0;
		int bestIndex = spanCount;
		int lastDiff = Integer.MAX_VALUE;
		int bestDiff = Integer.MAX_VALUE;
		// Tries the base count plus up to 8 more columns; it never returns fewer than the base.
		for (int i = 0; i < 9; i++) {
			int candidate = spanCount + increment;
			int newWidth = recyclerView.getWidth() / candidate;
			int newDiff = Math.abs(newWidth - preferred);
			if (newDiff < bestDiff) {
				bestIndex = candidate;
				bestDiff = newDiff;
			}
			else if (newDiff > lastDiff) {
				break;
			}
			lastDiff = newDiff;
			increment++;
		}
		return bestIndex;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// While detached, calculateSpanCount returns the count it is given unchanged.
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
