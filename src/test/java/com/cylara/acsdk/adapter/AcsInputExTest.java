/*
 * Checks that touches on a view bound to a VideoPlayView and key presses reach the engine's native
 * input calls recorded by EngineShadows, and that nothing is sent while input is not controllable.
 * The view and a UI callback are attached to the player by its name through CommandTarget
 * commands; the test then compares the recorded native calls and the order of the callback and
 * listener notifications.
 */
package com.cylara.acsdk.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.media.CommandTarget;
import com.cylara.acsdk.media.play.VideoPlayView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.Input.class, EngineShadows.Player.class})
public class AcsInputExTest {
    // calls is a static list, so it is emptied and controllability restored before the test.
    @Before
    public void clear() {
        EngineShadows.calls.clear();
        AcsInputEx.setControllable(true);
    }

    @Test
    public void touchesOfTheBoundViewAndKeysReachTheEngine() {
        View video = new View(RuntimeEnvironment.getApplication());
        VideoPlayView playView = new VideoPlayView("input-test");
        List<String> seen = new ArrayList<>();
        CommandTarget.send("input-test", "setUICallback", (com.cylara.acsdk.player.UiCallback) (v, e) -> seen.add("ui " + e.getAction()));
        CommandTarget.send("input-test", "bindVideoView", video);
        AcsInputEx.setPlayerListener(s -> seen.add("listener " + s.action));
        // The expected fractions match this size: 50/200 and 25/100 give 0.25,0.25, and 100/200
        // and 50/100 give 0.5,0.5.
        AcsInput.setInputSize(200, 100);

        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 25, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 100, 50, 0));
        // One key press is recorded as a down (action 0) and then an up (action 1), both for key
        // code 4, the back key.
        AcsInputEx.sendKeyPress(KeyEvent.KEYCODE_BACK);
        // a cancelled gesture is sent as a release; positions are fractions of the view size
        assertEquals(Arrays.asList("touch 0 0.25,0.25", "touch 1 0.5,0.5", "key 0 4", "key 1 4"), EngineShadows.calls);
        assertEquals(Arrays.asList("ui 0", "listener 0", "ui 3", "listener 1"), seen);

        // while not controllable nothing is sent, but the view still consumes the touch
        AcsInputEx.setControllable(false);
        assertTrue(video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        // The raw-bytes path is held back too: the count stays at the four calls recorded before.
        AcsInputEx.dispatchBytes(new byte[3], 1);
        assertEquals(4, EngineShadows.calls.size());
        AcsInputEx.setControllable(true);
        AcsInputEx.setPlayerListener(null);
        playView.release();
    }
}
