/*
 * Callback through which HttpHelper reports a response body or a failure.
 */
package com.selmenia.library.http;

public interface IHttpHelperCallback {
    public void onSuccess(String httpUrl, String bodyString);

    public void onFailure(String httpUrl, int statusCode, Exception e);
}
