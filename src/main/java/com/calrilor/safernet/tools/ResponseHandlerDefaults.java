/*
 * Default bodies for IResponseHandler. onStarted ignores the cancel hook, and getParser returns a
 * new Gson-backed ResponseHandlerParser on each call.
 */
package com.calrilor.safernet.tools;

public abstract class ResponseHandlerDefaults {

    public static void onStarted(final IResponseHandler handler,
                                 final IResponseHandler.ICancellable cancellable){

    }

    public static IResponseHandler.Parser getParser(final IResponseHandler handler){
        return new ResponseHandlerParser(handler);
    }

}
