/*
 * LinearLayoutManager subclass used to drive a RecyclerView by code, not by touch. It refuses
 * horizontal scrolling and sizes default item params to wrap content. smoothScrollToPosition uses
 * a scroller whose speed comes from MILLISECONDS_PER_INCH divided by the screen density. The
 * looperEnable flag is only stored and returned by this class.
 */
package com.taldemex.usims;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Linear layout manager with a slow smooth scroll and no horizontal scrolling.
 */
public class LooperLayoutManager extends LinearLayoutManager {

    /**
     * Far slower than the LinearSmoothScroller default. Larger values make programmatic scrolls
     * take longer.
     */
    private static final float MILLISECONDS_PER_INCH = 5000f;
    boolean looperEnable = true;


    public LooperLayoutManager(Context context) {
        super(context);
    }

    public LooperLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation,reverseLayout);
    }

    /**
     * Returning false makes the RecyclerView ignore horizontal drags and flings, even with a
     * horizontal orientation. Programmatic smooth scrolls still move it.
     */
    @Override
    public boolean canScrollHorizontally(){
        return false;
    }

    /**
     * Four-argument constructor used when the layout manager is inflated from XML attributes.
     */
    public LooperLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // Children created without explicit params wrap their content in both directions.
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }


    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {

        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Delegates to the default, which asks this layout manager for the direction
                // toward the target.
                return super.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel
                    (DisplayMetrics displayMetrics) {
                // Returns milliseconds per pixel. At densityDpi 480 that is 5000/480 ≈ 10.4 ms per
                // pixel, so a 1000-pixel scroll takes about 10.4 seconds.
                return MILLISECONDS_PER_INCH/displayMetrics.densityDpi;
            }
        };

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    public boolean isLooperEnable() {
        return looperEnable;
    }

    public void setLooperEnable(boolean looperEnable) {
        this.looperEnable = looperEnable;
    }
}
