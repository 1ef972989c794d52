package com.zallevan.client.queue;

import android.content.Context;
import android.os.Bundle;

import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.request.RequestManager;
import com.cylara.utils.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The launch queue: holds the queue token and place, asks the server for the place every
 * POLL_INTERVAL_MS while the user waits, and starts the stream when the turn comes.
 */
public final class QueueManager {
    private static final long POLL_INTERVAL_MS = 1000;
    private static final QueueManager INSTANCE = new QueueManager();
    /**
     * One thread, so scheduled polls run one after another and never at once.
     */
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> next;
    public volatile String queueToken;
    /**
     * -1 while not queued; 0 once the turn is reached.
     */
    public volatile int queueIndex = -1;

    public static QueueManager getInstance() {
        return INSTANCE;
    }

    private static Context context() {
        return com.cylara.utils.AppEnv.getContext();
    }

    /** Resumes with the bundle's queue token while the server still knows it, else joins again. */
    public void resumeOrJoin(Bundle bundle) {
        RequestManager rm = RequestManager.getInstance();
        // Only a token the server still knows is resumed; otherwise the launch joins the queue
        // anew.
        if (rm.checkQueueToken(context(), bundle.getString("queueToken"))) {
            rm.getQueue(context(), bundle);
        } else {
            rm.joinQueue(context(), bundle);
        }
    }

    public void setQueueToken(String token) {
        queueToken = token;
    }

    public void setQueueIndex(int index) {
        queueIndex = index;
    }

    /** Still waiting: asks for the place again after the interval. */
    public synchronized void scheduleNextPoll() {
        // Only the latest future is kept, so stop cancels just the last scheduled poll. The
        // launch's bundle is read when the poll runs, not when it is scheduled.
        next = poller.schedule(() -> run(() -> {
            RequestManager rm = RequestManager.getInstance();
            rm.getQueue(context(), rm.getBundle());
        }), POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /** The turn has come (on joining, or while polling): the stream is started. */
    public void onTurnReached(Bundle bundle, boolean isJoin) {
        Log.info("QueueManager", "queue turn reached, join " + isJoin);
        // 0 marks the head of the queue before the stream starts.
        queueIndex = 0;
        RequestManager.getInstance().autoStream(context());
    }

    public synchronized void stop() {
        if (next != null) {
            // false: a poll already running is let finish; only one still pending is cancelled.
            next.cancel(false);
            next = null;
        }
        queueIndex = -1;
        // Back to the not-queued state: index -1 and no token.
        queueToken = null;
    }

    /**
     * Failures on the poller thread become launch results instead of being lost: an
     * AcsPlayerException keeps its code, any other error gets 5021102.
     */
    private static void run(Runnable step) {
        try {
            step.run();
        } catch (Throwable t) {
            int code = t instanceof AcsPlayerException ? ((AcsPlayerException) t).getCode() : 5021102;
            CloudAppClientInternal.reportLaunchResult(code, t.getMessage());
        }
    }
}
