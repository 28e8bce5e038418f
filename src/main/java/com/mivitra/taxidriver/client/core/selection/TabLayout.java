/*
 * Builds one tab per page of a ViewPager and draws an accent-coloured line under the current tab.
 * setViewPager creates the tabs and registers a page listener on the pager, so the pager must
 * already have its adapter. The listener stores the scroll position and offset for onDraw, marks
 * the selected tab and forwards every event to the listener given through setOnPageChangeListener.
 * That listener may be set before or after setViewPager, because it is read on each event.
 */
package com.mivitra.taxidriver.client.core.selection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivitra.taxidriver.R;

/**
 * A row of tabs, one per page of a ViewPager, titled with the pages' titles. Tapping a tab shows
 * its page, and a line under the tabs follows the pager as it scrolls. Page changes are passed on
 * to the listener given with setOnPageChangeListener.
 */
public class TabLayout extends LinearLayout {
    /**
     * Its colour comes from the theme's colorAccent in the constructor.
     */
    private final Paint indicatorPaint = new Paint();
    /**
     * A height of 3 dp, converted to pixels once.
     */
    private final int indicatorHeight;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * The page at the left of the current scroll, as reported by the pager; onDraw uses it as a
     * child index.
     */
    private int position;
    /**
     * How far, from 0 to 1, the scroll has moved toward the next page.
     */
    private float positionOffset;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw unless this is cleared, so without it the indicator line would
        // never appear.
        setWillNotDraw(false);
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        TypedValue accent = new TypedValue();
        // Resolves the theme's accent colour; the true argument follows a reference to its final
        // colour value.
        context.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        indicatorPaint.setColor(accent.data);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Clears any earlier tabs so that the tab list matches the current adapter.
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy of the loop index is needed for the lambda to capture.
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(v -> this.viewPager.setCurrentItem(page));
            // Width 0 with weight 1 gives every tab an equal share of the row, which onDraw relies
            // on when it moves the line by one tab width.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Starts the line at the pager's current page before any scroll event has arrived.
        position = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                TabLayout.this.position = position;
                TabLayout.this.positionOffset = positionOffset;
                // Redraws on each scroll step so that the line follows the finger.
                invalidate();
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Only marks the selected tab; the line's position comes from onPageScrolled.
                updateSelection(position);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
        // Marks the starting tab, because no page-selected event fires for the current page.
        updateSelection(position);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Marks exactly one tab, the one whose index equals selected, and unmarks every other tab.
     */
    private void updateSelection(int selected) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == selected);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getChildAt returns null for an index with no child, so no line is drawn before any tabs
        // exist.
        View tab = getChildAt(position);
        if (tab != null) {
            // Example: position 1, offset 0.5 and tabs 200 px wide with the second tab at left 200
            // give left = 300, so the line spans from 300 to 500 px.
            float left = tab.getLeft() + positionOffset * tab.getWidth();
            canvas.drawRect(left, getHeight() - indicatorHeight, left + tab.getWidth(), getHeight(), indicatorPaint);
        }
    }
}
