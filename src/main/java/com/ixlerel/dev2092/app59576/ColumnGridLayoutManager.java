/*
 * Grid layout manager that, on large screens, raises the column count so columns in the attached
 * RecyclerView stay close to the width they would have across the whole window. The count is
 * recomputed when the manager is attached; if the view has no width yet, a one-shot global layout
 * listener repeats the calculation after the next layout. setSpanCount keeps the spanCount field
 * in step with the superclass, so each recomputation starts from the last count applied.
 */
package com.ixlerel.dev2092.app59576;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached view alive; it is empty until attachment and
     * cleared again on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself before updating, so it runs once per deferred calculation; the older
         * removal method is used below Jelly Bean.
         */
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(calculateSpanCount(spanCount));
        }
    }

    /**
     * The reference column width is the window width divided by initialVal, and candidates from
     * initialVal to initialVal plus eight are tried, stopping once the difference grows. With a
     * window width of 1200 and initialVal 3 the reference is 400; a view width of 2000 gives
     * differences 266, 100, 0, 67 for 3 to 6 columns, so 5 is returned. Fewer than initialVal
     * columns are never chosen.
     */
    protected final int calculateSpanCount(int initialVal) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialVal;
        }

        int width = recyclerView.getWidth();
        if (width == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new  SpanUpdateListener(recyclerView));
            return initialVal;
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isLargeScreen(context)) {
                final int columnWidth = ScreenUtils.getWindowWidth(context) / initialVal;
                int offset = 0;
                int smallestDiff = Integer.MAX_VALUE;
                int bestSpanCount = initialVal;
                int previousDiff = Integer.MAX_VALUE;
                // try up to nine more columns, keeping the count whose column width is closest to the reference
                while (offset < 9) {
                    int candidate = initialVal + offset;
                    int diff = Math.abs(width / candidate - columnWidth);
                    if (diff < smallestDiff) {
                        bestSpanCount = candidate;
                        smallestDiff = diff;
                    } else if (diff > previousDiff) {
                        return bestSpanCount;
                    }
                    offset++;
                    previousDiff = diff;
                }
                return bestSpanCount;
            } else {
                return initialVal;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
