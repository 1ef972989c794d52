// Stand-in for the com.urlhttp HTTP client (no registry serves it): per-call events for network
// monitoring; URLHttpClient.Builder.eventListenerFactory installs a Factory.
package com.urlhttp;

public abstract class EventListener {
    public void callEnd(Request request, Response response, long tookMs) {
    }

    public void callFailed(Request request, Throwable error, long tookMs) {
    }

    public interface Factory {
        EventListener create(Request request);
    }
}
