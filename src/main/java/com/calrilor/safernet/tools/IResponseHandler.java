/*
 * Callback contract for one request. HttpConnectionManager.post calls onStarted, then onStarted
 * with a cancel hook, then onSuccess or onFailure; the two defaults delegate to
 * ResponseHandlerDefaults.
 */
package com.calrilor.safernet.tools;

import java.lang.reflect.Type;

public interface IResponseHandler<ResponseType> {

    interface Parser<T> {
        T parse(String body, Type type);
    }

    default Parser<ResponseType> getParser() { return ResponseHandlerDefaults.getParser(this); }

    void onStarted();

    interface ICancellable{
        void cancel();
    }

    default void onStarted(ICancellable cancellable) { ResponseHandlerDefaults.onStarted(this, cancellable); }

    void onSuccess(ResponseType response);

    void onFailure(int code, Throwable throwable);

}
