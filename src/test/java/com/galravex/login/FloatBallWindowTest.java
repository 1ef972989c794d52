package com.galravex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;

import com.galravex.login.view.AccountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import login.popup.FloatBallWindow;

public class FloatBallWindowTest extends LoginTestBase {

    /** A logged-in player's game screen comes to the front: the SDK shows the ball on it. */
    private ActivityController<Activity> resumeGame() {
        loginAs("player1", "secret1");
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void touch(FloatBallWindow ball, int action, float x, float y) {
        View root = ball.getContentView().getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(FloatBallWindow ball) {
        touch(ball, MotionEvent.ACTION_DOWN, 20, 300);
        touch(ball, MotionEvent.ACTION_UP, 20, 300);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void ballShowsOnResumeWhenLoggedInAndIsReleasedOnPause() {
        ActivityController<Activity> screen = resumeGame();
        FloatBallWindow ball = FloatBallWindow.getInstance();
        assertTrue(ball.isShowing());
        assertEquals(screen.get(), FloatBallWindow.activity);

        screen.pause();

        assertFalse(ball.isShowing());
    }

    @Test
    public void dragSnapsTheBallToTheNearerEdgeThenItHalfHidesAndATapBringsItBackWithTheToolbar() {
        resumeGame();
        FloatBallWindow ball = FloatBallWindow.getInstance();
        int y = ball.showY;

        // a finger starts moving below the touch slop, then drags 50 px down and to the right half
        touch(ball, MotionEvent.ACTION_DOWN, 10, 300);
        touch(ball, MotionEvent.ACTION_MOVE, 11, 301);
        touch(ball, MotionEvent.ACTION_MOVE, 60, 321);
        touch(ball, MotionEvent.ACTION_MOVE, 200, 351);
        touch(ball, MotionEvent.ACTION_UP, 300, 351);

        assertTrue(ball.isShowing());
        assertFalse(ball.isLeft);
        assertEquals(0, ball.showX);
        assertEquals(y + 50, ball.showY);

        idleFor(2500);
        assertTrue(ball.hidden);
        assertEquals(-FloatBallWindow.BALL_SIZE / 2, ball.showX);

        tap(ball);
        idleFor(300);
        assertFalse(ball.hidden);
        assertEquals(0, ball.showX);
        assertTrue(ball.popup.isShowing());
    }

    @Test
    public void toolbarOpensTheAccountCentreAndExitsTheGame() {
        ActivityController<Activity> screen = resumeGame();
        FloatBallWindow ball = FloatBallWindow.getInstance();

        tap(ball);
        assertTrue(ball.popup.isShowing());
        ball.popup.accountIcon.performClick();
        assertFalse(ball.popup.isShowing());
        open(AccountActivity.class);

        tap(ball);
        ball.popup.exitIcon.performClick();
        assertTrue(screen.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
