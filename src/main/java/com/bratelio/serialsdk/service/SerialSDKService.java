/*
 * Wraps one shared SerialHelper and SerialPortFinder behind a process-wide singleton. create must
 * run first: it builds the helper once and sets port and baud rate. The helper's callbacks forward
 * received text and errors to whatever SerialListener is set at that moment. The stop-bit,
 * data-bit, parity and flow-control setters need create to have run. open, send and close check
 * isCreate first and log instead of failing.
 */
package com.bratelio.serialsdk.service;

import android.content.Context;
import android.util.Log;

import com.bratelio.serialsdk.api.SerialHelper;
import com.bratelio.serialsdk.api.SerialPortFinder;
import com.bratelio.serialsdk.bean.ComBean;
import com.bratelio.serialsdk.listener.SerialListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 串口服务类
 */
public class SerialSDKService {

    private static final String TAG = "SerialSDKService";
    /**
     * volatile lets double-checked locking publish a fully built instance to threads that skip the
     * synchronized block.
     */
    private static volatile SerialSDKService instance;

    private SerialHelper serialHelper;
    private SerialPortFinder serialPortFinder;
    private Context context;
    private SerialListener serialListener = null;


    /**
     * 获取 SerialSDKService 实例（单例模式）
     */
    public static SerialSDKService getInstance(Context app) {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both passed the outer check from each creating one.
        if (instance == null) {
            synchronized (SerialSDKService.class) {
                if (instance == null) {
                    instance = new SerialSDKService();
                }
            }
        }
        // Runs on every call, so the context from the most recent caller replaces the earlier one.
        instance.context = app;
        return instance;
    }

    /**
     * 设置串口数据监听器
     *
     * @param serialListener 接口
     */
    public void setListener(SerialListener serialListener) {
        this.serialListener = serialListener;
    }

    /**
     * 初始化串口
     *
     * @param com  设备路径
     * @param baudRate 波特率
     */
    public void create(String com, int baudRate) {
        // The helper is built only on the first call; later calls reuse it and only reapply port
        // and baud rate. Its callbacks read serialListener when data arrives, so setListener works
        // before or after create.
        if (serialHelper == null) {
            serialHelper = new SerialHelper() {
                @Override
                protected void onDataReceived(final ComBean comBean) {
                    String jsonString = comBean.bRecStr;
                    // A null or empty bRecStr is dropped without logging or notifying the
                    // listener.
                    if (jsonString != null && !jsonString.isEmpty()) {
                        logInfo("接收到业务数据：" + jsonString);
                        if (serialListener != null) {
                            serialListener.onDataReceived(jsonString);
                        } else {
                            logError("请先设置SerialListener");
                        }
                    }
                }

                @Override
                protected void onError(int code, String msg) {
                    if (serialListener != null) {
                        serialListener.onError(code, msg);
                    } else {
                        logError("请先设置SerialListener");
                    }
                    // Runs whether or not a listener exists, so every error is logged.
                    logError("SerialHelper onError: :code:" + code + ":" + msg);
                }
            };
        }

        if (serialPortFinder == null) {
            serialPortFinder = new SerialPortFinder();
        }

        serialHelper.setPort(com);
        serialHelper.setBaudRate(baudRate);
    }

    /**
     * 设置停止位
     */
    public void setStopBits(int stopBits){
       // Precondition: call create first; with no null check, a missing helper throws
       // NullPointerException. The same holds for the next three setters.
       this.serialHelper.setStopBits(stopBits);
    }

    /**
     * 设置数据位
     */
    public void setDataBits(int dataBits){
        this.serialHelper.setDataBits(dataBits);
    }

    /**
     * 设置校验位
     */
    public void setParity(int parity){
        this.serialHelper.setParity(parity);
    }

    /**
     * 设置流控
     */
    public void setFlowCon(int flowCon){
        this.serialHelper.setFlowCon(flowCon);
    }

    /**
     * 检查串口是否已创建
     */
    public boolean isCreate() {
        if (serialHelper == null) {
            logError("SerialHelper 未初始化，请调用createSerial进行创建。");
            return false;
        }
        return true;
    }

    /**
     * 检查串口是否已打开
     *
     * @return true:串口已打开 false:串口未打开
     */
    public boolean isOpen() {
        // Returns false when create has not run, and isCreate logs an error in that case.
        if (isCreate()) {
            return serialHelper.isOpen();
        }
        return false;
    }

    /**
     * 打开串口
     */
    public void open() {
        // Does nothing if the port is already open. A failure from open is logged and not
        // rethrown, so callers should check isOpen afterwards.
        if (isCreate() && !isOpen()) {
            logInfo("开始打开串口");
            try {
                logInfo("开始打开串口");
                serialHelper.open();
                logInfo("串口打开成功");
            } catch (Exception e) {
                logError("串口打开失败 : " + e.getMessage(), e);

            }
        }
    }


    public void sendText(String jsonString){
        if (isCreate()) {
            // If the port is not open, the text is logged as an error and dropped rather than
            // queued.
            if (isOpen()){
                logInfo("串口已打开，发送的消息是："+jsonString);
                serialHelper.sendTxt(jsonString); //发送文字数据
            }else {
                logError("串口没有打开");
            }
        }
    }



    /**
     * 发送串口数据（十六进制格式）
     *
     * @param hexString 十六进制字符串，如 "414243"
     */
    public void sendHex(String hexString) {
        if (isCreate()) {
            if (isOpen()){
                logInfo("串口已打开，发送的消息是："+hexString);
                serialHelper.sendHex(hexString);
            }else {
                logError("串口没有打开");
            }
        }
    }

    /**
     * 关闭串口
     *
     */
    public void close() {
        if (isCreate()) {
            Log.d(TAG, "close");
            serialHelper.close();
        }
    }

    //获取串口地址
    public List<String> getAllDevicesPath() {
        // The finder exists only after create or getUsbDevicesPath, so until then this returns an
        // empty list. Arrays.asList gives a fixed-size list, so adding to it throws
        // UnsupportedOperationException.
        if (serialPortFinder != null){
            String[] ports = serialPortFinder.getAllDevicesPath();
            return Arrays.asList(ports);
        }
        return Collections.emptyList();
    }

    //获取usb串口地址
    public String getUsbDevicesPath() {
        // Unlike getAllDevicesPath, this builds the finder on demand, so it works before create.
        if (serialPortFinder == null) {
            serialPortFinder = new SerialPortFinder();
        }
        String[] ports = serialPortFinder.getAllDevicesPath();
        logInfo("ports length:" + ports.length);
        for (String port : ports) {
            logInfo("port:" + port);
            // Returns the first path containing "ttyUSB": for ports {"/dev/ttyS0", "/dev/ttyUSB0",
            // "/dev/ttyUSB1"} the result is "/dev/ttyUSB0". With no match it returns an empty
            // string, not null.
            if (port.contains("ttyUSB")) {
                return port;
            }
        }
        return "";
    }

    // 封装日志方法
    public void logInfo(String message) {
        Log.i(TAG, message);
    }

    public void logError(String message) {
        Log.e(TAG, message);
    }

    public void logError(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }



}
