package login.popup;

import android.animation.ValueAnimator;

/** The hide slide: the ball moves off its edge by the animated value (up to half its size). */
public class HideSlideUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final FloatBallWindow window;
    private final int startX;

    public HideSlideUpdateListener(FloatBallWindow window) {
        this.window = window;
        // The start is read once, so every frame offsets from the same x rather than adding up.
        startX = window.showX;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animated value must be an Integer, or this cast throws.
        window.updatePosition(startX - (int) animation.getAnimatedValue(), window.showY);
    }
}
