/*
 * Sends HTTP POST and GET requests with HttpURLConnection and reports the reply as a JSONObject
 * through IMMHttpCallback. POST work runs on one shared fixed thread pool. Each running POST is
 * registered under a "<context>#<url>" flag in a static map, so cancelAll, cancelByUrl,
 * cancelByContext or a repeat of the same request can disconnect it. When the caller was on the
 * main thread, POST callbacks are posted to the UI thread through a main-looper Handler created on
 * first use. GET runs synchronously on the calling thread, is never registered for cancellation,
 * and only reports onSuccess or onFailure.
 */
package com.xl.xlota.utils.http.and;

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
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 通讯客户端
 */
public class MMHttpClient {

    /**
     * Stands in for the Context in the flag when no Context is given: "MMHttpClient_#<url>".
     */
    private static final String DEFAULT_REQUEST_FLAG_PRE = "MMHttpClient_";

    /**
     * Both timeouts are in milliseconds, so 30 s each; every short overload passes them as the
     * connect and read timeouts.
     */
    private static final int DEFAULT_TIME_CONNECT_TIMEOUT = 30 * 1000;
    private static final int DEFAULT_TIME_READ_TIMEOUT = 30 * 1000;

    /**
     * The short overloads pair this header with DEFAULT_PARAM_CHARSET_NAME for the real byte
     * encoding, so the charset named in the header and the bytes sent agree only while both stay
     * UTF-8.
     */
    private static final String DEFAULT_CONTENT_TYPE = "application/json;charset=utf-8";
    private static final String DEFAULT_PARAM_CHARSET_NAME = "UTF-8";

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread, whichever
     * thread posts it.
     */
    private static Handler mainHandler;
    /**
     * Shared by every POST call and created once in getTaskExecutor.
     */
    private static ExecutorService taskExecutor;
    /**
     * Running POST connections keyed by request flag "<context>#<url>". An entry is added once the
     * body is sent and removed in finally, unless a newer request with the same flag has taken it.
     */
    private static ConcurrentMap<String,HttpURLConnection> httpURLConnectionMaps = new ConcurrentHashMap<>();

    private static void runOnUIThread(final Runnable runnable) {
        // The main queue runs posts in FIFO order, so the callbacks one request posts arrive in
        // the order they were posted.
        getMainHandler().post(runnable);
    }

    private static Handler getMainHandler() {
        // The Handler is built from getMainLooper rather than from the current looper, so the
        // thread that first calls this does not matter.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static boolean isMainThread() {
        // A plain pool thread has no looper, so this returns false there; it is true only on the
        // UI thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * synchronized, so concurrent first calls create a single pool. With 30 threads, any further
     * POSTs wait in the pool's queue until a thread is free.
     */
    private static synchronized ExecutorService getTaskExecutor() {
        if (taskExecutor == null) {
            taskExecutor = Executors.newFixedThreadPool(30);
        }
        return taskExecutor;
    }


    /**
     * Only POSTs are ever registered, so this never touches a GET. A cancelled request still runs
     * its own finally, where the conditional remove then finds nothing to remove.
     */
    public static void cancelAll() {
        if (httpURLConnectionMaps.keySet().size() > 0) {
            for (Map.Entry<String, HttpURLConnection> entry : httpURLConnectionMaps.entrySet()) {
                HttpURLConnection httpURLConnection = entry.getValue();
                httpURLConnection.disconnect();
            }

            httpURLConnectionMaps.clear();
        }
    }

    /**
     * Matches by substring, so a URL or Context text cancels any flag that contains it. Only the
     * first match in map iteration order is disconnected. Returning right after remove also
     * ends the for-each before it continues over the changed map.
     */
    private static void cancelByFlag(String flag) {
        if (flag != null && httpURLConnectionMaps.keySet().size() > 0) {

            // 只取消第一个匹配的连接
            for (Map.Entry<String, HttpURLConnection> entry : httpURLConnectionMaps.entrySet()) {
                if (entry.getKey().contains(flag)) {
                    HttpURLConnection httpURLConnection = entry.getValue();
                    httpURLConnection.disconnect();
                    httpURLConnectionMaps.remove(entry.getKey());
                    return;
                }
            }
        }

    }

    /**
     * Disconnects at most one registered POST whose flag contains url, whatever Context started
     * it.
     */
    public static void cancelByUrl(String url) {
        if (url != null) {
            cancelByFlag(url);
        }

    }

    /**
     * Matches flags built from a Context with the same toString text. One call disconnects at most
     * one request for that context.
     */
    public static void cancelByContext(Context context) {
        if (context != null) {
            cancelByFlag(context.toString());
        }
    }

    /**
     * Default timeouts and UTF-8 body bytes; contentType is sent exactly as given.
     */
    public static void post(final Context context, final String url, String contentType, Map<String, String> headerMap, final Object params, final IMMHttpCallback httpCallback) {
        post(context, url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT, contentType, headerMap, params, DEFAULT_PARAM_CHARSET_NAME, httpCallback);
    }

    /**
     * Default JSON content type with UTF-8 body bytes, plus the caller's headers.
     */
    public static void post(final Context context, final String url, Map<String, String> headerMap, final Object params, final IMMHttpCallback httpCallback) {
        post(context, url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT, DEFAULT_CONTENT_TYPE, headerMap, params, DEFAULT_PARAM_CHARSET_NAME, httpCallback);
    }


    /**
     * Same defaults, with no extra headers.
     */
    public static void post(final Context context, final String url, final Object params, final IMMHttpCallback httpCallback) {
        post(context, url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT, DEFAULT_CONTENT_TYPE, null, params, DEFAULT_PARAM_CHARSET_NAME, httpCallback);
    }


    /**
     * Runs on a pool thread. If the caller was on the main thread, callbacks are posted to the UI
     * thread; otherwise they run on the pool thread. Normal order is onStart after the body is
     * written, onFinish after the status code, then onSuccess or onFailure(code). On an exception
     * the order is onTimeout (only for SocketTimeoutException), onFinish, then onFailure(-1); a
     * failure after the status code, such as an invalid JSON body, skips onFinish, which was
     * already called.
     * Null timeouts fail on unboxing inside the try and reach onFailure(-1).
     */
    public static void post(final Context context, final String url, final Integer connectTimeout, final Integer readTimeout, final String contentType, Map<String, String> headerMap, final Object params, final String paramCharsetName, final IMMHttpCallback httpCallback) {

        // Read here, on the caller's thread; inside the pool Runnable it would always be false.
        final boolean isMainThread = isMainThread();

        getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {

                final String requestFlag;
                if (context == null) {
                    requestFlag = DEFAULT_REQUEST_FLAG_PRE + "#" + url;
                } else {
                    requestFlag = context.toString() + "#" + url;
                }

                // Disconnects one earlier running request whose flag contains this one. A second
                // call from the same context to the same url therefore replaces the older call.
                MMHttpClient.cancelByFlag(requestFlag);

                int responseCode;
                HttpURLConnection httpURLConnection = null;
                // Set once onFinish has gone out after the status code, so the catch does not send
                // it a second time.
                boolean finishSent = false;

                try {

                    // A malformed url throws here, before onStart, so the catch sends onFinish and
                    // then onFailure(-1).
                    URL reqUrl = new URL(url);
                    httpURLConnection = (HttpURLConnection) reqUrl.openConnection();
                    //设置请求方式
                    httpURLConnection.setRequestMethod("POST");
                    //设置连接超时，单位毫秒
                    httpURLConnection.setConnectTimeout(connectTimeout);
                    //设置读取数据超时，单位毫秒
                    httpURLConnection.setReadTimeout(readTimeout);
                    //设置请求头Content-Type
                    httpURLConnection.setRequestProperty("Content-Type",contentType);

                    // setDoOutput(true) is required before getOutputStream below may be called.
                    httpURLConnection.setDoOutput(true);//设置可以写入
                    httpURLConnection.setDoInput(true);//设置可以读出
                    httpURLConnection.setUseCaches(false);
                    // Asks the server not to keep the socket open, since finally disconnects it
                    // anyway.
                    httpURLConnection.setRequestProperty("Connection", "close");

                    //设置header
                    if (headerMap != null) {
                        // These headers are set after Content-Type and Connection, so a key with
                        // the same name replaces those values.
                        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                            httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }

                    //请求参数
                    String reqArgsStr = params == null ? null : (params instanceof JSONObject ? String.valueOf(params) : JsonHepler.toJson(params));


                    // With no body, getOutputStream is never called, and the connection only opens
                    // in getResponseCode.
                    if (!TextUtils.isEmpty(reqArgsStr)) {
                        OutputStream outputStream = httpURLConnection.getOutputStream();
                        // The bytes use paramCharsetName. The charset inside contentType is only
                        // header text and is not applied here.
                        outputStream.write(reqArgsStr.getBytes(paramCharsetName));//将参数写入流
                        outputStream.flush();
                        outputStream.close();
                    }

                    // Registered only after the body is written, so a cancel cannot reach this
                    // request while it connects or writes. put replaces any entry still held under
                    // the same flag.
                    httpURLConnectionMaps.put(requestFlag, httpURLConnection);

                    if (httpCallback != null) {
                        if (isMainThread) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    httpCallback.onStart(url);
                                }
                            });
                        } else {
                            httpCallback.onStart(url);
                        }
                    }

                    // Blocks until the response headers arrive. A read timeout here throws
                    // SocketTimeoutException, which the catch turns into onTimeout.
                    responseCode = httpURLConnection.getResponseCode();

                    // Set before onFinish runs. If onFinish, called inline on this pool thread,
                    // throws, the catch then sends only onFailure and does not repeat onFinish.
                    finishSent = true;
                    if (httpCallback != null) {
                        if (isMainThread) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    httpCallback.onFinish(url);
                                }
                            });
                        } else {
                            httpCallback.onFinish(url);
                        }
                    }

                    // Only 200 counts as success. Other codes, such as 201 or 204, go to onFailure
                    // with that code.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        //获取响应的输入流对象
                        InputStream is = httpURLConnection.getInputStream();
                        //创建字节输出流对象
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        //读取的字节
                        int len;
                        //逐字节读取
                        while ((len = is.read()) != -1) {
                            // The body is read one byte per read() call into memory, with no size
                            // limit.
                            baos.write(len);
                        }
                        // ByteArrayOutputStream.toString decodes with the platform default
                        // charset, not with paramCharsetName or the response's header.
                        String respResultStr = baos.toString();

                        JSONObject respResult = null;

                        // An empty body gives onSuccess with null. Non-empty text must be a JSON
                        // object; anything else throws JSONException into the catch, which sends
                        // onFailure(-1).
                        if (!TextUtils.isEmpty(respResultStr)) {
                            respResult = new JSONObject(respResultStr);

                        }

                        Log.e(MMHttpClient.class.getSimpleName(), "Request onSuccess for " +url + ",reponse is :" + respResult);

                        if (httpCallback != null) {
                            if (isMainThread) {
                                // respResult is assigned twice, so it is not effectively final;
                                // this final copy lets the anonymous Runnable capture it.
                                final JSONObject reponseResult = respResult;
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        httpCallback.onSuccess(url, reponseResult);
                                    }
                                });
                            } else {
                                httpCallback.onSuccess(url, respResult);
                            }

                        }

                    } else {
                        // The code also appears in the exception message, e.g. a 404 gives
                        // "…,responseCode is 404".
                        if (httpCallback != null) {
                            if (isMainThread) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        httpCallback.onFailure(url,
                                                responseCode,
                                                new Exception("Request onFailure for " + url + ",responseCode is " + responseCode));
                                    }
                                });
                            } else {
                                httpCallback.onFailure(url,
                                        responseCode,
                                        new Exception("Request onFailure for " + url + ",responseCode is " + responseCode));
                            }

                        }
                    }
                } catch (final Exception e) {
                    // finishSent is reassigned in the try, so its value is copied into a final
                    // local that the Runnable can capture.
                    final boolean sendFinish = !finishSent;
                    if (httpCallback != null) {
                        if (isMainThread) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // For a timeout the caller gets two calls for the same
                                    // exception: onTimeout first, then onFailure(-1).
                                    if (e instanceof SocketTimeoutException) {
                                        httpCallback.onTimeout(url);
                                    }
                                    if (sendFinish)
                                        httpCallback.onFinish(url);
                                    httpCallback.onFailure(url, -1, e);
                                }
                            });
                        } else {
                            if (e instanceof SocketTimeoutException) {
                                httpCallback.onTimeout(url);
                            }
                            if (sendFinish)
                                httpCallback.onFinish(url);
                            httpCallback.onFailure(url, -1, e);
                        }

                    }

                    Log.e(MMHttpClient.class.getSimpleName(), "Request exception for " +url + ",exception:" + e);
                } finally {
                    // Unregisters on every path: success, HTTP failure or exception. A newer
                    // request that took the same flag keeps its entry.
                    httpURLConnectionMaps.remove(requestFlag, httpURLConnection);
                    // Disconnecting on every path releases the socket, including after a cancel
                    // has already disconnected it.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }

            }
        });
    }

    public static void get(final Context context, String url, String contentType, Map<String, String> headerMap, final Map<String, String> params, final IMMHttpCallback httpCallback) {
        get(context, url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT, contentType, headerMap, params, DEFAULT_PARAM_CHARSET_NAME, httpCallback);
    }

    public static void get(final Context context, String url, Map<String, String> headerMap, final Map<String, String> params, final IMMHttpCallback httpCallback) {
        get(context, url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT, DEFAULT_CONTENT_TYPE, headerMap, params, DEFAULT_PARAM_CHARSET_NAME, httpCallback);
    }

    public static void get(final Context context, String url, final Map<String, String> params, final IMMHttpCallback httpCallback) {
        get(context, url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT, DEFAULT_CONTENT_TYPE, null, params, DEFAULT_PARAM_CHARSET_NAME, httpCallback);
    }

    /**
     * Runs and blocks on the calling thread. On Android, doing this on the main thread throws
     * NetworkOnMainThreadException, which is reported as onFailure(-1). Callbacks run on the
     * calling thread. Null timeouts fail on unboxing inside the try and also reach onFailure(-1).
     */
    public static void get(final Context context, String url, final Integer connectTimeout, final Integer readTimeout, final String contentType, Map<String, String> headerMap, final Map<String, String> params, final String paramCharsetName, final IMMHttpCallback httpCallback) {

        //拼接参数
        if (params != null && !params.isEmpty()) {
            url += "?";
            if (params != null && !params.isEmpty()) {
                StringBuilder queryBuilder = new StringBuilder();
                Set<Map.Entry<String, String>> entries = params.entrySet();

                for (Map.Entry<String, String> entry : entries) {
                    try {
                        // Keys go in as they are. Only values pass through URLEncoder, which turns
                        // a space into "+".
                        queryBuilder.append(entry.getKey()).append("=").
                                append(URLEncoder.encode(entry.getValue(), paramCharsetName)).
                                append("&");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Removes the trailing "&" left after the last entry.
                queryBuilder.delete(queryBuilder.length() - 1, queryBuilder.length());
                url += queryBuilder.toString();
            }
        }

        HttpURLConnection httpURLConnection = null;
        try {
            URL reqUrl = new URL(url);
            httpURLConnection = (HttpURLConnection) reqUrl.openConnection();
            httpURLConnection.setRequestMethod("GET");

            httpURLConnection.setConnectTimeout(connectTimeout);
            httpURLConnection.setReadTimeout(readTimeout);
            // Content-Type is sent even though a GET has no body.
            httpURLConnection.setRequestProperty("Content-Type",contentType);

            httpURLConnection.setRequestProperty("Connection", "close");

            if (headerMap != null) {
                Set<Map.Entry<String, String>> entries = headerMap.entrySet();

                for (Map.Entry<String, String> entry : entries) {
                    httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }

            }

            // Same rule as POST: only 200 is success, and everything else goes to onFailure with
            // its code.
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //获取响应的输入流对象
                InputStream is = httpURLConnection.getInputStream();
                //创建字节输出流对象
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                //读取的字节
                int len;
                //逐字节读取
                while ((len = is.read()) != -1) {
                    baos.write(len);
                }
                final String respResultStr = baos.toString();

                // An empty body gives null. Non-object text throws JSONException and goes to
                // onFailure(-1).
                final JSONObject respResult = TextUtils.isEmpty(respResultStr) ? null : new JSONObject(respResultStr);

                Log.e(MMHttpClient.class.getSimpleName(), "Request onSuccess for " + url + ",reponse is :" + respResult);

                if (httpCallback != null) {
                    // The url reported here includes the built query string, unlike POST, which
                    // reports the url exactly as given.
                    httpCallback.onSuccess(url, respResult);
                }

            } else {
                if (httpCallback != null) {
                    // Calling getResponseCode again returns the stored code without sending a new
                    // request.
                    httpCallback.onFailure(url,
                            httpURLConnection.getResponseCode(),
                            new Exception("Request onFailure for " + url + ",responseCode is " + httpURLConnection.getResponseCode()));
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            if (httpCallback != null) {
                // GET never calls onTimeout, onStart or onFinish, even for a
                // SocketTimeoutException.
                httpCallback.onFailure(url, -1, e);
            }

            Log.e(MMHttpClient.class.getSimpleName(), "Request exception for " + url + ",exception:" + e);
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * 将Map集合转换为参数串
     *
     * @param params 请求参数的键值对
     * @return 使用encoding编码后的参数串
     */
    private static String map2UrlParams(Map<String, String> params) {
        // Uses the UTF-8 default charset for the values.
        return map2UrlParams(params, DEFAULT_PARAM_CHARSET_NAME);
    }

    /**
     * Joins entries as key=value with "&" between them; keys are not encoded. Example: {a:"1",
     * b:""} gives "a=1&b=". A null or empty map returns null, not "".
     */
    private static String map2UrlParams(final Map<String, String> params, String encoding) {
        if (params == null || params.isEmpty()) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }

            sb.append(entry.getKey());
            sb.append("=");
            String value = entry.getValue();

            // A null or empty value leaves "key=" with nothing after it.
            if (!TextUtils.isEmpty(value)) {
                try {
                    // If the encoding name is unsupported, the stack trace is printed and the
                    // value is dropped, leaving "key=".
                    sb.append(URLEncoder.encode(value, encoding));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
