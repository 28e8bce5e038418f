/*
 * Collects finger strokes into one Path, and on each invalidate redraws the white background, then
 * any earlier signature bitmap, then the path.
 */
package com.mivitra.taxidriver.client.core.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad the finger signs on: white, with an earlier signature (setBitmap) under the strokes.
 */
public class SignatureView extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;

    public SignatureView(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 4 dp converted to pixels, e.g. a density of 2 gives a stroke 8 pixels wide.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setBitmap(Bitmap bitmap) {
        // The bitmap is drawn at the top-left at its own size and is not scaled to the view.
        this.bitmap = bitmap;
        invalidate();
    }

    public void clear() {
        // Both the earlier signature and the strokes are removed, leaving a blank white pad.
        bitmap = null;
        path.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Painting white first covers the previous frame; the bitmap goes over it and the strokes
        // go on top.
        canvas.drawColor(Color.WHITE);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch-down starts a new subpath, so separate strokes are not joined to one
                // another.
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched since the last event are added first, so fast strokes keep their
                // shape instead of cutting corners.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(event.getX(), event.getY());
                break;
            default:
                // Up, cancel and any other action are not consumed.
                return false;
        }
        invalidate();
        // Returning true for the down event is what makes the view receive the move events that
        // follow it.
        return true;
    }
}
