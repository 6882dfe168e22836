/*
 * A ListView that can report its vertical scroll offset, estimated from the first visible row, and
 * shift that offset.
 */
package com.lormerex.museumsiam.SupportingFiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class FocalListView extends ListView {

    public FocalListView(Context context) {
        super(context);
    }

    public FocalListView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocalListView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Assumes every row is as tall as the first visible child and needs at least one child; e.g.
     * first visible position 3, row height 100, top -20 gives 20 + 300 = 320.
     */
    public final int getContentOffsetY() {
        View c = getChildAt(0);
        return - c.getTop() + getFirstVisiblePosition() * c.getHeight();
    }

    /**
     * Scrolls by val pixels from the current position rather than to an absolute offset.
     */
    public void setContentOffsetY(int val) {
        scrollBy(0, val);
    }
}
