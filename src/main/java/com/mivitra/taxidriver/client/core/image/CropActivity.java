/*
 * onCreate calls crop before wiring anything, and the Done listener compresses that same bitmap
 * when it is tapped.
 */
package com.mivitra.taxidriver.client.core.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.mivitra.taxidriver.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the image of the intent's data to its largest centred square, scaled to the extras
 * outputX × outputY, and shows it. "Use photo" returns it as JPEG bytes under the extra "data";
 * an image that cannot be read ends the screen as cancelled.
 */
public class CropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_activity);
        final Bitmap square = crop(getIntent());
        if (square == null) {
            // Finishing without setResult reports RESULT_CANCELED, the Activity default.
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.ivCrop)).setImageBitmap(square);
        findViewById(R.id.btnCropCancel).setOnClickListener(v -> finish());
        findViewById(R.id.btnCropDone).setOnClickListener(v -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG quality 90 of 100; the bytes travel in the result Intent.
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK, new Intent().putExtra("data", out.toByteArray()));
            finish();
        });
    }

    private Bitmap crop(Intent intent) {
        Bitmap image;
        // try-with-resources closes the stream; any failure to open or decode it is caught below
        // and turned into null.
        try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
            image = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        // decodeStream returns null for data it cannot decode as an image.
        if (image == null) {
            return null;
        }
        int size = Math.min(image.getWidth(), image.getHeight());
        // The side is the shorter edge and the offset is half the surplus. Example: a 4000×3000
        // image gives size 3000, with the square starting at x 500, y 0.
        Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - size) / 2, (image.getHeight() - size) / 2, size, size);
        // Without the extras the square keeps its size; unequal outputX and outputY stretch it
        // into a rectangle.
        return Bitmap.createScaledBitmap(square, intent.getIntExtra("outputX", size), intent.getIntExtra("outputY", size), true);
    }
}
