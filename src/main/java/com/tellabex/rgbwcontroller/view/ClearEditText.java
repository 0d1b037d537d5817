/*
 * An AppCompatEditText that passes the whole current text to a single listener after every edit. A
 * TextWatcher is registered once in the constructor and forwards only the onTextChanged callback,
 * while the other two callbacks do nothing. The listener can be set or replaced at any time, and
 * setting it to null silences the forwarding. Only the constructor that takes attributes exists,
 * so the view is made by layout inflation.
 */
package com.tellabex.rgbwcontroller.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * An EditText that reports each change of its text to one listener.
 */
public class ClearEditText extends AppCompatEditText {

    public interface OnTextChangedListener {
        void onTextChanged(CharSequence text);
    }

    /**
     * Read by the watcher on every edit, so a listener set after construction still receives later
     * changes.
     */
    private OnTextChangedListener listener;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Edits made before a listener is set are dropped, not queued.
                if (listener != null) {
                    // Passes the full text s, not just the changed span given by start, before and
                    // count.
                    listener.onTextChanged(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.listener = listener;
    }
}
