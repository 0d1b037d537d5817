// Stand-in for the WheelPicker widget library, which no registry here serves.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Stand-in for the WheelPicker widget library, which no registry here serves: a single-choice list
 * of the string array that its layout gives as android:entries. Tapping an item checks it and
 * reports it to the listener. Only the members that the app calls.
 */
public class WheelPicker extends ListView {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
        String[] items = getResources().getStringArray(
                attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "entries", 0));
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items));
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        // The listener fires on a tap on an item, whereas the library's wheel reports a selection
        // when scrolling settles on an item.
        setOnItemClickListener((parent, view, position, id) ->
                listener.onItemSelected(this, getItemAtPosition(position), position));
    }

    public void setSelectedItemPosition(int position) {
        setItemChecked(position, true);
        setSelection(position);
    }
}
