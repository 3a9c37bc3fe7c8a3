/*
 * Only touch interception is changed; the three constructors pass straight through to
 * RecyclerView.
 */
package com.taldemex.usims;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView where a tap during a fling stops the fling and still reaches the touched child.
 */
public class CustomRecyclerViewScroller  extends RecyclerView {

    public CustomRecyclerViewScroller(Context context) {

        super(context);

    }

    public CustomRecyclerViewScroller(Context context,AttributeSet attrs) {

        super(context, attrs);

    }

    public CustomRecyclerViewScroller(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }
    @Override

    public boolean onInterceptTouchEvent(MotionEvent e) {

        // The state is read before calling super, because RecyclerView's own handling of
        // ACTION_DOWN while settling switches the state to dragging.
        boolean isScrolling = (getScrollState() == SCROLL_STATE_SETTLING);

        boolean intercepted = super.onInterceptTouchEvent(e);

        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && isScrolling) {

            // This lets ancestors intercept again, and returning false lets the down event reach
            // the child under the finger.
            getParent().requestDisallowInterceptTouchEvent(false);

            stopScroll();

            return false;

        } else {

            return intercepted;

        }

    }

}
