/*
 * Runs 300 ms vertical slide animations: each public method maps its case to a start and end
 * offset, measured in the view's own height, and hands them to slide. slide also switches
 * visibility, so views sliding out end up gone and views sliding in are shown before they move.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

/**
 * Small view animations of the app's screens.
 */
public final class AnimationUtils {

    private AnimationUtils() {
    }

    /**
     * Shows the layout sliding up from below its place.
     */
    public static void showFromBottom(Context context, RelativeLayout layout) {
        // Starts one full height below its place (1) and ends at its place (0).
        slide(layout, 1, 0);
    }

    /**
     * Slides the layout down out of sight; it is gone afterwards.
     */
    public static void hideFromBottom(Context context, RelativeLayout layout) {
        slide(layout, 0, 1);
    }

    /**
     * Folds the table up under the header when it is expanded, or unfolds it when it is not; the
     * caller flips the arrow and the flag afterwards.
     */
    public static void scrollView(TableLayout table, LinearLayout header, ImageView arrow, boolean expanded) {
        if (expanded) {
            // 0 to -1 moves the table up by its own height; since toY is not 0, the table is set
            // GONE at the end.
            slide(table, 0, -1);
        } else {
            slide(table, -1, 0);
        }
    }

    /**
     * Moves the view vertically by fromY..toY of its height. A view moving into place (toY == 0)
     * is made visible first; one moving out is gone at the end.
     */
    private static void slide(final View view, float fromY, final float toY) {
        // X stays 0 at both ends; only Y moves, in fractions of the view's own height.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding waits for the end, so the view stays drawn while it moves out.
                if (toY != 0) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Without this, a GONE view would not be drawn while it slides in.
        if (toY == 0) {
            view.setVisibility(View.VISIBLE);
        }
        view.startAnimation(animation);
    }
}
