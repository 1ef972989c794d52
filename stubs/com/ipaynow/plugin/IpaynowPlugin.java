// Stand-in for the ipaynow pay plugin (billing outside code that can't be had here): pay answers
// the result receiver on the main thread, as a payment the player did not make (respCode "02",
// cancelled), unless a test set another answer with setAnswer.
package com.ipaynow.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class IpaynowPlugin {
    /** Receives the result of pay. */
    public interface ResultReceiver {
        void onIpaynowTransResult(Result result);
    }

    /** respCode "00" = paid. */
    public static final class Result {
        public final String respCode;

        Result(String respCode) {
            this.respCode = respCode;
        }
    }

    /** The loading view the plugin shows while it works. */
    public static final class Loading {
        public Loading(Context context) {
        }
    }

    private static final IpaynowPlugin INSTANCE = new IpaynowPlugin();
    private static volatile String answer = "02";
    private ResultReceiver receiver;

    private IpaynowPlugin() {
    }

    public static IpaynowPlugin getInstance() {
        return INSTANCE;
    }

    /** For tests: the respCode that pay answers from now on. */
    public static void setAnswer(String respCode) {
        answer = respCode;
    }

    public IpaynowPlugin init(Context context) {
        return this;
    }

    public IpaynowPlugin setCustomLoading(Loading loading) {
        return this;
    }

    public IpaynowPlugin setCallResultReceiver(ResultReceiver receiver) {
        this.receiver = receiver;
        return this;
    }

    public IpaynowPlugin setMiniProgramEnv(int env) {
        return this;
    }

    public void pay(String payData) {
        ResultReceiver r = receiver;
        String code = answer;
        if (r != null) {
            new Handler(Looper.getMainLooper()).post(() -> r.onIpaynowTransResult(new Result(code)));
        }
    }

    public void onActivityDestroy() {
        receiver = null;
    }
}
