/*
 * A text view that stands for on and off through its selected flag alone. The two methods only set
 * or clear that flag, so any change in look comes from drawables that depend on the selected
 * state.
 */
package com.tellabex.rgbwcontroller.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The power switch, a text view with its word: shows on as its selected state, off as its normal
 * state; its background drawable tells them apart.
 */
public class ToggleButton extends AppCompatTextView {

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * show on
     */
    public void setToggleOn() {
        // setSelected also refreshes the drawable state, which is what switches the background.
        setSelected(true);
    }

    /**
     * show off
     */
    public void setToggleOff() {
        setSelected(false);
    }
}
