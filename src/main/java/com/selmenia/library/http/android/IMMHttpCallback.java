/*
 * Receives lifecycle events for one HTTP request, each tagged with its URL; a success carries the
 * parsed JSON body.
 */
package com.selmenia.library.http.android;

import org.json.JSONObject;

public interface IMMHttpCallback {

    void onStart(String url);

    void onFinish(String url);

    void onFailure(String url, int responseCode, Exception e);

    void onCancel(String url);

    void onTimeout(String url);

    void onSuccess(String url, JSONObject reponse);

}
