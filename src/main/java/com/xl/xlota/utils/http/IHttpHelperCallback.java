/*
 * Gets HttpHelper results: body on 200, otherwise code and exception.
 */
package com.xl.xlota.utils.http;

/**
 * <p>说明：HTTP请求工具类回调接口。</p>
 */

public interface IHttpHelperCallback {
	void onSuccess(String url, String reponse);
	/**
	 * responseCode is -1 when an exception, not a status, caused the failure.
	 */
	void onFailure(String url, int responseCode, Exception e);
}
