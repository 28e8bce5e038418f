// Stands for Google Maps' camera move: the change it makes to the map's camera.
package com.google.android.gms.maps;

import java.util.function.Consumer;

public final class CameraUpdate {
    final Consumer<GoogleMap> change;

    CameraUpdate(Consumer<GoogleMap> change) {
        this.change = change;
    }
}
