/*
 * A Picasso transformation that scales a bitmap by its density divided by 320. A 100x100 bitmap at
 * density 480 becomes 150x150, and one already at 320 is returned unchanged.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class VehicleTransformation implements Transformation {
    @Override
    public Bitmap transform(final Bitmap source) {
        if (source.getDensity() != 320) {
            final float scale = source.getDensity() / 320F;
            final int targetWidth = (int) (source.getWidth() * scale);
            final int targetHeight = (int) (source.getHeight() * scale);
            final Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
            // The source is recycled because a new scaled bitmap is returned in its place.
            source.recycle();
            return result;
        }
        return source;
    }
    @Override
    public String key() {
        return "fixXHDPIDensity()";
    }
}
