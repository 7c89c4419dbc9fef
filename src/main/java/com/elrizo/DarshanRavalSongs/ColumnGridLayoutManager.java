package com.elrizo.DarshanRavalSongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * In landscape, the requested column count may be widened so that each tile stays near the width
 * the request implies.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
		protected int columns;
		/**
		 * Weak, so a detached RecyclerView is not kept alive. It is empty until the view is
		 * attached.
		 */
		protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

		protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
			private RecyclerView recyclerView;

			public ColumnLayoutListener(RecyclerView recyclerView) {
				this.recyclerView = recyclerView;
			}

			@SuppressWarnings("deprecation")
			@Override
			public final void onGlobalLayout() {
				final View targetView = recyclerView;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					// The listener removes itself, so it runs after one layout pass only.
					targetView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				else {
					targetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columns));
			}

		}

		public ColumnGridLayoutManager(Context context, int columns) {
			// The superclass constructor calls the overridden setSpanCount, which fills columns.
			super(context, columns);
		}

		protected final int computeSpanCount(int userSetColumns) {
			int columns = userSetColumns;
			final RecyclerView recyclerView = recyclerViewRef.get();
			if (recyclerView == null) {
				return columns;
			}

			// no layout done
			if (recyclerView.getWidth() == 0) {
				// A width of 0 means no layout has happened yet. The count is recomputed after the
				// first layout, and the given count is used until then.
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
				return columns;
			}

			final Context context = recyclerView.getContext();

			if (ScreenUtils.isLandscape(context)) {
				final int ctileSize = recyclerView.getWidth();
				// columns must be at least 1. Example: with a 1920 screen and 2 columns the target
				// is 960. An 1800 view gives 900 at 2 columns (diff 60) and 600 at 3 (diff 360),
				// so the search keeps 2.
				final int maxSize = ScreenUtils.getScreenWidth(context) / columns;
				int minDiff = Integer.MAX_VALUE;
				int prevDiff = Integer.MAX_VALUE;
				int bestColumnCount = userSetColumns;

				// try up to 9 extra columns, keeping the count whose tile width is closest to the target size
				for (int i = 0; i <= 9; i++) {
					final int currCT = userSetColumns + i;
					final int ct = ctileSize / currCT;
					int d = Math.abs(ct - maxSize);
					if (d < minDiff) {
						minDiff = d;
						bestColumnCount = currCT;
					}
					// once the difference grows again, stop searching
					else if (d > prevDiff) {
						break;
					}
					prevDiff = d;
				}

				columns = bestColumnCount;
			}
			else {
				// In portrait the requested count is kept.
				recyclerView.getWidth();
			}
			return columns;
		}

		@Override
		public void onAttachedToWindow(RecyclerView recyclerView) {
			super.onAttachedToWindow(recyclerView);
			this.recyclerViewRef = new WeakReference<>(recyclerView);
			this.setSpanCount(computeSpanCount(columns));
		}

		@Override
		public void onDetachedFromWindow(RecyclerView view,
		                                 RecyclerView.Recycler recycler) {
			super.onDetachedFromWindow(view, recycler);
			this.recyclerViewRef = new WeakReference<>(null);
		}

		@Override
		public void setSpanCount(int spanCount) {
			super.setSpanCount(spanCount);
			// Kept in step so that later recomputations start from the current span count.
			this.columns = spanCount;
		}
}
