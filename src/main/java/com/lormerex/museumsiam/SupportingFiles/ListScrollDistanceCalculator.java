package com.lormerex.museumsiam.SupportingFiles;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Turns a list's scroll callbacks into pixel distances: delta since the last call and the running
 * total, measured from the first visible row's position and top offset (rows counted with the
 * list's divider). A positive delta means the content moved down.
 */
public class ListScrollDistanceCalculator implements AbsListView.OnScrollListener {

    public interface ScrollDistanceListener {
        void onScrollDistanceChanged(int delta, int totalDelta);

        void onScrollStateChanged(AbsListView view, int scrollState);
    }

    private ScrollDistanceListener mScrollDistanceListener;
    private boolean mListScrollStarted;
    private int mFirstVisibleItem;
    private int mFirstVisibleHeight;
    private int mFirstVisibleTop;
    private int mTotalScrollDistance;

    public void setScrollDistanceListener(ScrollDistanceListener listener) {
        mScrollDistanceListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollDistanceListener != null) {
            mScrollDistanceListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View firstChild = view.getChildAt(0);
        if (firstChild == null) return;
        // The first call (the list's first layout) only records where the list stands.
        if (!mListScrollStarted) {
            mListScrollStarted = true;
            remember(view, firstChild, firstVisibleItem);
            return;
        }

        int delta;
        int top = firstChild.getTop();
        int height = firstChild.getHeight() + divider(view);
        if (firstVisibleItem == mFirstVisibleItem) {
            delta = top - mFirstVisibleTop;
        } else if (firstVisibleItem > mFirstVisibleItem) {
            // Scrolled up past the old first row: it moved by its own remaining height.
            delta = -(mFirstVisibleTop + mFirstVisibleHeight) + top - height * (firstVisibleItem - mFirstVisibleItem - 1);
        } else {
            delta = -mFirstVisibleTop + top + height * (mFirstVisibleItem - firstVisibleItem);
        }
        remember(view, firstChild, firstVisibleItem);

        if (delta != 0) {
            mTotalScrollDistance += delta;
            if (mScrollDistanceListener != null) {
                mScrollDistanceListener.onScrollDistanceChanged(delta, mTotalScrollDistance);
            }
        }
    }

    private void remember(AbsListView view, View firstChild, int firstVisibleItem) {
        mFirstVisibleItem = firstVisibleItem;
        mFirstVisibleTop = firstChild.getTop();
        mFirstVisibleHeight = firstChild.getHeight() + divider(view);
    }

    private static int divider(AbsListView view) {
        return view instanceof ListView ? ((ListView) view).getDividerHeight() : 0;
    }
}
