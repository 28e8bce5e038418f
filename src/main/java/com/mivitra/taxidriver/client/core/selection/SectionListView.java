/*
 * A ListView that draws the section header of its first visible row over the top of the list. When
 * setAdapter receives a SelectionAdapter, it takes that adapter's pinned header view. After each
 * normal draw, dispatchDraw measures that view to the list's width and paints it at the top. The
 * view is never added as a child, so it gets no touch events and is laid out only inside
 * dispatchDraw.
 */
package com.mivitra.taxidriver.client.core.selection;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView for a SelectionAdapter: the section of the first visible row stays pinned on top.
 */
public class SectionListView extends ListView {
    private View pinnedSection;

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter clears the pinned view, so no header is drawn for it.
        pinnedSection = adapter instanceof SelectionAdapter ? ((SelectionAdapter) adapter).getPinnedSection() : null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Draws the children first so that the pinned header is painted over them.
        super.dispatchDraw(canvas);
        // An empty list draws no header, even when an adapter is set.
        if (pinnedSection != null && getChildCount() > 0) {
            // The width is forced to the list's width and the height is left free, so the header
            // takes the height its text needs.
            pinnedSection.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Placed at the top edge of the list.
            pinnedSection.layout(0, 0, getWidth(), pinnedSection.getMeasuredHeight());
            pinnedSection.draw(canvas);
        }
    }
}
