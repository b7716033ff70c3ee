package com.meltatec.CPC.model;

/**
 * The server's reply envelope: a status code (200 = success), a message and the payload.
 */
public class BaseModels<T> {

    /**
     * 200 means success; other codes carry the reason in message.
     */
    private int code;
    private String message;
    private T datas;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getDatas() {
        return datas;
    }

    public void setDatas(T datas) {
        this.datas = datas;
    }
}
