/*
 * Receives map touch callbacks for press, each move event, and release.
 */
package com.mivitra.taxidriver.library.map;

import android.view.MotionEvent;

public interface MapTouchEventListener {
    void onMapTouchDown();
    void onMapTouchMove(MotionEvent event);
    void onMapTouchUp();
}
