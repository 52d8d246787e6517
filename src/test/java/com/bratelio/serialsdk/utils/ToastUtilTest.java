/*
 * Checks that ToastUtil, once given the application, can be called from a background thread and
 * still shows its toast through the main looper.
 */
package com.bratelio.serialsdk.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilTest {

    @Test
    public void toastFromBackgroundThreadShowsOnMainLooper() throws Exception {
        ToastUtil.init(RuntimeEnvironment.getApplication());
        Thread thread = new Thread(() -> ToastUtil.showToast("hello"));
        thread.start();
        thread.join();
        long deadline = System.currentTimeMillis() + 5000;
        // The toast appears only after the main looper runs the posted work, so the loop idles the
        // looper every 10 ms for up to 5 seconds.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
