/*
 * Returns the system path of every port jSerialComm reports, in its order, or an empty array when
 * there are none.
 */
package com.bratelio.serialsdk.api;

import com.fazecast.jSerialComm.SerialPort;

/**
 * 查找系统中的串口
 */
public class SerialPortFinder {

    /**
     * 获取系统所有串口的设备路径
     */
    public String[] getAllDevicesPath() {
        SerialPort[] ports = SerialPort.getCommPorts();
        String[] paths = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            paths[i] = ports[i].getSystemPortPath();
        }
        return paths;
    }
}
