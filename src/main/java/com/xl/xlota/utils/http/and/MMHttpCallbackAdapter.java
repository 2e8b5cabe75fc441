/*
 * Gives empty onStart, onFinish and onTimeout bodies, so a subclass only has to implement
 * onSuccess and onFailure.
 */
package com.xl.xlota.utils.http.and;

/**
 * HttpCallback适配器/简单实现
 */
public abstract class MMHttpCallbackAdapter implements IMMHttpCallback {

    @Override
    public void onStart(String reqUrl) {

    }

    @Override
    public void onFinish(String reqUrl) {

    }

    @Override
    public void onTimeout(String reqUrl) {

    }
}
