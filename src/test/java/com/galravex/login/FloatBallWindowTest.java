/*
 * Tests the floating ball that FloatBallWindow shows over a logged-in game screen: it shows on
 * resume and is released on pause, and a drag follows the finger past a touch slop and then snaps
 * to an edge. After a short wait the ball half-hides, and a tap brings it back with its toolbar,
 * whose icons open the account centre, exit the game or open the customer service page.
 * LoginTestBase supplies the server, the SDK init and loginAs. The ball is a singleton reached
 * through getInstance, and the tests read its fields directly.
 */
package com.galravex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.galravex.customerservice.CustomerServiceWebViewTest;
import com.galravex.customerservice.view.CustomerServiceWebView;
import com.galravex.lib.util.ProxyUtils;
import com.galravex.login.view.AccountActivity;
import com.galravex.login.view.CustomerServiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import login.popup.FloatBallWindow;

public class FloatBallWindowTest extends LoginTestBase {

    /** A logged-in player's game screen comes to the front: the SDK shows the ball on it. */
    private ActivityController<Activity> resumeGame() {
        // The player is logged in first; the new activity's resume then brings up the ball, and
        // idling runs the posted show.
        loginAs("player1", "secret1");
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void touch(FloatBallWindow ball, int action, float x, float y) {
        // Events go to the root of the ball's window, with event times and meta state set to 0.
        View root = ball.getContentView().getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(FloatBallWindow ball) {
        // A down and an up at one point with no move, which the ball treats as a tap.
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
        // 1 px below the start is inside the slop, so this move only updates the last point; the
        // drag counts from 301, so 301 to 351 moves the ball 50 px.
        touch(ball, MotionEvent.ACTION_MOVE, 11, 301);
        touch(ball, MotionEvent.ACTION_MOVE, 60, 321);
        touch(ball, MotionEvent.ACTION_MOVE, 200, 351);
        // Released at x 300, the ball snaps to the right edge (isLeft false) with showX 0.
        touch(ball, MotionEvent.ACTION_UP, 300, 351);

        assertTrue(ball.isShowing());
        assertFalse(ball.isLeft);
        assertEquals(0, ball.showX);
        assertEquals(y + 50, ball.showY);

        // After 2.5 s with no touch the ball hides half its size, so showX becomes -BALL_SIZE/2.
        idleFor(2500);
        assertTrue(ball.hidden);
        assertEquals(-FloatBallWindow.BALL_SIZE / 2, ball.showX);

        tap(ball);
        // After the tap and 300 ms the ball is fully out again and the toolbar popup is showing.
        idleFor(300);
        assertFalse(ball.hidden);
        assertEquals(0, ball.showX);
        assertTrue(ball.popup.isShowing());
    }

    @Test
    public void aSecondDragPastTheSlopAtOnceMovesTheBallAsFarAsTheFinger() {
        resumeGame();
        FloatBallWindow ball = FloatBallWindow.getInstance();
        int y = ball.showY;
        touch(ball, MotionEvent.ACTION_DOWN, 10, 300);
        // The first drag counts from 299, the last point inside the slop, so 299 to 249 moves the
        // ball 50 px up.
        touch(ball, MotionEvent.ACTION_MOVE, 10, 299);
        touch(ball, MotionEvent.ACTION_MOVE, 10, 249);
        touch(ball, MotionEvent.ACTION_UP, 10, 249);

        touch(ball, MotionEvent.ACTION_DOWN, 10, 300);
        // The second drag is past the slop on its first move and moves the full 20 px, for 70 px
        // up in all.
        touch(ball, MotionEvent.ACTION_MOVE, 10, 280);
        touch(ball, MotionEvent.ACTION_UP, 10, 280);

        assertEquals(y - 70, ball.showY);
    }

    @Test
    public void afterItsScreenIsDestroyedTheBallOfTheNextScreenIsBuiltOnIt() {
        // The first game screen goes all the way to destroyed before the next one is built.
        resumeGame().pause().stop().destroy();

        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        FloatBallWindow ball = FloatBallWindow.getInstance();
        assertTrue(ball.isShowing());
        // The ball that shows now is built on the new activity, not on the destroyed one.
        assertEquals(next.get(), ball.getContentView().getContext());
    }

    @Test
    public void toolbarOpensTheAccountCentreAndExitsTheGame() {
        ActivityController<Activity> screen = resumeGame();
        FloatBallWindow ball = FloatBallWindow.getInstance();

        tap(ball);
        assertTrue(ball.popup.isShowing());
        // The account icon closes the toolbar, and open() then asserts that AccountActivity was
        // started.
        ball.popup.accountIcon.performClick();
        assertFalse(ball.popup.isShowing());
        open(AccountActivity.class);

        tap(ball);
        ball.popup.exitIcon.performClick();
        // The exit icon finishes the game screen and kills the process, which ShadowProcess
        // records.
        assertTrue(screen.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void toolbarServiceOpensThePageWhoseFileInputGetsTheCamerasPhoto() throws Exception {
        resumeGame();
        FloatBallWindow ball = FloatBallWindow.getInstance();
        // Points the service icon at the server's /kf page, which the web view must load.
        ball.customerServiceUrl = server.url() + "/kf";
        tap(ball);
        ball.popup.serviceIcon.performClick();
        CustomerServiceActivity page = open(CustomerServiceActivity.class);
        CustomerServiceWebView web = page.findViewById(ProxyUtils.getControl(page, "web_view"));
        assertEquals(server.url() + "/kf", shadowOf(web).getLastLoadedUrl());

        // FileProvider keeps each authority's roots for the process; this test has its own files dir
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // With the camera already granted, the chooser goes straight to the capture intent with no
        // popup.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, new CustomerServiceWebViewTest.Params(true, "image/*"));
        Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (FileOutputStream out = new FileOutputStream(web.getPhotoFile())) {
            out.write(new byte[]{1, 2, 3});
        }
        // The result is delivered to the activity, so the answer reaching the callback shows the
        // activity passes results on to its web view.
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Uri.parse("file:" + web.getPhotoFile().getAbsolutePath()), answers.get(0)[0]);
    }
}
