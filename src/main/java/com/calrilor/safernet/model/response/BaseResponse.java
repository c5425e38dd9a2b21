package com.calrilor.safernet.model.response;

/**
 * The envelope of every server reply: code 200 carries the payload in data.
 */
public class BaseResponse<T> {
    public int code;
    public T data;

    public boolean isSuccessful() {
        return code == 200;
    }
}
