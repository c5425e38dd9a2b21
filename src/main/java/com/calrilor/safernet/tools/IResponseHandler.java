package com.calrilor.safernet.tools;

import java.lang.reflect.Type;

public interface IResponseHandler<ResponseType> {

    interface Parser<T> {
        T parse(String body, Type type);
    }

    Parser<ResponseType> getParser();

    void onStarted();

    interface ICancellable{
        void cancel();
    }

    void onStarted(ICancellable cancellable);

    void onSuccess(ResponseType response);

    void onFailure(int code, Throwable throwable);

}
