// Stands for Tencent's camera move: the change it makes to the map's camera.
package com.tencent.tencentmap.mapsdk.map;

import java.util.function.Consumer;

public final class CameraUpdate {
    final Consumer<TencentMap> change;

    CameraUpdate(Consumer<TencentMap> change) {
        this.change = change;
    }
}
