// Replacement for ViewPagerIndicator's CirclePageIndicator (the served 2.4.1 has no
// setExtraSpace): one circle per page of a ViewPager, the current page filled, the others
// outlined, centred; passes the pager's page changes on to a listener.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final float mRadius;
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mExtraSpace;
    private int mCurrentPage;

    /**
     * Layout attributes are ignored in this stub: radius, colours and stroke width are fixed,
     * whereas the library's indicator reads them from its styleable attributes.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mFillPaint.setColor(Color.WHITE);
        mStrokePaint.setColor(0xFFDDDDDD);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(density);
    }

    /** Follows this pager: registers as its page change listener and redraws. */
    public void setViewPager(ViewPager viewPager) {
        // A pager without an adapter is accepted here, unlike the library's indicator, which
        // throws IllegalStateException in that case.
        mViewPager = viewPager;
        viewPager.setOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        notifyDataSetChanged();
    }

    /** Extra pixels between neighbouring circles. */
    public void setExtraSpace(int extraSpace) {
        mExtraSpace = extraSpace;
        notifyDataSetChanged();
    }

    /** Redraws after the pager's page count changed. */
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    /** Receives the pager's page changes after the indicator; null clears it. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private int pageCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }

    private float step() {
        return 4 * mRadius + mExtraSpace;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        float span = (count - 1) * step();
        float left = getPaddingLeft()
                + (getWidth() - getPaddingLeft() - getPaddingRight() - span) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float strokeRadius = mRadius - mStrokePaint.getStrokeWidth() / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + i * step();
            if (i == mCurrentPage) {
                canvas.drawCircle(cx, cy, mRadius, mFillPaint);
            } else {
                canvas.drawCircle(cx, cy, strokeRadius, mStrokePaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        float circles = count == 0 ? 0 : (count - 1) * step() + 2 * mRadius;
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + circles);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Only forwards the offset; the library's indicator also slides the filled circle along
        // with the scroll, while here it jumps only in onPageSelected.
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
