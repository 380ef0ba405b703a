/*
 * Keeps a grid's column count matched to the width of the RecyclerView it is attached to.
 * setSpanCount records the caller's preferred count, and each attach recomputes the actual count
 * from it through computeSpanCount. When the view has no width yet, that work is deferred to a
 * one-shot layout listener. The recomputed value goes only to the superclass, so the preferred
 * count stays intact for the next recomputation. The view is held weakly and cleared again on
 * detach.
 */
package com.fennorex.koffee.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adjusts its span count to the width
 * of the attached recycler view.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Empty until attach and emptied on detach; while empty, computeSpanCount returns the
     * preferred count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * Holds the value last passed to setSpanCount, used as the preferred count whenever the span
     * count is recomputed.
     */
    protected int spanCount;

    protected final class SpanUpdateListener implements
            ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing, so each registration fires once; if
            // the width is still zero then, computeSpanCount just registers a new listener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int preferredSpanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return preferredSpanCount;
        }

        // Width not known yet: recompute once the view has been laid out
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return preferredSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int bestSpanCount = preferredSpanCount;
            int viewWidth = recyclerView.getWidth();
            int avgWidth = ScreenUtils.getLayoutWidth(context) / preferredSpanCount;
            int bestItemDelta = Integer.MAX_VALUE;

            // Pick the span count whose item width is closest to the target width
            for (int spans = 0; spans < 9; spans++) {
                int numSpans = preferredSpanCount + spans;
                int approxItemWidth = viewWidth / numSpans;
                int itemDelta = Math.abs(approxItemWidth - avgWidth);
                if (itemDelta < bestItemDelta) {
                    bestItemDelta = itemDelta;
                    bestSpanCount = numSpans;
                } else if (itemDelta > bestItemDelta) {
                    break;
                }
            }
            return bestSpanCount;
        }

        return preferredSpanCount;
    }

    public void onAttachedToWindow(RecyclerView recycler) {
        super.onAttachedToWindow(recycler);
        recyclerView = new WeakReference<>(recycler);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    public void onDetachedFromWindow(RecyclerView recycler, RecyclerView.Recycler recyclerItems) {
        super.onDetachedFromWindow(recycler, recyclerItems);
        recyclerView = new WeakReference<>(null);
    }

    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
