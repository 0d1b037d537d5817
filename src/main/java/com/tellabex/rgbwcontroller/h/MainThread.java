/*
 * Records the thread that calls init so other code can test for it and post work to its Looper.
 * init must run on the main thread first: the no-argument Handler binds to the calling thread's
 * Looper, and until init runs the handler is null, so post and postDelayed return false.
 */
package com.tellabex.rgbwcontroller.h;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

public class MainThread {

    private static Handler mainHandler;
    private static int mainThreadId;

    public static Handler getHandler() {
        return mainHandler;
    }

    public static void init(Context context) {
        mainThreadId = Process.myTid();
        mainHandler = new Handler();
    }

    public static boolean isMainThread() {
        return Process.myTid() == mainThreadId;
    }

    public static boolean post(Runnable r) {
        Handler handler = getHandler();
        return handler != null && handler.post(r);
    }

    public static boolean postDelayed(Runnable r, long delayMillis) {
        Handler handler = getHandler();
        return handler != null && handler.postDelayed(r, delayMillis);
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs before this returns; elsewhere it is only queued
        // and runs later.
        if (isMainThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

}
