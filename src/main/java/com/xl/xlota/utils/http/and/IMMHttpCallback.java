package com.xl.xlota.utils.http.and;

import org.json.JSONObject;

/**
 * 通讯接口
 */
public interface IMMHttpCallback
{
    /**
     * 通讯请求、服务器响应回调
     * @param reqUrl         请求的接口路径
     * @param respResult 服务器响应
     */
    void onSuccess(String reqUrl, JSONObject respResult);

    /**
     * 通讯失败回调
     * @param reqUrl             请求的接口路径
     * @param errorCode     通讯错误码
     * @param exception     通讯异常信息
     */
    void onFailure(String reqUrl, int errorCode, Exception exception);

    /**
     * 通讯开始回调
     * @param reqUrl
     */
    void onStart(String reqUrl);

    /**
     * 通讯结束回调
     * @param reqUrl
     */
    void onFinish(String reqUrl);

    /**
     * 通讯超时回调
     * @param reqUrl
     */
    void onTimeout(String reqUrl);

}
