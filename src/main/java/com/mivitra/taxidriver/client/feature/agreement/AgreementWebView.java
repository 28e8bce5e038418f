package com.mivitra.taxidriver.client.feature.agreement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.mivitra.taxidriver.client.core.utils.AnimationUtils;
import com.mivitra.taxidriver.library.util.Log;

/**
 * Detect movement of WebView
 */
public class AgreementWebView extends WebView {

    /**
     * isClampedY and lastScrollY come from the most recent over-scroll and are read by the scroll
     * listener.
     */
    private boolean isClampedY = false;
    private float lastScrollY;
    private GestureDetector gestureDetector;

    public AgreementWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestureDetector(context);
    }

    public AgreementWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector(context);
    }

    public AgreementWebView(Context context) {
        super(context);
        initGestureDetector(context);
    }

    /**
     * Records whether the latest scroll hit a vertical edge and where it was, before the default
     * handling.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        this.isClampedY = clampedY;
        lastScrollY = scrollY;
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /**
     * Field initialisers run before the constructor bodies, so this listener already exists when
     * initGestureDetector runs.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            Log.e("WebViewCustomize", "onDown");
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.e("WebViewCustomize", "onScroll "+distanceX+" - "+distanceY);
            // distanceY is positive when the finger moves up. Clamped with a non-zero scroll
            // position means the bottom edge, so the tagged layout is shown there. The 1-pixel
            // threshold ignores jitter.
            if (isClampedY && distanceY >= 1.0f && lastScrollY != 0) {
                // getTag() must hold a RelativeLayout here. Null or another type throws.
                if (!((RelativeLayout) getTag()).isShown())
                    AnimationUtils.showFromBottom(getContext(), (RelativeLayout) getTag());
            }
            else if (distanceY <= -1.0f) {
                // Dragging down by at least 1 pixel hides the layout if it is visible, at any
                // scroll position.
                if (((RelativeLayout) getTag()).isShown()) {
                    ((RelativeLayout) getTag()).setVisibility(View.GONE);
                    AnimationUtils.hideFromBottom(getContext(), (RelativeLayout) getTag());
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.e("WebViewCustomize", "onFling "+velocityX+" - "+velocityY);
            return super.onFling(e1, e2, velocityX, velocityY);
        }

    };

    private void initGestureDetector(Context context) {
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    /**
     * The detector only observes events. Its result is ignored, so the WebView still scrolls
     * normally.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

}
