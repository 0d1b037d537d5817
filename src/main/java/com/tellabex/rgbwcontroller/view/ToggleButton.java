package com.tellabex.rgbwcontroller.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The power switch: shows on as its selected state, off as its normal state; its background
 * drawable tells them apart.
 */
public class ToggleButton extends View {

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * show on
     */
    public void j() {
        setSelected(true);
    }

    /**
     * show off
     */
    public void i() {
        setSelected(false);
    }
}
