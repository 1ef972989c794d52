/*
 * Custom view that decodes a GIF from a raw resource with android.graphics.Movie and plays it in a
 * loop, drawn with a software layer. onMeasure scales the movie down to fit the size limits, and
 * onLayout centers it. Each unpaused onDraw advances the playback clock, draws the frame and asks
 * for another frame while the view is visible, which keeps the animation going. pause freezes the
 * current frame, and play moves the start time so playback picks up from that frame. Visibility
 * and screen-state callbacks update the flag that controls the redraw loop.
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.galravex.cloudphone.R;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {

    /**
     * Resource id of the GIF; -1 means none was given, and no movie is decoded.
     */
    public int gifResId = 0;
    public Movie movie = null;
    /**
     * Draw scale set by onMeasure, never above 1.
     */
    public float scale = 0;
    /**
     * Uptime in ms that playback time counts from; 0 means playback has not started, and the first
     * frame sets it.
     */
    public long movieStart = 0;
    /**
     * Position in ms within the movie, kept while paused so play can resume from it.
     */
    public int currentTime = 0;

    public float offsetX = 0;
    public float offsetY = 0;
    public int scaledWidth = 0;
    public int scaledHeight = 0;
    public volatile boolean paused = false;
    public boolean visible = true;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Reads the gif and paused attributes, with Widget_GifView as the default style.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.GifView, defStyleAttr, R.style.Widget_GifView);
        gifResId = a.getResourceId(R.styleable.GifView_gif, -1);
        paused = a.getBoolean(R.styleable.GifView_paused, false);
        a.recycle();

        if(gifResId != -1) {
            try (InputStream in = getResources().openRawResource(gifResId)) {
                // Movie.decodeStream can return null for data it cannot parse, in which case the
                // view measures to its suggested minimum and draws nothing.
                movie = Movie.decodeStream(in);
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null ) {
            int movieWidth = movie.width();
            int movieHeight = movie.height();

            float scaleH = 1f;
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // UNSPECIFIED sets no limit; otherwise a movie wider than the limit gets a shrink
            // factor.
            if (widthMode != MeasureSpec.UNSPECIFIED) {
                int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (movieWidth > maximumWidth) {
                    scaleH = (float) movieWidth / maximumWidth;
                }
            }

            float scaleV = 1f;
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (heightMode != MeasureSpec.UNSPECIFIED) {
                int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (movieHeight > maximumHeight) {
                    scaleV = (float) movieHeight / maximumHeight;
                }
            }

            // The larger shrink factor wins, so both sides fit and the aspect ratio is kept. A
            // 200x100 movie in a 100x100 limit gets factors 2 and 1, scale 0.5, and measures
            // 100x50. A limit of 0 gives an infinite factor, so scale 0 and a 0x0 size.
            float scale = Math.max(scaleH, scaleV);
            scale = 1f/scale;
            this.scale = scale;

            this.scaledWidth = (int) (movieWidth * scale);
            this.scaledHeight = (int) (movieHeight * scale);
            this.setMeasuredDimension(scaledWidth, scaledHeight);

        } else {
            this.setMeasuredDimension(getSuggestedMinimumWidth(),
                    getSuggestedMinimumHeight());
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centers the scaled movie when the view is larger than the measured size.
        offsetX = (getWidth() - scaledWidth) / 2f;
        offsetY = (getHeight() - scaledHeight) / 2f;
        visible = getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
       if(movie != null) {
            // While playing, each draw advances the clock and posts the next frame. Paused, it
            // redraws the stored frame only, which ends the loop.
            if (!paused) {
                updateTime();
                drawMovie(canvas);
                invalidateIfVisible();
            } else {
                drawMovie(canvas);
            }
        }
    }

    public void pause() {
        if(!paused) {
            paused = true;
            invalidate();
        }
    }

    public void play() {
        if(paused) {
            paused = false;
            // Moves the start back by the stored position: paused at 700 ms, resumed at uptime
            // 50000, gives a start of 49300, so the next frame continues from 700.
            movieStart = SystemClock.uptimeMillis() - currentTime;
            invalidate();
        }
    }

   private void updateTime() {
        long now = SystemClock.uptimeMillis();
        if(movieStart == 0) {
            movieStart = now;
        }
        long duration = movie.duration();
        // A movie reporting duration 0 is looped over 2000 ms, so the modulo never divides by
        // zero.
        if(duration == 0) {
            duration = 2000;
        }
        // Wraps elapsed time into the movie: with duration 1200 and 2500 ms elapsed, the position
        // is 100.
        currentTime = (int) ((now - movieStart) % duration);
    }

    private void drawMovie(Canvas canvas) {
        movie.setTime(currentTime);
        canvas.save();
        canvas.scale(scale, scale);
        // The canvas is scaled, so the layout offsets are divided by the scale to land in unscaled
        // movie coordinates.
        movie.draw(canvas, offsetX / scale, offsetY / scale);
        canvas.restore();
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Turning the screen off stops the redraw loop; turning it back on restarts it when the
        // view is not paused.
        visible = screenState == SCREEN_STATE_ON;
        invalidateIfVisible();
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == VISIBLE;
        invalidateIfVisible();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        invalidateIfVisible();
    }

    public void setGif(int resId) {
        // A -1 id is ignored and the current movie is kept; a new movie is measured and laid out
        // again, since its size may differ.
        if(resId != -1) {
            try (InputStream in = getResources().openRawResource(resId)) {
                this.movie = Movie.decodeStream(in);
            } catch (IOException ignored) {
            }
            requestLayout();
            invalidate();
        }
    }



    /**
     * postInvalidateOnAnimation schedules the next draw for the next animation frame rather than
     * right away.
     */
    private void invalidateIfVisible() {
        if(visible) {
            this.postInvalidateOnAnimation();
        }
    }
}
