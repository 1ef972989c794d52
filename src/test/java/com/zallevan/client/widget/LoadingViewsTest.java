/*
 * Tests the cloud app loading overlays and GifView under Robolectric, driving their animations by
 * moving the paused main looper clock. setUp builds a started Activity and a main-thread Handler
 * that records each message's what field. Tests then check which messages a view sent when it
 * finished. show sets a view as the content at 800 by 600 and runs pending main-looper work. idle
 * moves the clock forward so delayed posts and animation frames run.
 */
package com.zallevan.client.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadingViewsTest {
    private Activity activity;
    private final List<Integer> messages = new ArrayList<>();
    private Handler handler;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
    }

    private void show(View view) {
        // Fixed 800 by 600 layout params give the view a size, and the idle runs the layout and
        // posts that setContentView queued.
        activity.setContentView(view, new ViewGroup.LayoutParams(800, 600));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void progressLoadingHoldsAtThirtyPercentUntilTheStreamRuns() {
        CloudAppLoadingView view = new CloudAppLoadingView(activity);
        view.setHandler(handler);
        show(view);
        assertNotNull(view.mLoadingProgress);
        view.startLoading();
        idle(3000);
        assertTrue(view.mPaused.get());
        // Dividing by 10 and multiplying back rounds down to the tens, so any progress from 30 to
        // 39 passes.
        assertEquals(30, view.mLoadingProgress.getProgress() / 10 * 10);
        assertEquals(View.VISIBLE, view.getVisibility());

        // Finishing runs the progress to 100%, then the view hides itself and sends one message
        // with what 5013.
        view.finishLoading();
        idle(3000);
        assertEquals(100, view.mLoadingProgress.getProgress());
        assertEquals("100%", view.mLoadingProgressText.getText().toString());
        assertEquals(View.GONE, view.getVisibility());
        assertEquals("float menu asked for", List.of(5013), messages);
    }

    @Test
    public void blurLoadingSpinsUntilFinishedAndShowsABlurredThumbnail() {
        CloudAppBlurLoadingView view = new CloudAppBlurLoadingView(activity);
        view.setHandler(handler);
        show(view);
        view.startLoading();
        idle(500);
        assertEquals(View.VISIBLE, view.loadingImage.getVisibility());
        assertEquals(View.VISIBLE, view.loadingText.getVisibility());
        assertTrue(view.isLoading());

        // An 80 by 40 thumbnail; the blurred background is expected to be 20 wide, a quarter of
        // the width.
        Bitmap thumb = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.BLUE);
        thumb.setPixel(0, 0, Color.WHITE);
        view.setScreenThumb(thumb);
        assertEquals(20, view.getBlurBackgroundBitmap().getWidth());
        // screenThumb shows the blurred bitmap itself, not the original thumbnail.
        assertEquals(view.getBlurBackgroundBitmap(), ((android.graphics.drawable.BitmapDrawable) view.screenThumb.getDrawable()).getBitmap());

        view.finishLoading();
        idle(3000);
        // The spinner becomes INVISIBLE while the whole view goes GONE.
        assertEquals(View.INVISIBLE, view.loadingImage.getVisibility());
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(List.of(5013), messages);
    }

    @Test
    public void loadingStartedAgainAfterAFinishedFadeIsShown() {
        CloudAppBlurLoadingView view = new CloudAppBlurLoadingView(activity);
        // No handler is set here, so finishing must also work without one.
        show(view);
        view.startLoading();
        view.finishLoading();
        idle(3000);
        assertEquals(View.GONE, view.getVisibility());

        // Starting again after the fade-out must make the view visible and fully opaque at once,
        // with no idle in between.
        view.startLoading();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1f, view.getAlpha(), 0f);
    }

    /** The host has no GIF decoder: every stream decodes to a 40x20 movie. */
    @Implements(Movie.class)
    public static class ShadowGifMovie {
        @Implementation
        protected static Movie decodeStream(InputStream is) {
            // Builds a Movie by reflection through its constructor that takes a long.
            return ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
        }

        @Implementation
        protected int width() {
            return 40;
        }

        @Implementation
        protected int height() {
            return 20;
        }
    }

    @Test
    @Config(shadows = ShadowGifMovie.class)
    public void aGifSetOnAViewWithoutOneTakesItsSize() {
        GifView gif = new GifView(activity);
        FrameLayout box = new FrameLayout(activity);
        // WRAP_CONTENT lets the GifView measure itself; before any GIF is set it measures 0 wide.
        box.addView(gif, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        show(box);
        assertEquals(0, gif.getWidth());

        // After a short idle for layout, the view takes the decoded movie's 40 by 20 size. Because
        // the view had no size of its own, scale stays 1.
        gif.setGif(com.galravex.cloudphone.R.mipmap.cp_sdk_logo);
        idle(100);
        assertEquals(40, gif.getWidth());
        assertEquals(20, gif.getHeight());
        assertEquals(1f, gif.scale, 0f);
    }
}
