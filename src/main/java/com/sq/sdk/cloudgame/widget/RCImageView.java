/*
 * Clips the image to a rounded rectangle by giving the view an outline provider and turning on
 * outline clipping.
 */
package com.sq.sdk.cloudgame.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/** An ImageView with rounded corners (a quarter of its shorter side). */
public class RCImageView extends ImageView {
    public RCImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Recomputed from the current size. For example, 200 by 120 pixels gives a 30
                // pixel corner radius.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Math.min(view.getWidth(), view.getHeight()) / 4f);
            }
        });
    }
}
