/*
 * Sends blocking HTTP POST and GET requests through HttpURLConnection and reports each outcome to
 * an IHttpHelperCallback on the calling thread. The shorter overloads fill in a JSON Content-Type,
 * 30 s timeouts and UTF-8 parameter encoding, then delegate to the full method. POST writes params
 * as a JSON body; GET appends params to the URL as a query string. Only HTTP 200 counts as
 * success, and the body is read fully into a String before onSuccess. Any other status goes to
 * onFailure with that code; caught exceptions go to onFailure with code -1.
 */
package com.xl.xlota.utils.http;

import android.util.Log;

import com.xl.xlota.utils.JsonHepler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>说明：HTTP请求工具类。</p>
 */

public class HttpHelper {
	//默认Content-Type
	private static final String DEFAULT_CONTENT_TYPE = "application/json;charset=utf-8";

	//默认请求参数编码
	private static final String DEFAULT_PARAM_CHARSET_NAME = "UTF-8";

	//默认连接超时时间
	private static final int DEFAULT_TIME_CONNECT_TIMEOUT = 1000 * 30;

	//默认读取超时时间
	private static final int DEFAULT_TIME_READ_TIMEOUT = 1000 * 30;

	/**
	 * 通用的POST方法。
	 * @param url				请求Url，必须。
	 * @param contentType		Content-Type，可选，默认请求头Content-Type均为json格式。
	 * @param headers			请求头Header信息，可选。
	 * @param params			请求参数，可选。
	 * @param callback			请求回调，必须。
	 */
	public static void post(String url, String contentType, Map<String, String> headers, Object params, IHttpHelperCallback callback) {
		post(url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT, contentType, headers, params, DEFAULT_PARAM_CHARSET_NAME, callback);
	}

	/**
	 * 通用的POST方法。
	 * @param url				请求Url，必须。
	 * @param headers			请求头Header信息，可选。
	 * @param params			请求参数，可选。
	 * @param callback			请求回调，必须。
	 */
	public static void post(String url, Map<String, String> headers, Object params, IHttpHelperCallback callback) {
		post(url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT, DEFAULT_CONTENT_TYPE, headers, params, DEFAULT_PARAM_CHARSET_NAME, callback);
	}

	/**
	 * 通用的POST方法。
	 * @param url				请求Url，必须。
	 * @param params			请求参数，可选。
	 * @param callback			请求回调，必须。
	 */
	public static void post(String url, Object params, IHttpHelperCallback callback) {
		post(url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT, DEFAULT_CONTENT_TYPE, null, params, DEFAULT_PARAM_CHARSET_NAME, callback);
	}

	/**
	 * 通用的POST方法。
	 * @param url				请求Url，必须。
	 * @param connectTimeout	连接超时时间，默认为30s。单位：ms。
	 * @param readTimeout		读取超时时间，默认为30s。单位：ms。
	 * @param contentType		Content-Type，可选，默认请求头Content-Type均为json格式。
	 * @param headers			请求头Header信息，可选。
	 * @param params			请求参数，可选。
	 * @param paramcharsetName	请求参数的编码，默认为UTF-8。
	 * @param callback			请求回调，必须。
	 */
	public static void post(String url, Integer connectTimeout, Integer readTimeout, String contentType, Map<String, String> headers, Object params, String paramcharsetName, IHttpHelperCallback callback) {
		// A null connectTimeout or readTimeout fails on unboxing inside the try, so it reaches
		// onFailure with -1.
		HttpURLConnection conn = null;
		try {
			//获得连接对象
			conn = (HttpURLConnection) new URL(url).openConnection();

			//请求方法和超时时间
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);

			//Content-Type
			conn.setRequestProperty("Content-Type", contentType);

			//Do Input/Output
			conn.setDoOutput(true);
			conn.setDoInput(true);

			//close
			conn.setRequestProperty("Connection", "close");

			//other headers
			if (headers != null) {
				// These are set after Content-Type, so a "Content-Type" entry in headers replaces
				// contentType.
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}

			//请求参数
			OutputStream os = conn.getOutputStream();
			if (params != null) {
				String paramsJson = null;
				if (params instanceof String) {
					paramsJson = String.valueOf(params);
				} else {
					// org.json JSONObject is turned into its own JSON text, which toJson returns
					// unchanged as a String. Other objects are serialized by fastjson with dates
					// in yyyy-MM-dd HH:mm:ss.
					paramsJson = JsonHepler.toJson(params instanceof JSONObject ? params.toString() : params);
				}
				// An unknown charset name throws UnsupportedEncodingException, which the catch
				// reports as onFailure with -1.
				os.write(paramsJson.getBytes(paramcharsetName));
			}

			//编写请求参数
			os.flush();
			os.close();

			//获取并通知结果
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream byteout = new ByteArrayOutputStream();
				int c = 0;
				// Reads one byte at a time until end of stream (-1).
				while ((c = in.read()) != -1) {
					byteout.write(c);
				}

				// ByteArrayOutputStream.toString() decodes with the platform default charset, not
				// paramcharsetName.
				String reponse = byteout.toString();
				Log.e(HttpHelper.class.getSimpleName(), "Request onSuccess for " + url + ",reponse is :" + reponse);

				if (callback != null) {
					callback.onSuccess(url, reponse);
				}
			} else {
				if (callback != null) {
					callback.onFailure(url, conn.getResponseCode(), new Exception("Request onFailure for " + url + ",responseCode is " + conn.getResponseCode()));
				}
			}
		} catch (Exception e) {
			// Also catches exceptions thrown by onSuccess, so onFailure can then run after
			// onSuccess for the same request.
			if (callback != null) {
				callback.onFailure(url, -1, e);
			}
			Log.e(HttpHelper.class.getSimpleName(), "Request exception for " + url + ",exception:" + e);
		} finally {
			if (conn != null) {
				// Runs on every path, after the callback has returned.
				conn.disconnect();
			}
		}
	}

	/**
	 * 通用的Get方法。
	 * @param url               请求Url，必须。
	 * @param contentType       Content-Type，可选，默认请求头Content-Type均为json格式。
	 * @param headers           请求头Header信息，可选。
	 * @param params            请求参数，可选。
	 * @param callback          请求回调，必须。
	 */
	public static void get(String url, String contentType, Map<String, String> headers, Map<String, String> params, IHttpHelperCallback callback) {
		get(url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT, contentType, headers, params, DEFAULT_PARAM_CHARSET_NAME, callback);
	}

	/**
	 * 通用的Get方法。
	 * @param url               请求Url，必须。
	 * @param headers           请求头Header信息，可选。
	 * @param params            请求参数，可选。
	 * @param callback          请求回调，必须。
	 */
	public static void get(String url, Map<String, String> headers, Map<String, String> params, IHttpHelperCallback callback) {
		get(url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT, DEFAULT_CONTENT_TYPE, headers, params, DEFAULT_PARAM_CHARSET_NAME, callback);
	}

	/**
	 * 通用的Get方法。
	 * @param url               请求Url，必须。
	 * @param params            请求参数，可选。
	 * @param callback          请求回调，必须。
	 */
	public static void get(String url, Map<String, String> params, IHttpHelperCallback callback) {
		get(url, DEFAULT_TIME_CONNECT_TIMEOUT, DEFAULT_TIME_READ_TIMEOUT, DEFAULT_CONTENT_TYPE, null, params, DEFAULT_PARAM_CHARSET_NAME, callback);
	}

	/**
	 * 通用的Get方法。
	 * @param url               请求Url，必须。
	 * @param connectTimeout    连接超时时间，默认为30s。单位：ms。
	 * @param readTimeout       读取超时时间，默认为30s。单位：ms。
	 * @param contentType       Content-Type，可选，默认请求头Content-Type均为json格式。
	 * @param headers           请求头Header信息，可选。
	 * @param params            请求参数，可选。
	 * @param paramcharsetName  请求参数的编码，默认为UTF-8。
	 * @param callback          请求回调，必须。
	 */
	public static void get(String url, Integer connectTimeout, Integer readTimeout, String contentType, Map<String, String> headers, Map<String, String> params, String paramcharsetName, IHttpHelperCallback callback) {
		//请求参数
		if (params != null && !params.isEmpty()) {
			url += "?";
			if (params != null && !params.isEmpty()) {
				StringBuilder buffer = new StringBuilder();
				for (Map.Entry<String, String> entry : params.entrySet()) {
					try {
						buffer.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), paramcharsetName)).append("&");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// Drops the trailing '&' left after the last pair.
				buffer.delete(buffer.length() - 1, buffer.length());
				url += buffer.toString();
			}
		}

		HttpURLConnection conn = null;
		try {
			//获得连接对象
			conn = (HttpURLConnection) new URL(url).openConnection();

			//请求方法和超时时间
			conn.setRequestMethod("GET");
			// Unlike post, no output is enabled and no body is sent.
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);

			//Content-Type
			conn.setRequestProperty("Content-Type", contentType);

			//close
			conn.setRequestProperty("Connection", "close");

			//other headers
			if (headers != null) {
				// Applied after Content-Type, so a header entry with that name wins.
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}

			//获取并通知结果
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				//读取结果
				InputStream in = conn.getInputStream();
				// Same 200-only handling and byte-wise read as post.
				ByteArrayOutputStream byteout = new ByteArrayOutputStream();
				int c = 0;
				while ((c = in.read()) != -1) {
					byteout.write(c);
				}

				String reponse = byteout.toString();
				Log.e(HttpHelper.class.getSimpleName(), "Request onSuccess for " + url + ",reponse is :" + reponse);

				if (callback != null) {
					callback.onSuccess(url, reponse);
				}
			} else {
				if (callback != null) {
					callback.onFailure(url, conn.getResponseCode(), new Exception("Request onFailure for " + url + ",responseCode is " + conn.getResponseCode()));
				}
			}
		} catch (IOException e) {
			// Only IOException is caught here; other runtime exceptions propagate to the caller
			// after finally disconnects.
			e.printStackTrace();
			if (callback != null) {
				callback.onFailure(url, -1, e);
			}
			Log.e(HttpHelper.class.getSimpleName(), "Request exception for " + url + ",exception:" + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
