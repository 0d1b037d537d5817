// Stand-in for the IndicatorSeekBar widget library, which no registry here serves.
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for the IndicatorSeekBar widget library, which no registry here serves: a plain SeekBar
 * whose min and max come from its layout (android:min, android:max) and which keeps its progress
 * within them. Only the members that the app calls.
 */
public class IndicatorSeekBar extends SeekBar {

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        // Min and max come from android:min and android:max, not from the library's isb_min and
        // isb_max attributes.
        super(context, attrs);
    }

    /**
     * Rounds to the nearest step; SeekBar clamps it to min..max.
     */
    public void setProgress(float progress) {
        setProgress(Math.round(progress));
    }
}
