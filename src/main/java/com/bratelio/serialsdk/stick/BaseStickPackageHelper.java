/*
 * Default packet reader that returns whatever bytes the stream has ready in one read, with no
 * framing, or null when nothing is available.
 */
package com.bratelio.serialsdk.stick;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

public class BaseStickPackageHelper implements AbsStickPackageHelper {
    @Override
    public byte[] execute(InputStream inputStream) {
        byte[] result = null;
        try {
            //检测上次的数据有没接收完，只有当上次数据都拷完了再调用available会比较准，没拷完不会改变，相当于保存了状态
            int size = inputStream.available();
            if (size <= 0) {
                // Sleeping 50 ms before returning null keeps a caller that polls in a loop from
                // spinning while the line is idle.
                SystemClock.sleep(50);
                return null;
            }
            byte[] buffer = new byte[size];
            size = inputStream.read(buffer);
            if (size > 0) {
                result = buffer;
            } else {
                result = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
}
