/*
 * Builds a shared SSL socket factory and hostname verifier and applies both to HttpsURLConnection
 * objects through configure. init, run by the constructor, fills in only fields that are still
 * null, so values assigned beforehand are kept.
 */
package com.sq.api.core.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SslHelper {

    public static SslHelper getInstance() {
        return Holder.getInstance();
    }

    public SslHelper() {
        init();
    }

    public SSLSocketFactory socketFactory;
    public HostnameVerifier hostnameVerifier;

    public void configure(HttpsURLConnection connection) {
        connection.setSSLSocketFactory(socketFactory);
        connection.setHostnameVerifier(hostnameVerifier);
    }

    public void init() {
        if (hostnameVerifier == null) {
            hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }

        initSocketFactory();
    }

    private void initSocketFactory() {
        if (socketFactory != null) return;

        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // Null arguments select the platform's default key managers, trust managers and random
            // source; on any failure the error is printed and socketFactory stays null.
            sslContext.init(null, null, null);
            socketFactory = sslContext.getSocketFactory();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static final class Holder {
        public static final SslHelper instance = new SslHelper();

        public static SslHelper getInstance() {
            return instance;
        }
    }
}
