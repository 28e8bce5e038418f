/*
 * Wraps an Android PopupWindow that is bound to one anchor view. The constructor sets it to size
 * to its content and to close on a touch outside. setContentView gives it a view, and
 * showLikePopDownMenu places it just below the anchor, so content must be set before showing.
 */
package com.mivitra.taxidriver.library.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * A popup that drops down from its anchor view, like an overflow menu; a touch outside closes it.
 */
public class PopupWindow {
    private final View anchor;
    private final android.widget.PopupWindow window;

    public PopupWindow(View anchor) {
        this.anchor = anchor;
        window = new android.widget.PopupWindow(anchor.getContext());
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Color 0 is fully transparent, so only the content view's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOutsideTouchable(true);
        // Focusable, so the popup takes key input and the back key closes it.
        window.setFocusable(true);
    }

    public void setContentView(View content) {
        window.setContentView(content);
    }

    public void showLikePopDownMenu() {
        window.showAsDropDown(anchor);
    }

    public void dismiss() {
        window.dismiss();
    }
}
