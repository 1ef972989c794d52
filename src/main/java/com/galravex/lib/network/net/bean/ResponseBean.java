package com.galravex.lib.network.net.bean;

/**
 * The JSON envelope of the SDK servers' answers: a business code (200 is success), a message and
 * the data.
 */
public class ResponseBean<T> {
    /**
     * The business code from the JSON body, separate from the HTTP status. Only 200 means success.
     */
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
