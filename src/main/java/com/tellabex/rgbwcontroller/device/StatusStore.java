/*
 * Process-wide cache of device status fields, written through to the "status" preferences via
 * PrefsHelper. Reads check the in-memory map first and fill it from preferences on a miss. Writes
 * touch both the map and preferences, and only when the value changes. parseStatus turns an
 * eight-byte status reply into these fields, while the ready flag is kept separately and only
 * changes through setReady or reset.
 */
package com.tellabex.rgbwcontroller.device;

import android.content.Context;

import com.tellabex.rgbwcontroller.h.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

public class StatusStore {

    /**
     * Field name to boxed Boolean or Integer, shared by the getters and putters. reset empties it
     * together with the stored preferences.
     */
    private Map<String, Object> cache;
    private boolean ready;

    private StatusStore() {
        cache = new HashMap<>(20);
    }

    private static volatile StatusStore instance;

    public static StatusStore getInstance() {
        if (null == instance) {
            synchronized (StatusStore.class) {
                if (null == instance) {
                    instance = new StatusStore();
                }
            }
        }
        return instance;
    }

    public void reset(Context context) {
        cache.clear();
        PrefsHelper.getInstance().clearPrefs(context, "status");
        ready = false;
    }

    public Boolean getBoolean(Context context, String field, boolean defaultVal) {
        Boolean result = (Boolean) cache.get(field);
        // Once a non-null value is cached, later calls return it without reading preferences, and
        // a different defaultVal on those calls has no effect.
        if (null == result) {
            result = PrefsHelper.getInstance().getBoolean(context, "status", field, defaultVal);
            cache.put(field, result);
        }
        return result;
    }

    public Integer getInt(Context context, String field, int defaultVal) {
        Integer result = (Integer) cache.get(field);
        if (null == result) {
            result = PrefsHelper.getInstance().getInt(context, "status", field, defaultVal);
            cache.put(field, result);
        }
        return result;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isDeviceOn(Context context) {
        return this.getBoolean(context, "STATUS_DEVICE_ON", false);
    }

    /**
     * Input of any length other than 8, or null, is ignored and leaves every field unchanged.
     */
    public void parseStatus(Context context, byte[] values) {
        if (null == values || values.length != 8) {
            return;
        }

        // Only the exact byte 0x01 counts as on; any other value is stored as off.
        this.putBoolean(context, "STATUS_DEVICE_ON", (values[0] & 0xff) == 0x01);
        // Masking with 0xff reads each byte as 0 to 255, so (byte) 0xC8 is stored as 200 rather
        // than -56.
        this.putInt(context, "STATUS_MODE", values[1] & 0xff);
        this.putInt(context, "STATUS_SPEED", values[2] & 0xff);
        this.putInt(context, "STATUS_BRIGHTNESS", values[3] & 0xff);
        this.putInt(context, "STATUS_IC", values[4] & 0xff);
        this.putInt(context, "STATUS_RGB", values[5] & 0xff);
        // Bytes 6 and 7 form a big-endian 16-bit count: 0x01 and 0x2C give 256 + 44 = 300.
        this.putInt(context, "STATUS_TOTAL_PIXELS", (values[6] & 0xff) << 8 | (values[7] & 0xff)); // total = total1 * 256 + total2;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void putBoolean(Context context, String field, Boolean value) {
        Object previous = cache.get(field);
        // A null value is dropped, and a value equal to the cached one skips the preferences
        // write.
        if (null != value && !value.equals(previous)) { // it guarantees that errors did not happen even if value type has been changed
            cache.put(field, value);
            PrefsHelper.getInstance().putBoolean(context, "status", field, value);
        }
    }

    public void putInt(Context context, String field, Integer value) {
        Object previous = cache.get(field);
        if (null != value && !value.equals(previous)) { // it guarantees that errors did not happen even if value type has been changed
            cache.put(field, value);
            PrefsHelper.getInstance().putInt(context, "status", field, value);
        }
    }

}
