/*
 * Holds a process-wide ApiCore, created when the nested Holder class is first initialized, and
 * hands out its ApiHandler, falling back to the default handler whenever handler is set to null.
 */
package com.sq.api.core;

public class ApiCore {

    public static ApiCore getInstance() {
        return Holder.getInstance();
    }

    public final ApiHandler defaultHandler = new DefaultApiHandler();
    public ApiHandler handler = defaultHandler;

    public ApiCore() {
    }

    public synchronized ApiHandler getHandler() {
        if (handler == null) return defaultHandler;
        return handler;
    }

    public static final class Holder {
        public static final ApiCore instance = new ApiCore();

        public static ApiCore getInstance() {
            return instance;
        }
    }
}
