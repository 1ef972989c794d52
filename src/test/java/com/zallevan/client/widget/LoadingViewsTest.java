package com.zallevan.client.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(30, view.mLoadingProgress.getProgress() / 10 * 10);
        assertEquals(View.VISIBLE, view.getVisibility());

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

        Bitmap thumb = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.BLUE);
        thumb.setPixel(0, 0, Color.WHITE);
        view.setScreenThumb(thumb);
        assertEquals(20, view.getBlurBackgroundBitmap().getWidth());
        assertEquals(view.getBlurBackgroundBitmap(), ((android.graphics.drawable.BitmapDrawable) view.screenThumb.getDrawable()).getBitmap());

        view.finishLoading();
        idle(3000);
        assertEquals(View.INVISIBLE, view.loadingImage.getVisibility());
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(List.of(5013), messages);
    }
}
