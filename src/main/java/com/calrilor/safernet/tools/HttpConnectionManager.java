/*
 * Sends JSON POST requests with OkHttp and delivers the outcome to an IResponseHandler. post first
 * calls both onStarted callbacks and logs the request. It then either schedules a delayed failure
 * when no network is active, or builds a fresh client and runs the call on a new worker thread. A
 * response is parsed as a BaseResponse wrapping the handler's own type argument and routed to
 * onSuccess or onFailure. Transport errors are reported to a debug endpoint, and are withheld from
 * the handler when the request was cancelled or the stored network id changed. A RequestCanceller
 * shared by the cancel hook and the response callbacks carries the cancelled flag.
 */
package com.calrilor.safernet.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calrilor.safernet.BuildConfig;
import com.calrilor.safernet.model.response.BaseResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class HttpConnectionManager {

    /**
     * Content type of the request body built in post.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Built from the constructor's responseType argument; post derives its parse type from the
     * handler instead, through a local of the same name.
     */
    private Type type;

    private Context ctx;

    /**
     * Asks for a TLSv1.2 SSLContext, then has Play services install or update the security
     * provider. Each failure is only printed, so callers continue with no exception.
     */
    public static void initializeSSLContext(Context context){
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            ProviderInstaller.installIfNeeded(context.getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * initializeSSLContext runs on every construction, on the calling thread.
     */
    public HttpConnectionManager(Context ctx, Class<?> responseType) {

        type = TypeToken.get(responseType).getType();

        this.ctx = ctx;

        initializeSSLContext(ctx);
    }

    /**
     * Counts the device as connected whenever any active network exists; it does not query whether
     * that network is actually connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Passes onUiThread as true to the full post.
     */
    public<T> void post(String uri, Object entity, Header[] headers, IResponseHandler<T> handler) {
        post(uri, entity, headers, true, handler);
    }

    private Dns getDns(){
        return Utils.getDns(ctx);
    }

    /**
     * Every post builds a new client from this: redirects followed, connection retries on, no HTTP
     * cache, DNS from Utils.getDns, and 120-second connect and read timeouts.
     */
    public OkHttpClient.Builder getBuilder(){
        return new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .dns(getDns())
                .cache(null)
                .readTimeout(120, TimeUnit.SECONDS)
                .connectTimeout(120, TimeUnit.SECONDS);
    }

    /**
     * handler.onStarted() and then onStarted(cancellable) run synchronously on the caller's
     * thread, before any network work starts.
     */
    public <T> void post(final String uri, Object entity, final Header[] headers, final boolean onUiThread, final IResponseHandler<T> handler) {
        // This id, read at start, is compared in the error path with the id read at that later
        // moment.
        final Integer requestNetId = Space.storage.read(ctx, "net-id.dat", Integer.class);
        handler.onStarted();
        final RequestCanceller canceller = new RequestCanceller();
        // The hook only touches the shared canceller; if it runs before a worker is assigned, only
        // the flag is set.
        handler.onStarted(new IResponseHandler.ICancellable() {
            @Override
            public void cancel() {
                canceller.cancel();
            }
        });
        Utils.log("============ START REQUEST TRACE ===============");
        Utils.log("URI:" + uri);
        if (headers != null) {
            Utils.log("--- headers");
            StringBuffer sb = new StringBuffer();
            sb.append("\b");
            for (Header h : headers) {
                sb.append(h.getName()).append("=").append(h.getValue()).append("\n");
            }
            Utils.log(sb.toString());
        }

        // One Gson instance serializes the entity here and parses the response later; the same
        // JSON string is logged, sent and put in debug reports.
        final Gson gson = new Gson();
        String entityString = gson.toJson(entity);
        Utils.log("--- BODY");
        Utils.log("\n" + entityString);
        Utils.log("============ END REQUEST TRACE ===============");

        if (!isNetworkConnected()) {
            // new Handler() binds to the calling thread's Looper, so this path needs post called
            // from a thread that has one. onFailure then runs there after 400 ms with code 4000.
            // The canceller is not consulted here, so cancel does not stop this failure.
            Handler uiHandler = new Handler();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ConnectionException exception = new ConnectionException();
                    exception.message = "Connection Error";
                    handler.onFailure(4000, exception);
                }
            }, 400);
        }
        else {


            OkHttpClient.Builder builder = getBuilder();

            final OkHttpClient client = builder
                    .build();

            canceller.client = client;

            RequestBody body = RequestBody.create(JSON, entityString);

            Request.Builder requestBuilder = new Request.Builder()
                    .url(uri);

            // OkHttp's addHeader appends rather than replaces, so a caller-supplied User-Agent
            // becomes a second value next to this one.
            requestBuilder.addHeader("User-Agent", "Android");

            if (headers != null) {
                for (Header h : headers) {
                    requestBuilder.addHeader(h.getName(), h.getValue());
                }
            }

            final Request request = requestBuilder.post(body).build();

            final OkHttpResponseHandler responseHandler = new OkHttpResponseHandler(onUiThread) {

                @Override
                public void onHandle(int statusCode, Header[] responseHeaders, String body) {

                    Utils.log(statusCode, responseHeaders, body, null, ctx);

                    // A cancelled request is still logged, but it reaches neither onSuccess nor
                    // onFailure.
                    if (canceller.isCancelled()) {
                        Utils.log("ABOVE REQUEST IS CANCELLED");
                        return;
                    }

                    // response type is BaseResponse<X>, where X is the handler's type argument
                    Class<BaseResponse> c = BaseResponse.class;
                    // The parse type comes from the first generic interface of the handler's
                    // class, so the handler must directly implement a parameterized interface, as
                    // new IResponseHandler<LoginResponse>(){...} does; that handler gets the body
                    // read as BaseResponse<LoginResponse>. A raw first interface fails this cast.
                    ParameterizedType pType = (ParameterizedType) handler.getClass().getGenericInterfaces()[0];
                    Type type = TypeToken.getParameterized(c, pType.getActualTypeArguments()[0]).getType();
                    BaseResponse<T> result = (BaseResponse<T>) gson.fromJson(body, type);

                    // An empty body makes Gson return null, which falls to the statusCode
                    // branches. An unsuccessful envelope reports its own code, with the raw body
                    // as the message.
                    if (result != null) {
                        if (result.isSuccessful()) {
                            handler.onSuccess((T) result.data);
                        } else {
                            handler.onFailure(result.code, new Exception(body));
                        }
                    } else {
                        if (Utils.isEmptyString(body)) {
                            handler.onFailure(statusCode, new Exception("No result received!"));
                        } else {
                            handler.onFailure(statusCode, new Exception(body));
                        }
                    }

                }

                @Override
                public void onHandle(int statusCode, Header[] responseHeaders, String body, Exception error) {

                    Utils.log(statusCode, responseHeaders, body, error, ctx);

                    // Example: a request started on id 3 that fails after the id became 5 is
                    // reported but dropped. A null start id with a non-null current id is also
                    // dropped, while a null current id lets the failure through.
                    Integer currentNetId = Space.storage.read(ctx, "net-id.dat", Integer.class);

                    // The report holds the response headers, URL, request JSON, error body, stack
                    // trace and both network ids; requests to the URL built from
                    // APP_SERVER_DBG_URL are not reported. Any exception while building or sending
                    // the report is swallowed, including one from getTrace when error is null.
                    if (!Utils.in(uri, new String[]{RemoteEndpoint.onApiServer(BuildConfig.APP_SERVER_DBG_URL)})) {
                        try {
                            Map<String, Object> errBody = new HashMap<>();
                            errBody.put("headers", responseHeaders);
                            errBody.put("URL", uri);
                            errBody.put("requestBody", entityString);
                            errBody.put("error", body);
                            errBody.put("trace", getTrace(error));
                            errBody.put("currentNetId", currentNetId);
                            errBody.put("requestNetId", requestNetId);
                            sendDebug(errBody, ctx);
                        } catch (Exception x) {
                        }
                    }
                    // failures of requests started on another network are not reported
                    if (currentNetId != null && !currentNetId.equals(requestNetId))
                        return;

                    if (canceller.isCancelled()) {
                        Utils.log("ABOVE REQUEST IS CANCELLED");
                        return;
                    }
                    // Transport failures reach the handler as a ConnectionException wrapping the
                    // cause, with the statusCode passed in.
                    ConnectionException throwable = new ConnectionException(error);
                    throwable.message = "Download Error";
                    handler.onFailure(statusCode, throwable);
                }

                // Renders the full stack trace into a string for the debug report.
                private String getTrace(Exception ex){
                    StringWriter sw = new StringWriter();
                    ex.printStackTrace(new PrintWriter(sw));
                    return sw.toString();
                }


                // The report's callbacks ignore every outcome, so a failed report causes no retry
                // and no further report.
                private void sendDebug(Object error, Context ctx){

                    IRemoteEndpoint endpoint = RemoteEndpointFactory.create(ctx);

                    endpoint.sendDebug(error, new IResponseHandler<Void>() {
                        @Override
                        public Parser<Void> getParser() {
                            return ResponseHandlerDefaults.getParser(this);
                        }

                        @Override
                        public void onSuccess(Void response) {

                        }

                        @Override
                        public void onFailure(int code, Throwable error) {

                        }

                        @Override
                        public void onStarted() {

                        }

                        @Override
                        public void onStarted(ICancellable cancellable) {
                            ResponseHandlerDefaults.onStarted(this, cancellable);
                        }
                    });
                }

            };


            // The call executes synchronously on this thread; any thrown exception goes to
            // doHandle(Exception) instead of a Response.
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Response res = client.newCall(request).execute();
                        responseHandler.doHandle(res);
                    } catch (Exception e) {
                        responseHandler.doHandle(e);
                    } finally {
                        // Each client serves one request, so its pooled connections and dispatcher
                        // threads are released here whether the call succeeded or failed.
                        client.connectionPool().evictAll();
                        client.dispatcher().executorService().shutdownNow();
                    }
                }
            });

            // Assigned before start, so a cancel from here on also interrupts the worker.
            canceller.worker = worker;

            worker.start();
        }
    }

    /**
     * Shared by the cancel hook and the response callbacks: cancel sets the flag those callbacks
     * check, and interrupts the worker once one is set.
     */
    public class RequestCanceller {

        public OkHttpClient client;
        public Thread worker;
        private boolean cancelled = false;

        void cancel(){
            cancelled = true;
            if(worker != null){
                worker.interrupt();
            }
        }

        boolean isCancelled(){
            return cancelled;
        }

    }

}
