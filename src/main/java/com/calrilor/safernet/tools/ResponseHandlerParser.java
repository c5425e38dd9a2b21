/*
 * Turns a response body into an object of the given Type, using a new Gson per call; the handler
 * it was built for is kept in a field.
 */
package com.calrilor.safernet.tools;

import com.google.gson.Gson;

import java.lang.reflect.Type;

class ResponseHandlerParser implements IResponseHandler.Parser {

    final IResponseHandler handler;

    ResponseHandlerParser(IResponseHandler handler){
        this.handler = handler;
    }

    @Override
    public Object parse(String responseBody, Type type) {
        return new Gson().fromJson(responseBody, type);
    }
}
