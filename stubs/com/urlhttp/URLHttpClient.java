// Stand-in for the com.urlhttp HTTP client, which no registry serves: a small client over
// HttpURLConnection. enqueue runs the call on a background thread, through the interceptors in
// the order added, and hands the result to the CallBack on the main thread.
package com.urlhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class URLHttpClient {
    private final int connectTimeOutMs;
    private final int readTimeOutMs;
    private final List<Interceptor> interceptors;
    private final EventListener.Factory eventListenerFactory;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "urlhttp");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());

    private URLHttpClient(Builder b) {
        connectTimeOutMs = b.connectTimeOutMs;
        readTimeOutMs = b.readTimeOutMs;
        interceptors = new ArrayList<>(b.interceptors);
        eventListenerFactory = b.eventListenerFactory;
    }

    /** The chain an interceptor is handed: request() is the request it was called with. */
    private Interceptor.Chain chain(int index, Request current) {
        return new Interceptor.Chain() {
            @Override
            public Request request() {
                return current;
            }

            @Override
            public Response proceed(Request request) throws IOException {
                return index < interceptors.size() ? interceptors.get(index).intercept(chain(index + 1, request)) : network(request);
            }
        };
    }

    private Response network(Request request) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            c.setConnectTimeout(request.connectTimeOut > 0 ? request.connectTimeOut * 1000 : connectTimeOutMs);
            c.setReadTimeout(request.readTimeOut > 0 ? request.readTimeOut * 1000 : readTimeOutMs);
            c.setRequestMethod(request.method);
            for (Map.Entry<String, String> h : request.headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
            if (request.body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", request.body.contentType);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(request.body.content);
                }
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream s = in) {
                    s.transferTo(body);
                }
            }
            return new Response(request, code, body.toString(StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }

    /** A null callBack runs the call and drops the result. */
    public void enqueue(Request request, CallBack callBack) {
        executor.execute(() -> {
            EventListener listener = eventListenerFactory == null ? null : eventListenerFactory.create(request);
            long start = System.currentTimeMillis();
            try {
                Response response = chain(0, request).proceed(request);
                if (listener != null) {
                    listener.callEnd(request, response, System.currentTimeMillis() - start);
                }
                if (callBack != null) {
                    main.post(() -> {
                        if (response.code >= 200 && response.code < 300) {
                            callBack.onResponse(response);
                        } else {
                            callBack.onFailure(response.code, response.body, null);
                        }
                    });
                }
            } catch (IOException | RuntimeException e) {
                if (listener != null) {
                    listener.callFailed(request, e, System.currentTimeMillis() - start);
                }
                if (callBack != null) {
                    main.post(() -> callBack.onFailure(0, String.valueOf(e.getMessage()), e));
                }
            }
        });
    }

    public void release() {
        executor.shutdown();
    }

    public static class Builder {
        private int connectTimeOutMs = 30_000;
        private int readTimeOutMs = 30_000;
        private final List<Interceptor> interceptors = new ArrayList<>();
        private EventListener.Factory eventListenerFactory;

        public Builder connectTimeOut(long time, TimeUnit unit) {
            connectTimeOutMs = (int) unit.toMillis(time);
            return this;
        }

        public Builder readTimeOut(long time, TimeUnit unit) {
            readTimeOutMs = (int) unit.toMillis(time);
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public Builder eventListenerFactory(EventListener.Factory factory) {
            eventListenerFactory = factory;
            return this;
        }

        public Builder openLog(boolean open) {
            return this;
        }

        public URLHttpClient build() {
            return new URLHttpClient(this);
        }
    }
}
