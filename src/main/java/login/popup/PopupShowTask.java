package login.popup;

import android.view.Gravity;
import android.view.View;

/**
 * Shows the ball on the resumed activity once its decor view is attached (LoginModuleService posts
 * it there), on the side and at the place it was last left, then starts the rotation tracking and
 * the auto-hide.
 */
public class PopupShowTask implements Runnable {
    private final FloatBallWindow window;
    private final View decorView;

    public PopupShowTask(FloatBallWindow window, View decorView) {
        this.window = window;
        this.decorView = decorView;
    }

    @Override
    public void run() {
        // A posted run can land late. It does nothing if a newer ball replaced this one, if this
        // one is already up, if the activity is finishing, or if the decor has no window token yet
        // (showAtLocation would throw).
        if (window != FloatBallWindow.instance || window.isShowing() || FloatBallWindow.activity.isFinishing() || decorView.getWindowToken() == null) {
            return;
        }
        // showX counts from the chosen edge, so the same x works on either side.
        int side = window.isLeft ? Gravity.LEFT : Gravity.RIGHT;
        window.showAtLocation(decorView, side | Gravity.TOP, window.showX, window.showY);
        window.orientationListener.enable();
        FloatBallWindow.scheduleHide(window);
    }
}
