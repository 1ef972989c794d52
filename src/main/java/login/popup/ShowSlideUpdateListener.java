package login.popup;

import android.animation.ValueAnimator;

/** The show slide: the half-hidden ball moves back onto the screen by the animated value. */
public class ShowSlideUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final FloatBallWindow window;
    private final int startX;

    public ShowSlideUpdateListener(FloatBallWindow window) {
        this.window = window;
        // Captured once. Each frame is startX plus the value, the mirror of the hide slide's
        // minus.
        startX = window.showX;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        window.updatePosition(startX + (int) animation.getAnimatedValue(), window.showY);
    }
}
