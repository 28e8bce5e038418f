/*
 * Extends the Tencent MapView with its own zoom gestures around a settable focus point. Every
 * touch goes first to a scale detector and then to a gesture detector. A double tap animates a
 * one-level zoom-in, and a pinch moves the camera step by step. While a pinch is under way, or
 * when the gesture detector consumed the event, the base MapView receives none of the event, so
 * its own handling is bypassed.
 */
package com.mivitra.taxidriver.library.map;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

public class QUpMapView extends MapView {
    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat gestureDetector;
    private boolean scaling;
    /**
     * The pivot for both zooms; it is null until setFocus and is passed as-is to zoomBy.
     */
    private Point focusPoint;
    private TencentMap tencentMap;

    private final GestureDetector.SimpleOnGestureListener gestureListener
            = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Single finger double tap listener
            tencentMap.animateCamera(CameraUpdateFactory.zoomBy(1, focusPoint));
            return true;
        }
    };

    public void setFocus(Point focusPoint){
        this.focusPoint = focusPoint;
    }

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener
            = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        // The horizontal span at the previous step, so each onScale zooms by the change since the
        // last event.
        private float lastSpan;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Scale listener, initialize scaling
            scaling = true;
            lastSpan = getCurrentSpanX(detector);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float span = getCurrentSpanX(detector);
            // From a span of 200 to 220, scale is 1.1 and the zoom changes by +0.2; from 200 to
            // 180 it changes by -0.2; a last span of 0 gives no zoom.
            float scale = lastSpan > 0 ? span / lastSpan : 1;
            tencentMap.moveCamera(CameraUpdateFactory.zoomBy((scale - 1) * 2, focusPoint));
            lastSpan = span;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Completed scaling
            scaling = false;
            super.onScaleEnd(detector);
        }
    };

    public QUpMapView(Context context) {
        super(context);
        initGestures(context);
    }

    public QUpMapView(Context context, int tencentMapOptions) {
        super(context, tencentMapOptions);
        initGestures(context);
    }

    public QUpMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures(context);
    }

    private void initGestures(Context context) {
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        tencentMap = getMap();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Fed first, so the check below reads scaling as already updated by this same event.
        scaleDetector.onTouchEvent(ev);
        if (gestureDetector.onTouchEvent(ev) || scaling) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static float getCurrentSpanX(ScaleGestureDetector detector) {
        // Below API 11 only the total span exists, so it is used instead of the horizontal span.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return detector.getCurrentSpanX();
        } else {
            return detector.getCurrentSpan();
        }
    }
}
