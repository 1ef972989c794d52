package login.popup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * The show slide runs with the ball locked against dragging. At its end the ball is shown; a tap
 * that came while it ran opens the toolbar, otherwise the auto-hide starts again.
 */
public class ShowSlideAnimatorListener extends AnimatorListenerAdapter {
    private final FloatBallWindow window;

    public ShowSlideAnimatorListener(FloatBallWindow window) {
        this.window = window;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        FloatBallWindow.setAnimating(window, true);
        FloatBallWindow.setLocked(window, true);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        FloatBallWindow.setAnimating(window, false);
        FloatBallWindow.setLocked(window, false);
        // Hidden is cleared before the toolbar opens or the next auto-hide is armed.
        FloatBallWindow.setHidden(window, false);
        // A tap during the slide waits in clicked and is used up here once, so the toolbar opens
        // only when the ball is fully out.
        if (window.clicked) {
            FloatBallWindow.setClicked(window, false);
            FloatBallWindow.showPopup(window);
        } else {
            // Without a tap the auto-hide is armed again, so the ball does not stay out.
            FloatBallWindow.scheduleHide(window);
        }
    }
}
