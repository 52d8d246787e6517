/*
 * Shows a long toast from any thread by handing the work to a background thread, which posts it to
 * the main looper. init must supply the context first.
 */
package com.bratelio.serialsdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ToastUtil {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }

    public static void showToast(String msg) {

        ExecutorService executorService = Executors.newFixedThreadPool(4);
        executorService.execute(() -> {
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
            });
        });
        // shutdown lets the queued task finish and then frees the pool's threads.
        executorService.shutdown();




    }
}
