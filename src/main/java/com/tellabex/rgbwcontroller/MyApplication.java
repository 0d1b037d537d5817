/*
 * Runs MainThread.init with this application object as soon as the app process creates it.
 */
package com.tellabex.rgbwcontroller;

import android.app.Application;

import com.tellabex.rgbwcontroller.h.MainThread;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        MainThread.init(this);
    }
}
