/*
 * Callback contract through which serial data, as a JSON string, and error codes reach the
 * application.
 */
package com.bratelio.serialsdk.listener;

public interface SerialListener {
    /**
     * 当接收到串口数据时将调用此方法
     * @param resultJsonStr 返回的json
     */
    void onDataReceived(String resultJsonStr);

    /**
     * 发生错误的时候将调用该方法
     */
    void onError(int code, String msg);
}
