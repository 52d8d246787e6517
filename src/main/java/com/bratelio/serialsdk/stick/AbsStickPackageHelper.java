package com.bratelio.serialsdk.stick;

import java.io.InputStream;

/**
 * 解决串口粘包半包问题
 */
public interface AbsStickPackageHelper {
    /**
     * 将粘包半包处理过的byte数组返回
     *
     * @param inputStream 输入流
     */
    byte[] execute(InputStream inputStream);
}
