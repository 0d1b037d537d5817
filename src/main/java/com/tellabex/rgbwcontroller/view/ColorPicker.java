/*
 * A View that paints a horizontal hue gradient and turns a touch position into a colour.
 * onSizeChanged builds the gradient shader for the current width and onDraw fills the view with
 * it. onTouchEvent recomputes the colour on every touch event but tells the listener only when the
 * finger lifts. getColor returns the latest colour, even during a drag.
 */
package com.tellabex.rgbwcontroller.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar of fully saturated hues, red to red, drawn left to right. Touching it picks the hue under
 * the finger; lifting the finger reports that colour to the listener. Starts on red.
 */
public class ColorPicker extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Has no shader until the first onSizeChanged, so any drawing before the view is sized uses
     * the plain paint.
     */
    private final Paint paint = new Paint();
    /**
     * Kept across touches; it changes only in onTouchEvent.
     */
    private int color = Color.RED;
    private OnColorChangedListener listener;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getColor() {
        return color;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Seven stops at hues 0, 60, …, 360, and 360 is red again, so the bar ends on the same
        // colour it starts with.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        }
        // Passing null positions spaces the seven stops evenly across the width, so a hue's x
        // position is width × hue / 360. This matches the reverse mapping in onTouchEvent.
        paint.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamps x to [0, width] so a drag past either edge still gives a valid hue.
        float x = Math.max(0, Math.min(event.getX(), getWidth()));
        // Hue = x × 360 / width, wrapped by % 360 so the right edge (x = width, hue 360) maps to
        // 0, which is red. Example: a touch at width/3 gives hue 120, which is Color.GREEN.
        color = Color.HSVToColor(new float[]{x * 360f / getWidth() % 360f, 1f, 1f});
        // DOWN and MOVE events only update the stored colour; the listener hears only the final
        // colour on UP.
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onColorChanged(color);
        }
        // Returning true claims the gesture, so the following MOVE and UP events come here as
        // well.
        return true;
    }
}
