package com.cylara.acsdk.media.play;

import android.view.View;

import com.cylara.acsdk.adapter.AcsInputEx;

/**
 * The play view over the video view the player binds: it takes the view's touches and follows its
 * size, which touches are scaled against and the orientation is applied with.
 */
public class VideoPlayView extends PlayViewBase {
    private final View.OnLayoutChangeListener sizeListener = (v, l, t, r, b, ol, ot, or, ob) -> {
        // The size comes from the new bounds. Example: left 0, right 1080 gives width 1080.
        AcsInputEx.setViewSize(r - l, b - t);
        // While packedOrientation is -1, only the size is passed on.
        if (packedOrientation != -1) {
            applyOrientation(r - l, b - t);
        }
    };

    public VideoPlayView(String cmdChannel) {
        super(cmdChannel);
    }

    @Override
    public void bindVideoView(View newView) {
        // Unhook the old view first so it stops sending touches and sizes here.
        if (videoView != null) {
            videoView.setOnTouchListener(null);
            videoView.removeOnLayoutChangeListener(sizeListener);
        }
        videoView = newView;
        if (newView != null) {
            newView.setOnTouchListener(this);
            newView.addOnLayoutChangeListener(sizeListener);
        }
    }
}
