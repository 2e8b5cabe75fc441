/*
 * Sends blocking HTTP POST and GET requests with HttpURLConnection and reports the outcome through
 * an IHttpHelperCallback instead of a return value. The shorter overloads fill in defaults
 * (30-second timeouts, a JSON content type, UTF-8) and delegate to the full post or get. Each call
 * holds the calling thread until the response is read or a timeout fires. A 200 status sends the
 * decoded body to onSuccess; any other status goes to onFailure with that code, and a caught
 * exception goes to onFailure with -1. An opened connection is disconnected in finally on every
 * path.
 */
package com.selmenia.library.http;

import com.xl.xlota.utils.JsonHepler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class HttpHelper {
    /**
     * Used as Content-Type by every overload that doesn't take one.
     */
    private static final String DEFAULT_CONTENT_TYPE = "application/json;charset=utf-8";
    /**
     * Both timeouts are in milliseconds: 30 * 1000 = 30 seconds to connect and 30 seconds for each
     * read.
     */
    private static final int DEFAULT_TIME_CONNECT_TIMEOUT = 30 * 1000;
    private static final int DEFAULT_TIME_READ_TIMEOUT = 30 * 1000;

    /**
     * Charset for encoding POST bodies and for URL-encoding GET query values.
     */
    private static final String DEFAULT_PARAM_CHARSET_NAME = "UTF-8";

    public static void post(String httpUrl, String contentType,
                            Map<String, String> headerParams, final Object params,
                            IHttpHelperCallback callback) {
        post(httpUrl, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT,
                contentType, headerParams, params,
                DEFAULT_PARAM_CHARSET_NAME, callback);
    }

    public static void post(String httpUrl, Map<String, String> headerParams,
                            final Object params, IHttpHelperCallback callback) {
        post(httpUrl, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT,
                DEFAULT_CONTENT_TYPE, headerParams, params,
                DEFAULT_PARAM_CHARSET_NAME, callback);
    }

    public static void post(String httpUrl, final Object params,
                            IHttpHelperCallback callback) {
        post(httpUrl, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT,
                DEFAULT_CONTENT_TYPE, null, params,
                DEFAULT_PARAM_CHARSET_NAME, callback);
    }

    /**
     * Full form of POST, which the other post overloads call with defaults filled in.
     */
    public static void post(
            String httpUrl,
            Integer timeConnect,
            Integer timeRead,
            String contentType,
            Map<String, String> headerParams, final Object params,
            String paramCharsetName,
            IHttpHelperCallback callback) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(httpUrl);
            connection = (HttpURLConnection) url.openConnection();
            //设置请求方式
            connection.setRequestMethod("POST");

            // Both timeouts are unboxed here, so a null value throws NullPointerException, which
            // the catch reports as a -1 failure.
            connection.setConnectTimeout(timeConnect);

            connection.setReadTimeout(timeRead);

            connection.setRequestProperty("Content-Type", contentType);

            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Asks the server to close the connection after this response.
            connection.setRequestProperty("Connection", "close");

            // Custom headers are applied after the defaults, so a Content-Type or Connection entry
            // in headerParams replaces them.
            if (null != headerParams) {
                Iterator<Entry<String, String>> it = headerParams.entrySet()
                        .iterator();
                while (it.hasNext()) {
                    Entry<String, String> pairs = it.next();
                    connection.setRequestProperty(pairs.getKey(),
                            pairs.getValue());
                }
            }

            // This call opens the connection, so every request setting has to be made above it.
            OutputStream outputStream = connection.getOutputStream();
            // A String is sent as is. A JSONObject is converted to its string form first and then
            // passed through JsonHepler.toJson. Any other object goes straight to
            // JsonHepler.toJson. A null params sends an empty body.
            if (null != params) {
                String content;
                if (params instanceof String) {
                    content = (String) params;
                } else {
                    Object paramsJson = null;
                    if (params instanceof JSONObject) {
                        paramsJson = params.toString();
                    } else {
                        paramsJson = params;
                    }
                    content = JsonHepler.toJson(paramsJson);
                }
                // An unknown paramCharsetName throws UnsupportedEncodingException, which is
                // reported as a -1 failure.
                outputStream.write(content.getBytes(paramCharsetName));
            }
            outputStream.flush();
            outputStream.close();

            String response = null;
            // Sends the request and waits for the status line.
            int statusCode = connection.getResponseCode();
            // Only exactly 200 counts as success; 201, 204 or an unfollowed redirect goes to
            // onFailure with that code.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                // Reads one byte per call.
                // bout.toString() decodes with the platform default charset, not paramCharsetName.
                for (int data = 0; (data = inputStream.read()) != -1; ) {
                    bout.write(data);
                }
                response = bout.toString();

                // Prints the full response body to standard output on every success.
                System.out.println("Request onSuccess for " + httpUrl + ",reponse is :" + response);
                if (null != callback) {
                    callback.onSuccess(httpUrl, response);
                }
            } else {
                if (null != callback) {
                    callback.onFailure(httpUrl, connection.getResponseCode(), new Exception("Request onFailure for " + httpUrl + ",responseCode is " + connection.getResponseCode()));
                }
            }
        } catch (Exception e) {
            // Every Exception is caught, including one thrown by callback.onSuccess, so a failing
            // success handler also triggers onFailure with -1.
            if (null != callback) {
                callback.onFailure(httpUrl, -1, e);
            }
            System.err.println("Request exception for " + httpUrl + ",exception:" + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    public static void get(String httpUrl, String contentType,
                           Map<String, String> headerParams, Map<String, String> params,
                           IHttpHelperCallback callback) {
        get(httpUrl, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT,
                contentType, headerParams, params,
                DEFAULT_PARAM_CHARSET_NAME, callback);
    }

    public static void get(String httpUrl,
                           Map<String, String> headerParams, Map<String, String> params,
                           IHttpHelperCallback callback) {
        get(httpUrl, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT,
                DEFAULT_CONTENT_TYPE, headerParams, params,
                DEFAULT_PARAM_CHARSET_NAME, callback);
    }

    public static void get(String httpUrl,
                           Map<String, String> params, IHttpHelperCallback callback) {
        get(httpUrl, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT,
                DEFAULT_CONTENT_TYPE, null, params, DEFAULT_PARAM_CHARSET_NAME,
                callback);
    }

    public static void get(
            String httpUrl,
            Integer timeConnect,
            Integer timeRead,
            String contentType,
            Map<String, String> headerParams, Map<String, String> params,
            String paramCharsetName,
            IHttpHelperCallback callback) {

        if (null != params && !params.isEmpty()) {
            httpUrl += ("?");
            if (null != params && !params.isEmpty()) {
                StringBuilder build = new StringBuilder();
                for (Entry<String, String> entry : params.entrySet()) {
                    try {
                        build.append(entry.getKey())
                                .append("=")
                                .append(URLEncoder.encode(entry.getValue(),
                                        paramCharsetName)).append("&");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Removes the trailing "&", e.g. "a=1&b=2&" becomes "a=1&b=2".
                build.delete(build.length() - 1, build.length());
                httpUrl += build.toString();
            }
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(httpUrl);
            connection = (HttpURLConnection) url.openConnection();
            // 设置请求方式
            connection.setRequestMethod("GET");

            connection.setConnectTimeout(timeConnect);

            connection.setReadTimeout(timeRead);

            connection.setRequestProperty("Content-Type", contentType);

            connection.setRequestProperty("Connection", "close");

            if (null != headerParams) {
                Iterator<Entry<String, String>> it = headerParams.entrySet()
                        .iterator();
                while (it.hasNext()) {
                    Entry<String, String> pairs = it.next();
                    connection.setRequestProperty(pairs.getKey(),
                            pairs.getValue());
                }
            }
            String response = null;
            int statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                // Reads one byte per call and decodes with the platform default charset, the same
                // as post.
                for (int data = 0; (data = inputStream.read()) != -1; ) {
                    bout.write(data);
                }
                response = bout.toString();

                System.out.println("Request onSuccess for " + httpUrl + ",reponse is :" + response);
                if (null != callback) {
                    callback.onSuccess(httpUrl, response);
                }
            } else {
                if (null != callback) {
                    callback.onFailure(httpUrl, connection.getResponseCode(), new Exception("Request onFailure for " + httpUrl + ",responseCode is " + connection.getResponseCode()));
                }
            }
        } catch (IOException e) {

            // Only IOException is caught here, which includes MalformedURLException. Runtime
            // exceptions, including ones thrown from the callback, reach the caller.
            e.printStackTrace();
            if (null != callback) {
                callback.onFailure(httpUrl, -1, e);
            }
            System.err.println("Request exception for " + httpUrl + ",exception:" + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
