package com.cylara.acsdk.media.play;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.SdkSettings;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.WindowAdapter;
import com.cylara.acsdk.media.CommandHandler;
import com.cylara.acsdk.media.CommandTarget;
import com.cylara.acsdk.player.UiCallback;

public abstract class PlayViewBase extends CommandTarget implements View.OnTouchListener {

    // Packed mode:type of orientation
    // MSB -> LSB: type(8bits) {InputType}, mode(8bits) {InputMode}
    public int packedOrientation = -1;
    public final AcsInputEx acsInput = new AcsInputEx();
    public final boolean forwardTouchToAcs = !SdkSettings.getInstance().isLocalTouchOnly();
    // ui callback
    public UiCallback uiCallback;
    public View videoView;

    public PlayViewBase(String cmdChannel) {
        super(cmdChannel, 2, null);
        // Handlers are registered before any command can reach this target, so every command name
        // resolves from construction on.
        registerCallbacks();
    }

    public abstract void bindVideoView(View newView);

    @Override
    public boolean handleMessage(Object message) {
        return false;
    }

    /***
     * Passes the touch to the UI callback and, if enabled, to the ACS input
     * @param v touch view
     * @param event touch event containing touch information
     * @return the ACS input's result when forwarding is enabled, true otherwise
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (uiCallback != null) {
            uiCallback.onTouch(v, event);
        }

        // With forwarding off the event is always consumed, so the view gets no further touch
        // handling.
        return forwardTouchToAcs ? acsInput.onTouch(v, event) : true;
    }

    public void applyOrientation(int width, int height) {
        int inputMode = mode();
        int inputType = type();
        // Mode 1 sizes the window portrait and mode 2 landscape. Any other mode, including the
        // initial -1 which unpacks to 255, leaves the window size untouched but is still passed to
        // setOrientation.
        if (inputMode == 1) {
            int portMinor, portMajor;
            // Sides are sorted by size so the result does not depend on the view's current
            // orientation, e.g. 1920x1080 and 1080x1920 both give minor 1080, major 1920.
            portMinor = (width > height) ? height : width;
            portMajor = (width > height) ? width : height;

            // Window Adapter always set width as the minor side, which is for port orientation
            WindowAdapter.getInstance().setSize(portMinor, portMajor);
        } else if (inputMode == 2) {
            int landMajor, landMinor;
            landMajor = (width > height) ? width : height;
            landMinor = (width > height) ? height : width;

            // Window Adapter always set width as the major side, which is for landscape orientation
            WindowAdapter.getInstance().setSize(landMajor, landMinor);
        }

        AcsInputEx.setOrientation(inputMode, inputType);
    }

    private int mode() {
        // Low byte is the mode, e.g. 0x0201 gives mode 1 and type 2.
        return packedOrientation & 0xff;
    }

    private int type() {
        // Second byte is the type; bits above 16 are ignored.
        return (packedOrientation >> 8) & 0xff;
    }

    private void registerCallbacks() {
        // set ui callback
        commandHandlers.put("setUICallback", new CommandHandler() {
            @Override
            public void handle(Object message) {
                if (message instanceof UiCallback) {
                    uiCallback = (UiCallback) message;
                } else {
                    // Any non-UiCallback message, including null, clears the callback.
                    uiCallback = null;
                }
            }
        });

        // change viewport orientation
        commandHandlers.put("changeOrientation", new CommandHandler() {
            @Override
            public void handle(Object message) {
                if (message instanceof Point) {
                    // Only the Point's y carries the packed orientation; x is ignored. A Point
                    // that arrives before a view is bound updates the value without resizing
                    // anything.
                    PlayViewBase.this.packedOrientation = ((Point) message).y;
                    if (videoView != null) {
                        applyOrientation(videoView.getWidth(), videoView.getHeight());
                    }
                }
            }
        });

        // bind video view
        commandHandlers.put("bindVideoView", new CommandHandler() {
            @Override
            public void handle(Object message) {
                if (message instanceof View) {
                    bindVideoView((View)message);
                } else {
                    bindVideoView(null);
                }
            }
        });
    }
}
