/*
 * Commands the settings screen sends to the device: the pixel count, with a callback for success,
 * plus the IC type and RGB order read from stored settings.
 */
package com.tellabex.rgbwcontroller.activity.setting;

import android.text.Editable;

import com.tellabex.rgbwcontroller.base.Startable;
import com.tellabex.rgbwcontroller.g.IntCallback;

public interface SettingPresenter extends Startable {
    /**
     * 发送设置总像素点数的命令
     * @param text 设置总像素点数的输入框
     * @param callback 发送成功回调
     */
    void sendPixels(final Editable text, final IntCallback callback);

    /**
     * 发送IC类型的命令
     */
    void sendIcType();

    /**
     * 发送RGB顺序的命令
     */
    void sendRgbOrder();
}
