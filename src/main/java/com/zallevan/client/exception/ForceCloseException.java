/*
 * Checked exception for a forced close, holding an error code and message, the upstream code and
 * data, and an extra content string. Each shorter constructor supplies -1 or empty strings and
 * delegates down to the five-argument one. Every construction path therefore logs and notifies the
 * retry helper exactly once.
 */
package com.zallevan.client.exception;

import com.zallevan.client.player.RetryHelper;
import com.cylara.utils.Log;

/**
 * Building an instance has side effects. It logs every field and calls
 * RetryHelper.getInstance().onForceClose().
 */
public class ForceCloseException extends Exception {
    public int errCode;
    public String errMsg;
    public String expContent;
    public String originCode;
    public String originData;

    public ForceCloseException(String errMsg) {
        this(-1, errMsg);
    }

    public ForceCloseException(int errCode, String errMsg) {
        this(errCode, errMsg, "");
    }

    /**
     * The third argument here is originCode and the fourth is originData, the reverse of the order
     * AcsPlayerException uses.
     */
    public ForceCloseException(int errCode, String errMsg, String originCode) {
        this(errCode, errMsg, originCode, "");
    }

    public ForceCloseException(int errCode, String errMsg, String originCode, String originData) {
        this(errCode, errMsg, originCode, originData, "");
    }

    public ForceCloseException(int errCode, String errMsg, String originCode, String originData, String expContent) {
        super(errMsg);
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.originCode = originCode;
        this.originData = originData;
        this.expContent = expContent;

        Log.info("ForceCloseException", "ForceCloseException code = " + errCode + " message = " + errMsg + " originCode = " + originCode + " originData = " + originData + " expContent = " + expContent);

        // This runs as soon as the fields are set, so the retry helper is notified even if the
        // exception is never thrown.
        RetryHelper.getInstance().onForceClose();
    }

    public int getErrCode() {
        return this.errCode;
    }

    public String getErrMsg() {
        return this.errMsg;
    }

    public String getExpContent() {
        return this.expContent;
    }

    public String getOriginCode() {
        return this.originCode;
    }

    public String getOriginData() {
        return this.originData;
    }
}
