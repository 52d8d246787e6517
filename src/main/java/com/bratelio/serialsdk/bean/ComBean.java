/*
 * Carries one received JSON object as text to the onDataReceived callback.
 */
package com.bratelio.serialsdk.bean;

/**
 * 串口接收到的一条数据
 */
public class ComBean {
    /**
     * 接收到的 JSON 文本
     */
    public String bRecStr;

    public ComBean(String bRecStr) {
        this.bRecStr = bRecStr;
    }
}
