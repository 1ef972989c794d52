package com.zallevan.client.request;

/** The cloud API client of the process (the one IRequest). */
public class RequestManager extends IRequest {
    private static final RequestManager INSTANCE = new RequestManager();

    public static RequestManager getInstance() {
        return INSTANCE;
    }

    /** Ends the launch: stops waiting in the queue and drops what the last launch wrote. */
    @Override
    public void recycle() {
        com.zallevan.client.queue.StreamSdkQ.StreamSdkO().stop();
        removeExcessKeys(requestBundle);
    }
}
