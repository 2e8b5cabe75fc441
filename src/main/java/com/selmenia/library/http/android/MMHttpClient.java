/*
 * Sends HTTP POST and GET requests over HttpURLConnection and reports the results through
 * IMMHttpCallback. post hands each request to a shared pool of 30 threads. If post was called on
 * the main thread, every callback is posted back through a main-looper Handler; otherwise the
 * callbacks run on the pool thread. While a POST waits for its response, its connection sits in a
 * static map keyed by "context#url", so cancelAll, cancelByUrl and cancelByContext can disconnect
 * it from another thread. get instead runs on the caller's thread, is never registered for
 * cancelling, and reports only onSuccess or onFailure.
 */
package com.selmenia.library.http.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.xl.xlota.utils.JsonHepler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 基于HttpUrlConnection的Http客户端，请方法不可在OnCreate中同步执行,否则引发线程阻塞出现卡顿现象
 */
public class MMHttpClient {
    // 默认连接超时时间
    private static final int DEFAULT_TIME_CONNECT_TIMEOUT = 30000;
    // 默认读取超时时间
    private static final int DEFAULT_TIME_READ_TIMEOUT = 30000;
    // 默认的Content-Type
    private static final String DEFAULT_CONTENT_TYPE = "application/json;charset=utf-8";
    // 默认请求URL标志
    private static final String DEFAULT_REQUEST_FLAG_PRE = "MMHttpClient_";
    // 默认请求URL参数集合的默认编码
    private static final String DEFAULT_PARAM_CHARSET_NAME = "UTF-8";
    // 缓存所有正在连接的链接
    private static ConcurrentMap<String, HttpURLConnection> httpURLConnectionMaps = new ConcurrentHashMap<>();
    /**
     * Created lazily on first use and bound to the main looper, so runnables posted to it run on
     * the UI thread.
     */
    private static Handler mainHandler;
    /**
     * Shared by every post call and built once by getTaskExecutor.
     */
    private static ExecutorService taskExecutor;

    private static void runOnUIThread(Runnable r) {
        // Runnables posted to this handler run in the order they were posted, which keeps onStart,
        // onFinish and the result callback in sequence when they are posted separately.
        getMainHandler().post(r);
    }

    private static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static boolean isMainThread() {
        // Compares by identity, so it is true only on the main thread; a plain worker thread has
        // no looper and gets false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Synchronized so that two first callers cannot each build a pool.
     */
    private static synchronized ExecutorService getTaskExecutor() {
        if (taskExecutor == null) {
            // At most 30 requests run at once; further tasks wait in the pool's queue until a
            // thread is free.
            taskExecutor = Executors.newFixedThreadPool(30);
        }
        return taskExecutor;
    }

    /**
     * 取消所有网络访问
     */
    public static void cancelAll() {
        // Each disconnect can make the blocked request thread fail with an exception, which post
        // then reports through its catch block; clearing the map means those keys are gone even
        // before each request's finally block runs.
        if (httpURLConnectionMaps.keySet().size() > 0) {
            for (Map.Entry<String, HttpURLConnection> entry : httpURLConnectionMaps.entrySet()) {
                entry.getValue().disconnect();
            }
            httpURLConnectionMaps.clear();
        }
    }

    /**
     * 取消第一个标志中含有flag的网络访问
     */
    private static void cancelByFlag(String flag) {
        // Matching is by substring, and only the first match in the map's iteration order is
        // disconnected, so one call stops at most one request.
        if (flag != null && httpURLConnectionMaps.keySet().size() > 0) {
            for (Map.Entry<String, HttpURLConnection> entry : httpURLConnectionMaps.entrySet()) {
                if (entry.getKey().contains(flag)) {
                    entry.getValue().disconnect();
                    // Removing the entry while iterating a ConcurrentHashMap does not throw, and
                    // the loop exits right after.
                    httpURLConnectionMaps.remove(entry.getKey());
                    break;
                }
            }
        }
    }

    /**
     * 通过url 取消网络访问,一般url是独立的
     */
    public static void cancelByUrl(String url) {
        // Matches any key containing url, whatever context the request was posted with, including
        // keys that start with the MMHttpClient_ prefix used when the context was null.
        if (url != null) {
            cancelByFlag(url);
        }
    }

    /**
     * 通过corresponding Activity/Fragment 取消网络访问
     */
    public static void cancelByContext(Context context) {
        if (context != null) {
            // Finds only keys that post built from an equal context.toString() value, and it
            // cancels at most one of them.
            cancelByFlag(context.toString());
        }
    }

    /**
     * These overloads fill in 30-second connect and read timeouts, UTF-8 body encoding and, when
     * no content type is given, JSON.
     */
    public static void post(final Context context, final String url, final String contentType,
                            final Map<String, String> header, final Object params, final IMMHttpCallback callback) {
        post(context, url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT, contentType, header, params, DEFAULT_PARAM_CHARSET_NAME, callback);
    }

    public static void post(final Context context, final String url,
                            final Map<String, String> header, final Object params, final IMMHttpCallback callback) {
        post(context, url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT, DEFAULT_CONTENT_TYPE, header, params, DEFAULT_PARAM_CHARSET_NAME, callback);
    }

    public static void post(final Context context, final String url, final Object params, final IMMHttpCallback callback) {
        post(context, url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT, DEFAULT_CONTENT_TYPE, null, params, DEFAULT_PARAM_CHARSET_NAME, callback);
    }

    public static void post(final Context context, final String url, final Integer connectTimeout,
                            final Integer readTimeout, final String contentType, final Map<String, String> header,
                            final Object params, final String paramCharsetName, final IMMHttpCallback callback) {
        // Read here on the caller's thread, because inside the runnable the code is always on a
        // pool thread; it decides whether callbacks are posted to the main thread or called
        // directly.
        final boolean isMainThread = isMainThread();
        Runnable taskRunnable = new Runnable() {
            @Override
            public void run() {
                String requestFlag;
                if (context == null) {
                    requestFlag = DEFAULT_REQUEST_FLAG_PRE + "#" + url;
                } else {
                    // The key has the form "context#url". A new request with the same context and
                    // URL first cancels an in-flight one. Null-context requests use
                    // DEFAULT_REQUEST_FLAG_PRE in place of the context.
                    requestFlag = context.toString() + "#" + url;
                }
                cancelByFlag(requestFlag);

                HttpURLConnection httpUrlConnection = null;
                // Set once onFinish has gone out after the status, so the catch does not send it
                // a second time.
                boolean finishSent = false;
                try {
                    URL urlObj = new URL(url);
                    httpUrlConnection = (HttpURLConnection) urlObj.openConnection();
                    httpUrlConnection.setRequestMethod("POST");
                    // Unboxing a null timeout throws here, inside the try, so it is reported as
                    // onFailure(-1).
                    httpUrlConnection.setConnectTimeout(connectTimeout);
                    httpUrlConnection.setReadTimeout(readTimeout);
                    httpUrlConnection.setRequestProperty("Content-Type", contentType);
                    httpUrlConnection.setDoOutput(true);
                    httpUrlConnection.setDoInput(true);
                    httpUrlConnection.setUseCaches(false);
                    // Asks the server to close the socket after the response instead of keeping it
                    // open for reuse.
                    httpUrlConnection.setRequestProperty("Connection", "close");
                    if (header != null) {
                        for (Map.Entry<String, String> entry : header.entrySet()) {
                            httpUrlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }

                    // A JSONObject is sent as its toString text, and any other non-null object, a
                    // String included, goes through JsonHepler.toJson; a null params or an empty
                    // result sends no body.
                    String jsonParams = null;
                    if (params != null) {
                        if (params instanceof JSONObject) {
                            jsonParams = String.valueOf(params);
                        } else {
                            jsonParams = JsonHepler.toJson(params);
                        }
                    }
                    if (!TextUtils.isEmpty(jsonParams)) {
                        // Opening the output stream also connects, so a refused or unreachable
                        // host fails here, before onStart, and the callback gets onFailure(-1)
                        // followed by onFinish.
                        OutputStream output = httpUrlConnection.getOutputStream();
                        output.write(jsonParams.getBytes(paramCharsetName));
                        output.flush();
                        output.close();
                    }

                    // Registered only after the body has been written, so a cancel issued while
                    // the request is connecting or writing finds nothing and the request carries
                    // on.
                    httpURLConnectionMaps.put(requestFlag, httpUrlConnection);

                    if(callback != null) {
                        if(isMainThread) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onStart(url);
                                }
                            });
                        } else {
                            callback.onStart(url);
                        }
                    }

                    // Blocks until the status line arrives, and when no body was written this is
                    // also where the connection is made; a disconnect from a cancel method while
                    // waiting ends here with an exception.
                    final int responseCode = httpUrlConnection.getResponseCode();

                    finishSent = true;
                    // onFinish goes out before the body is read, so the success path runs onStart,
                    // onFinish, onSuccess in that order.
                    if(callback != null) {
                        if(isMainThread) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFinish(url);
                                }
                            });
                        } else {
                            callback.onFinish(url);
                        }
                    }

                    // Only 200 counts as success; 201 or 204, for example, go to onFailure with
                    // that status code.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream input = httpUrlConnection.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int data = 0;
                        // Reads the whole body into memory one byte at a time before parsing it.
                        while ((data = input.read()) != -1) {
                            baos.write(data);
                        }
                        // Decodes with the platform default charset, not with paramCharsetName.
                        String strResp = baos.toString();
                        JSONObject reponse = null;
                        // An empty body gives onSuccess a null response; a body that is not a JSON
                        // object throws JSONException, which the catch reports as onFailure(-1)
                        // after onFinish has already been sent.
                        if (!TextUtils.isEmpty(strResp)) {
                            reponse = new JSONObject(strResp);
                        }
                        Log.e(MMHttpClient.class.getSimpleName(), "Request onSuccess for " + url + ",reponse is :" + reponse);
                        if(callback != null) {
                            // Copied into a final local so the posted runnable can capture it.
                            final JSONObject reponseResult = reponse;
                            if(isMainThread) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess(url, reponseResult);
                                    }
                                });
                            } else {
                                callback.onSuccess(url, reponseResult);
                            }
                        }
                    } else {
                        if(callback != null) {
                            // This branch carries the real status code; the catch below always
                            // passes -1.
                            final String error = "Request onFailure for " + url + ",responseCode is " + responseCode;
                            if(isMainThread) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure(url, responseCode, new Exception(error));
                                    }
                                });
                            } else {
                                callback.onFailure(url, responseCode, new Exception(error));
                            }
                        }
                    }
                } catch (Exception e) {
                    // With no callback, an exception is only logged.
                    if(callback != null) {
                        final Exception ex = e;
                        // Read now, because the posted runnable runs later on the main thread.
                        final boolean sendFinish = !finishSent;
                        if(isMainThread) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A SocketException other than a refused connection is
                                    // reported only as onCancel, with no onFailure.
                                    // SocketTimeoutException is not a SocketException, so timeouts
                                    // reach the next branch and get both onTimeout and
                                    // onFailure(-1).
                                    if (ex instanceof SocketException && !(ex instanceof ConnectException)) {
                                        callback.onCancel(url);
                                    } else if (ex instanceof SocketTimeoutException) {
                                        callback.onTimeout(url);
                                        callback.onFailure(url, -1, ex);
                                    } else {
                                        callback.onFailure(url, -1, ex);
                                    }
                                    if (sendFinish)
                                        callback.onFinish(url);
                                }
                            });
                        } else {
                            // Same dispatch as the posted branch, but it runs directly on the pool
                            // thread; for example, a timeout while waiting for the response gives
                            // onTimeout, then onFailure(-1), and no second onFinish.
                            if (ex instanceof SocketException && !(ex instanceof ConnectException)) {
                                callback.onCancel(url);
                            } else if (ex instanceof SocketTimeoutException) {
                                callback.onTimeout(url);
                                callback.onFailure(url, -1, ex);
                            } else {
                                callback.onFailure(url, -1, ex);
                            }
                            if (sendFinish)
                                callback.onFinish(url);
                        }
                    }
                    Log.e(MMHttpClient.class.getSimpleName(), "Request exception for " + url + ",exception:" + e);
                } finally {
                    // The key is dropped on every outcome, so a finished request can no longer be
                    // cancelled; a newer request that took the same key keeps it.
                    httpURLConnectionMaps.remove(requestFlag, httpUrlConnection);
                    if (httpUrlConnection != null) {
                        httpUrlConnection.disconnect();
                    }
                }
            }
        };
        // post returns at once; all network work happens on a pool thread.
        getTaskExecutor().execute(taskRunnable);
    }

    /**
     * These overloads use the same defaults as the post overloads: 30-second timeouts, UTF-8 query
     * encoding and a JSON content type.
     */
    public static void get(final Context context, final String url, final String contentType,
                           final Map<String, String> header, final Map<String, String> params, final IMMHttpCallback callback) {
        get(context, url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT,
                contentType, header, params, DEFAULT_PARAM_CHARSET_NAME, callback);
    }

    public static void get(final Context context, final String url,
                           final Map<String, String> header, final Map<String, String> params, final IMMHttpCallback callback) {
        get(context, url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT,
                DEFAULT_CONTENT_TYPE, header, params, DEFAULT_PARAM_CHARSET_NAME, callback);
    }

    public static void get(final Context context, final String url, final Map<String, String> params, final IMMHttpCallback callback) {
        get(context, url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT,
                DEFAULT_CONTENT_TYPE, null, params, DEFAULT_PARAM_CHARSET_NAME, callback);
    }

    /**
     * Runs synchronously on the caller's thread and returns only after the callback has run. On
     * the main thread, Android's default network policy makes the connect throw, and that ends as
     * onFailure(-1).
     */
    public static void get(final Context context, String url, final Integer connectTimeout,
                           final Integer readTimeout, final String contentType, final Map<String, String> header,
                           final Map<String, String> params, final String paramCharsetName, final IMMHttpCallback callback) {
        if (params != null && !params.isEmpty()) {
            url += "?";
            if (params != null && !params.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    try {
                        stringBuilder.append(entry.getKey()).append("=")
                                .append(URLEncoder.encode(entry.getValue(), paramCharsetName))
                                .append("&");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Drops the trailing "&" left by the last entry.
                stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
                url += stringBuilder.toString();
            }
        }

        // A GET is not put in httpURLConnectionMaps, so the cancel methods cannot stop it, and
        // onStart, onFinish, onCancel and onTimeout are never called.
        HttpURLConnection httpUrlConnection = null;
        try {
            URL urlObj = new URL(url);
            httpUrlConnection = (HttpURLConnection) urlObj.openConnection();
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setConnectTimeout(connectTimeout);
            httpUrlConnection.setReadTimeout(readTimeout);

            httpUrlConnection.setRequestProperty("Content-Type", contentType);
            httpUrlConnection.setRequestProperty("Connection", "close");
            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    httpUrlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // Connects and sends the request; only 200 counts as success.
            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream input = httpUrlConnection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int data = 0;
                // Same byte-by-byte read and default-charset decoding as in post.
                while ((data = input.read()) != -1) {
                    baos.write(data);
                }
                String strResp = baos.toString();
                JSONObject reponse = null;
                if (!TextUtils.isEmpty(strResp)) {
                    reponse = new JSONObject(strResp);
                }
                Log.e(MMHttpClient.class.getSimpleName(), "Request onSuccess for " + url + ",reponse is :" + reponse);
                if(callback != null) {
                    // The callback runs on the calling thread, and the url passed to it includes
                    // the appended query string.
                    callback.onSuccess(url, reponse);
                }
            } else {
                if(callback != null) {
                    // The second getResponseCode call returns the status already received instead
                    // of sending another request.
                    callback.onFailure(url, httpUrlConnection.getResponseCode(), new Exception("Request onFailure for " + url + ",responseCode is " + httpUrlConnection.getResponseCode()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(callback != null) {
                // Any exception, including a timeout or a JSON parse error, ends as onFailure with
                // -1 as the code.
                callback.onFailure(url, -1, e);
            }
            Log.e(MMHttpClient.class.getSimpleName(), "Request exception for " + url + ",exception:" + e);
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }

    private static String map2UrlParams(Map<String, String> params) {
        // Encodes values as UTF-8.
        return map2UrlParams(params, DEFAULT_PARAM_CHARSET_NAME);
    }

    private static String map2UrlParams(Map<String, String> params, String charsetName) {
        // Returns null, not an empty string, for a null or empty map.
        if (params == null || params.isEmpty()) {
            return null;
        }

        StringBuffer urlParams = new StringBuffer();
        boolean isFirst = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                urlParams.append("&");
            }
            urlParams.append(entry.getKey()).append("=");
            String value = entry.getValue();
            // An empty or null value leaves just "key=", so {a: "", b: "x y"} gives "a=&b=x+y".
            if (!TextUtils.isEmpty(value)) {
                try {
                    urlParams.append(URLEncoder.encode(value, charsetName));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        return urlParams.toString();
    }
}
