/*
 * Holds serial settings from the setters; open applies them to a jSerialComm port and starts a
 * read thread that passes each chunk from the stick-package helper into the JSON buffer, reporting
 * every complete object through onDataReceived. Setters take effect only on the next open. close
 * interrupts and joins the read thread before releasing the port. sendTxt and sendHex both go
 * through send, which reports write failures to onError with ERROR_SEND, and subclasses supply
 * both callbacks.
 */
package com.bratelio.serialsdk.api;

import com.bratelio.serialsdk.bean.ComBean;
import com.bratelio.serialsdk.stick.AbsStickPackageHelper;
import com.bratelio.serialsdk.stick.BaseStickPackageHelper;
import com.bratelio.serialsdk.utils.JsonBufferHelper;
import com.fazecast.jSerialComm.SerialPort;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 串口辅助类：保存串口参数，打开串口后在读线程中接收数据并按 JSON 对象回调
 */
public abstract class SerialHelper {

    /**
     * 发送数据失败（设备已断开等）
     */
    public static final int ERROR_SEND = 1;

    /**
     * Hands raw chunks to jsonBufferHelper, which keeps partial objects between reads so an object
     * split over several chunks is reported once it is complete.
     */
    private final AbsStickPackageHelper stickPackageHelper = new BaseStickPackageHelper();
    private final JsonBufferHelper jsonBufferHelper = new JsonBufferHelper();
    private SerialPort serialPort;
    private Thread readThread;

    private String port;
    private int baudRate;
    /**
     * Defaults of one stop bit, 8 data bits, no parity and no flow control apply when the matching
     * setters are never called.
     */
    private int stopBits = 1;
    private int dataBits = 8;
    private int parity = 0;
    private int flowCon = 0;

    public void setPort(String port) {
        this.port = port;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    /**
     * @param stopBits 1 或 2
     */
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    /**
     * @param dataBits 5 ~ 8
     */
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    /**
     * @param parity 0:无校验 1:奇校验 2:偶校验
     */
    public void setParity(int parity) {
        this.parity = parity;
    }

    /**
     * @param flowCon 0:无流控 1:RTS/CTS 2:XON/XOFF
     */
    public void setFlowCon(int flowCon) {
        this.flowCon = flowCon;
    }

    /**
     * 按保存的参数打开串口，并启动读线程
     *
     * @throws IOException 串口无法打开
     */
    public void open() throws IOException {
        SerialPort sp = SerialPort.getCommPort(port);
        // jSerialComm 的奇偶校验常量与 0/1/2 相同
        sp.setComPortParameters(baudRate, dataBits,
                stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT, parity);
        // Above, any stop-bit value other than 2, such as 1 or 3, becomes one stop bit; here, any
        // flowCon other than 1 or 2 disables flow control.
        if (flowCon == 1) {
            sp.setFlowControl(SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED);
        } else if (flowCon == 2) {
            sp.setFlowControl(SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED);
        } else {
            sp.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
        }
        // On failure serialPort is never assigned and no read thread starts, so a helper that was
        // never opened still reports isOpen as false.
        if (!sp.openPort()) {
            throw new IOException("无法打开串口：" + port);
        }
        serialPort = sp;
        // Drops any partial object left from an earlier session so it cannot merge with the new
        // port's first bytes.
        jsonBufferHelper.clear();
        final InputStream inputStream = sp.getInputStream();
        readThread = new Thread(() -> {
            // The loop ends only through the interrupt sent by close, and the callbacks run on
            // this thread, so a slow onDataReceived holds up reading.
            while (!Thread.currentThread().isInterrupted()) {
                byte[] data = stickPackageHelper.execute(inputStream);
                if (data != null) {
                    for (JSONObject obj : jsonBufferHelper.append(data)) {
                        onDataReceived(new ComBean(obj.toString()));
                    }
                }
            }
        }, "SerialReadThread");
        readThread.start();
    }

    public boolean isOpen() {
        return serialPort != null && serialPort.isOpen();
    }

    /**
     * 结束读线程并关闭串口
     */
    public void close() {
        Thread thread = readThread;
        // Clearing the field before interrupting means a second close finds null and skips the
        // join.
        readThread = null;
        if (thread != null) {
            thread.interrupt();
            // 先等读线程结束再关闭串口，否则它可能仍在读已释放的串口
            if (thread != Thread.currentThread()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // join clears the interrupt flag when it throws, so it is set again for the
                    // caller to see.
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (serialPort != null) {
            serialPort.closePort();
            serialPort = null;
        }
    }

    /**
     * 发送文字数据
     */
    public void sendTxt(String txt) {
        send(txt.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 发送十六进制数据，每两位十六进制数为一个字节，如 "414243" 即 A、B、C
     */
    public void sendHex(String hex) {
        // Two hex digits make one byte, so "414243" gives three bytes; with odd length the last
        // digit is ignored, and a non-hex pair makes parseInt throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        send(bytes);
    }

    private void send(byte[] bytes) {
        try {
            serialPort.getOutputStream().write(bytes);
        } catch (IOException e) {
            // Write failures are reported rather than thrown, so callers of sendTxt and sendHex
            // learn of them only through onError.
            onError(ERROR_SEND, e.getMessage());
        }
    }

    /**
     * 接收到一个完整的 JSON 对象时回调（在读线程中）
     */
    protected abstract void onDataReceived(ComBean comBean);

    /**
     * 发生错误时回调
     */
    protected abstract void onError(int code, String msg);
}
