/*
 * Grid layout manager that, in landscape, may raise the requested column count so that tile width
 * stays close to what the requested columns would give across the full screen width. The span
 * count is computed when the RecyclerView is attached, and if the view has not been measured yet,
 * a one-shot global-layout listener recomputes it after layout. The view is held only through a
 * weak reference that is cleared on detach, and setSpanCount records each applied count in
 * columns, which later recomputations start from.
 */
package com.elrizo.DarshanRavalSongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
		protected int columns;
		protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

		protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
			private RecyclerView recyclerView;

			public ColumnLayoutListener(RecyclerView recyclerView) {
				this.recyclerView = recyclerView;
			}

			@SuppressWarnings("deprecation")
			@Override
			public final void onGlobalLayout() {
				// removeOnGlobalLayoutListener exists only from API 16, so older releases use the
				// deprecated name. Removing the listener first makes it run once.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				else {
					recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columns));
			}

		}

		public ColumnGridLayoutManager(Context context, int columns) {
			super(context, columns);
		}

		protected final int computeSpanCount(int userSetColumns) {
			int spanCount = userSetColumns;
			final RecyclerView recyclerView = recyclerViewRef.get();
			// With no attached view, the requested count is used as is.
			if (recyclerView == null) {
				return spanCount;
			}

			// no layout done
			if (recyclerView.getWidth() == 0) {
				// A zero width means layout has not happened yet; the listener recomputes once the
				// view is measured.
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
				return spanCount;
			}

			final Context context = recyclerView.getContext();

			if (ScreenUtils.isLandscape(context)) {
				final int viewWidth = recyclerView.getWidth();
				// Example: 2 requested columns and a screen width of 1920 give a target of 960.
				// With a view width of 1800, 2 columns give 900 (diff 60) and 3 give 600 (diff
				// 360). That diff is larger than the previous one, so the loop stops and keeps 2.
				final int targetTileWidth = ScreenUtils.getScreenWidth(context) / spanCount;
				int minDiff = Integer.MAX_VALUE;
				int prevDiff = Integer.MAX_VALUE;
				int bestColumnCount = userSetColumns;

				// try up to 9 extra columns, keeping the count whose tile width is closest to the target size
				for (int i = 0; i <= 9; i++) {
					final int columnCount = userSetColumns + i;
					final int tileWidth = viewWidth / columnCount;
					int diff = Math.abs(tileWidth - targetTileWidth);
					if (diff < minDiff) {
						minDiff = diff;
						bestColumnCount = columnCount;
					}
					// once the difference grows again, stop searching
					else if (diff > prevDiff) {
						break;
					}
					prevDiff = diff;
				}

				spanCount = bestColumnCount;
			}
			return spanCount;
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
			// Recorded so that the layout listener and the next attach recompute from the last
			// applied count.
			this.columns = spanCount;
		}
}
