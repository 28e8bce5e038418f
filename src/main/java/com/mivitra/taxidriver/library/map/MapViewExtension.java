/*
 * Wraps the map and sees every touch first in dispatchTouchEvent. It feeds each event to a
 * GestureDetector and a ScaleGestureDetector, reports the raw touch phases to the touch listener,
 * and then passes the event on to its children unchanged. The scaled flag links the pinch detector
 * to the two-finger tap check, so a touch sequence that became a pinch never also counts as a tap.
 */
package com.mivitra.taxidriver.library.map;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds the map view and watches the touches on it, without taking them from the map: it tells
 * its MapTouchEventListener of touch down, each move and up, and its Listener of a double tap, a
 * two-finger tap and the start and end of a pinch.
 */
public class MapViewExtension extends FrameLayout {
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private MapTouchEventListener touchListener;
    private Listener zoomListener;
    private Point centerCoordinates;
    /**
     * The event time when the second finger went down, compared with the pointer-up time in the
     * two-finger tap check.
     */
    private long twoFingerDownTime;
    /**
     * Set when a pinch begins and cleared at each first finger down, so it covers a single touch
     * sequence.
     */
    private boolean scaled;

    public MapViewExtension(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoomListener != null) {
                    zoomListener.onDoubleTap();
                }
                // The return value does not matter, because dispatchTouchEvent ignores it and
                // always passes the event on.
                return false;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaled = true;
                if (zoomListener != null) {
                    zoomListener.onZoomStart();
                }
                // Returning true lets the detector go on reporting this pinch through to
                // onScaleEnd.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (zoomListener != null) {
                    zoomListener.onZoomEnd();
                }
            }
        });
    }

    public void addTouchEventListener(MapTouchEventListener listener) {
        touchListener = listener;
    }

    public void addZoomListener(Listener listener) {
        zoomListener = listener;
    }

    /**
     * The screen point the map's target sits under.
     */
    public void setCenterCoordinates(Point centerCoordinates) {
        this.centerCoordinates = centerCoordinates;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Both detectors see the event before the switch runs. A pinch that begins on this event
        // has therefore already set scaled when the pointer-up check reads it.
        gestureDetector.onTouchEvent(ev);
        scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scaled = false;
                if (touchListener != null) {
                    touchListener.onMapTouchDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchListener != null) {
                    touchListener.onMapTouchMove(ev);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The count includes the finger just going down, so 2 means the second finger. A
                // third finger does not restart the timer.
                if (ev.getPointerCount() == 2) {
                    twoFingerDownTime = ev.getEventTime();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // At pointer-up the count still includes the lifting finger, so 2 means one of two
                // fingers is lifting. For example, a second finger down at 1000 ms and up at 1080
                // ms with no pinch gives 80 ms, which counts as a tap if the tap timeout is 100
                // ms.
                if (ev.getPointerCount() == 2 && !scaled
                        && ev.getEventTime() - twoFingerDownTime < ViewConfiguration.getTapTimeout() && zoomListener != null) {
                    zoomListener.onTwoFingerTap();
                }
                break;
            case MotionEvent.ACTION_UP:
            // A cancel ends the gesture just as an up does, so the touch listener always hears an
            // end after a down.
            case MotionEvent.ACTION_CANCEL:
                if (touchListener != null) {
                    touchListener.onMapTouchUp();
                }
                break;
        }
        // The event always goes on to the map, whatever was reported, so watching never takes a
        // gesture away from the map.
        return super.dispatchTouchEvent(ev);
    }

    public interface Listener {
        void onTwoFingerTap();

        void onDoubleTap();

        void onZoomStart();

        void onZoomEnd();
    }
}
