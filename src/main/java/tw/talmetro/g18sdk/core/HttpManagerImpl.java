/*
 * A single shared client that runs each GET or POST through HttpURLConnection on a cached thread
 * pool. On the worker thread, send builds the URL or form body from RequestParams, rejects
 * statuses outside 2xx with HttpException and reads the body as UTF-8, then the callback's prepare
 * turns that text into the result. The outcome goes to the main looper. onSuccess receives the
 * result; onError gets isOnCallback false for a failure in sending or prepare, and true when
 * onSuccess itself threw.
 */
package tw.talmetro.g18sdk.core;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tw.talmetro.g18sdk.core.callback.Callback;
import tw.talmetro.g18sdk.core.ex.HttpException;
import tw.talmetro.g18sdk.core.http.RequestParams;

/**
 * Runs each request off the main thread. prepare gets the body there; onSuccess and onError run on
 * the main thread.
 */
public class HttpManagerImpl {

    private static final HttpManagerImpl instance = new HttpManagerImpl();
    /**
     * A cached pool reuses idle threads and makes new ones as needed, so concurrent requests never
     * queue behind one another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static HttpManagerImpl getInstance() {
        return instance;
    }

    public <T> void get(RequestParams params, Callback.PrepareCallback<String, T> callback) {
        request("GET", params, callback);
    }

    public <T> void post(RequestParams params, Callback.PrepareCallback<String, T> callback) {
        request("POST", params, callback);
    }

    private <T> void request(String method, RequestParams params, Callback.PrepareCallback<String, T> callback) {
        // Made on the caller's thread but bound to the main looper, so the callbacks reach the
        // main thread whichever thread called get or post.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            T result;
            try {
                result = callback.prepare(send(method, params));
            } catch (Throwable ex) {
                mainHandler.post(() -> callback.onError(ex, false));
                return;
            }
            mainHandler.post(() -> {
                try {
                    callback.onSuccess(result);
                } catch (Throwable ex) {
                    callback.onError(ex, true);
                }
            });
        });
    }

    private String send(String method, RequestParams params) throws IOException, HttpException {
        String query = params.toQuery();
        String url = params.getUrl();
        if (method.equals("GET") && !query.isEmpty()) {
            // For example a URL ending in "/pay" with query "a=1" becomes "/pay?a=1", while
            // "/pay?lang=x" becomes "/pay?lang=x&a=1".
            url += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(params.getConnectTimeout());
            connection.setReadTimeout(params.getReadTimeout());
            connection.setRequestMethod(method);
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    // POST sends the same encoded parameters as the form body and leaves the URL
                    // unchanged.
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // For example a 404 becomes an HttpException with code 404 and the server's reason
            // text, which the caller's onError can show.
            if (code < 200 || code >= 300) {
                throw new HttpException(code, connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, after the body has been read or the exception thrown.
            connection.disconnect();
        }
    }
}
