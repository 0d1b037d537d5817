/*
 * A LinearLayoutManager that adds no behaviour of its own: its one constructor passes the context,
 * orientation and reverse-layout flag straight to the base class.
 */
package com.tellabex.rgbwcontroller.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The device list's layout manager.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
