/*
 * Detects when a ScrollView has stopped scrolling by polling its position, and forwards every raw
 * scroll change to an optional listener set through setScrollDistanceListener. Each scroll change
 * cancels the pending check, records the current Y and schedules a check 100 ms later. The check
 * reports a stop if Y has not moved; otherwise it records the new Y and schedules itself again.
 */
package com.lormerex.museumsiam.SupportingFiles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class FocalScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener = null;
    /**
     * Delay in milliseconds between position checks.
     */
    private int newCheck = 100;
    private Runnable scrollerTask;
    private int previousPosition;

    public FocalScrollView(Context context) {
        super(context);
    }

    public FocalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollDistanceListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The task is created once and reused, so removeCallbacks can cancel the same instance.
        if(scrollerTask == null) {
            scrollerTask = new Runnable() {

                public void run() {

                    int newPosition = getScrollY();
                    // Unchanged Y over one interval counts as stopped, and no further check is
                    // posted.
                    if(previousPosition - newPosition == 0) {
                        if(scrollViewListener != null) {
                            scrollViewListener.onScrollStopped();
                        }
                    } else {
                        previousPosition = getScrollY();
                        postDelayed(scrollerTask, newCheck);
                    }
                }
            };
        }
        // Each change restarts the stop check from the current position.
        removeCallbacks(scrollerTask);
        previousPosition = getScrollY();
        postDelayed(scrollerTask, newCheck);

        // Every scroll change is forwarded.
        if(scrollViewListener != null) {
            scrollViewListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface ScrollViewListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onScrollStopped();
    }
}
