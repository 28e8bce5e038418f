// Stands for Tencent's map view: a FrameLayout that draws nothing and holds one TencentMap.
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final TencentMap map = new TencentMap(this);
    private final UiSettings uiSettings = new UiSettings();

    public MapView(Context context) {
        super(context);
    }

    // The options only shape the drawing, which the stand-in leaves out.
    public MapView(Context context, int options) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TencentMap getMap() {
        return map;
    }

    public Projection getProjection() {
        return map.getProjection();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // Lifecycle calls start and stop the drawing, which the stand-in leaves out.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
