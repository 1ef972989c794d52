/*
 * Tracks the hide slide through static FloatBallWindow setters: both the animating and locked
 * flags are raised when it starts.
 */
package login.popup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** The hide slide runs with the ball locked against dragging and leaves it hidden. */
public class HideSlideAnimatorListener extends AnimatorListenerAdapter {
    private final FloatBallWindow window;

    public HideSlideAnimatorListener(FloatBallWindow window) {
        this.window = window;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        FloatBallWindow.setAnimating(window, true);
        FloatBallWindow.setLocked(window, true);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A cancelled animator also reaches onAnimationEnd, so the flags clear and the ball is
        // marked hidden in that case too.
        FloatBallWindow.setAnimating(window, false);
        FloatBallWindow.setLocked(window, false);
        FloatBallWindow.setHidden(window, true);
    }
}
