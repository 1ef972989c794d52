package com.zallevan.client.request;

import android.text.TextUtils;

/** The cloud API client of the process (the one IRequest). */
public class RequestManager extends IRequest {
    private static final RequestManager INSTANCE = new RequestManager();

    public static RequestManager getInstance() {
        return INSTANCE;
    }

    /**
     * Ends the launch: stops waiting in the queue and drops what the last launch wrote. A queued
     * launch also leaves the server's queue, in the background, with a copy of its bundle, so the
     * next launch's bundle can't change whom it takes out.
     */
    @Override
    public void recycle() {
        com.zallevan.client.queue.QueueManager.getInstance().stop();
        if (!TextUtils.isEmpty(requestBundle.getString("queueToken"))) {
            // A separate client, so the background quit works on a frozen copy of this bundle.
            RequestManager leaving = new RequestManager();
            leaving.requestBundle.putAll(requestBundle);
            com.cylara.utils.TaskExecutor.getInstance().execute(
                    () -> leaving.quitQueue(com.cylara.utils.ContextHolder.getContext(), leaving.requestBundle));
        }
        // Clearing follows the copy, so the quit still sees the queue token.
        removeExcessKeys(requestBundle);
    }
}
