/*
 * Leaves start, finish, cancel and timeout as no-ops, so a subclass has to implement only
 * onSuccess and onFailure.
 */
package com.selmenia.library.http.android;

public abstract class MMHttpCallbackAdapter implements IMMHttpCallback {

    @Override
    public void onStart(String url) {
    }

    @Override
    public void onFinish(String url) {
    }

    @Override
    public void onCancel(String url) {
    }

    @Override
    public void onTimeout(String url) {
    }
}
