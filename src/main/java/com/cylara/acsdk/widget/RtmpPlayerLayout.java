/*
 * Plays an RTMP stream into a SurfaceView under a title label, tying decoder start and stop to
 * both play calls and the surface lifecycle. play stores the URL, tears down any running session
 * and opens both renderer tracks, then starts only if the surface is already valid; otherwise
 * surfaceCreated starts it later. startPlayer configures audio track 1 and video track 2, hands
 * the URL to the decoder and starts it. Decoded samples go straight to the renderer, while status
 * callbacks are posted to the Handler that drives onPlaying and onClosed. The playing flag keeps
 * start and stop from running twice.
 */
package com.cylara.acsdk.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.StreamSdkW;
import com.cylara.utils.Log;
import com.galravex.cloudphone.R;

public class RtmpPlayerLayout extends RelativeLayout implements Handler.Callback
{
    /** RTMP解码器 */
    public final com.cylara.acsdk.rtmp.StreamSdkQ player = new com.cylara.acsdk.rtmp.StreamSdkQ() {

        @Override
        public void onPlaying(String rtmpUrl) {
            handler.sendEmptyMessage(MSG_PLAYING);
        }

        @Override
        public void onClosed() {
            handler.sendEmptyMessage(MSG_CLOSED);
        }

        @Override
        public void onSample(StreamSample sample) {
            // Any sample on track 2 with subtype 1 may post this message while renderStarted is
            // still false, since that flag flips only on the handler thread. Several messages can
            // queue up, and handleMessage keeps only the first.
            if (!renderStarted && sample.trackId == 2 && sample.subtype == 1) {
                handler.sendEmptyMessage(MSG_RENDER_START);
            }
            // Every sample is rendered on the calling thread, whether or not rendering has been
            // reported as started.
            renderer.render(sample.trackId, sample);
        }
    };

    /** 渲染器 */
    public final StreamSdkW renderer;

    /** 主线程handler */
    public Handler handler;
    public View rootView;
    public SurfaceView surfaceView;
    public TextView titleView;

    public String url;
    /**
     * renderStarted is cleared on each start, stop and close, and set once per session by the
     * first render-start message; playing is true from startPlayer until stopPlayer.
     */
    public boolean renderStarted;
    public boolean playing;

    public RtmpPlayerLayout(Context context) {
        super(context);
        renderer = new StreamSdkW();
        init(context);
    }

    public RtmpPlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new StreamSdkW();
        init(context);
    }

    public void play(String url, boolean videoOnly) {
        Log.info(TAG, url + " videoOnly=" + videoOnly);
        this.url = url;
        setTitle(url);
        // Any earlier session is released before the tracks are reopened for the new URL.
        stopPlayer();
        renderer.openTrack(1);
        renderer.openTrack(2);
        renderer.setMode(videoOnly ? StreamSdkW.MODE_VIDEO_ONLY : StreamSdkW.MODE_AV);

        Surface surface = surfaceView.getHolder().getSurface();
        // When the surface is not ready yet, surfaceCreated calls startPlayer later, using the url
        // stored above.
        if (surface != null && surface.isValid()) {
            startPlayer();
        }
    }

    public void stop() {
        stopPlayer();
    }

    private void init(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_rtmpplayer, this);
        titleView = rootView.findViewById(R.id.tvTitle);
        surfaceView = rootView.findViewById(R.id.videoView);
        surfaceView.getHolder().addCallback(surfaceCallback);
        // The handler binds to the looper of the thread running the constructor, normally the UI
        // thread.
        handler = new Handler(this);
    }

    public void setTitle(String text) {
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startPlayer() {
        Log.info(TAG, "-playerInit- isPlaying=" + playing + ", " + this.toString());
        // With no URL yet, as when the surface appears before any play call, nothing starts and
        // playing stays false.
        if (!playing && !TextUtils.isEmpty(url)) {
            playing = true;
            renderStarted = false;
            renderer.setSurfaceView(surfaceView);

            // 配置音轨
            Bundle config = new Bundle();
            // Fixed settings: audio is 48000 Hz stereo AAC and video is 1280x720 H.264, whatever
            // the stream carries.
            config.putInt("sampleRate", 48000);
            config.putInt("channels", 2);
            config.putInt("codec", MediaInfo.CODEC_AAC);
            renderer.configTrack(1, config);

            // 配置视轨
            config = new Bundle();
            config.putInt("width", 1280);
            config.putInt("height", 720);
            config.putInt("codec", MediaInfo.CODEC_H264);
            renderer.configTrack(2, config);

            // 启动rtmp解码器
            config = new Bundle();
            config.putString("rtmp_pull_url", this.url);
            player.setConfig(config);
            player.start();
        }
    }

    private void stopPlayer() {
        Log.info(TAG, "-playerDeinit- isPlaying=" + playing + ", " + this.toString());
        if (playing) {
            renderStarted = false;
            playing = false;
            // The decoder is stopped first, before the renderer it feeds loses its surface and
            // tracks.
            player.stop();
            renderer.setSurfaceView(null);
            // 反初始化音视频轨
            renderer.closeTrack(1);
            renderer.closeTrack(2);
            // After release, a later play call reopens both tracks before the next start.
            renderer.release();
        }
    }

    // 主线程处理播放状态消息
    @Override
    public boolean handleMessage(Message m) {
        // Only the closed and render-start messages have handling; any other message is still
        // reported as handled.
        switch (m.what) {
            case MSG_CLOSED: {
                renderStarted = false;
                onClosed();
                break;
            }
            case MSG_RENDER_START: {
                // This guard drops duplicate render-start messages, so onPlaying runs once per
                // session.
                if (!renderStarted) {
                    renderStarted = true;
                    onPlaying();
                }
                break;
            }
        }
        return true;
    }

    /**
     * Public, non-final hooks a subclass can override; the defaults only log.
     */
    public void onClosed() {
        Log.info(TAG, "onClosed");
    }

    public void onPlaying() {
        Log.info(TAG, "onPlaying");
    }

    public final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.info(TAG, "[surfaceCreated]" + holder);
            // Together with play, this forms a two-way start: whichever of the surface or the URL
            // arrives last triggers playback.
            startPlayer();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.info(TAG, "[surfaceDestroyed]" + holder);
            // Stopping here releases the renderer's hold on the surface before it goes away; a new
            // surface restarts playback if the url is still set.
            stopPlayer();
        }
    };

    private static final String TAG = "RtmpPlayerLayout";
    private static final  int MSG_PLAYING = 100;            //开始解码播放
    private static final  int MSG_CLOSED = 101;             //关闭
    private static final  int MSG_RENDER_START = 102;        //开始渲染播放
}
