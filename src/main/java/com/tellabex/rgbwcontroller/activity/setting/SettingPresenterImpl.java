/*
 * Builds settings command packets and hands them to BleManager for sending. IC type and RGB order
 * are read from StatusStore at send time, so callers must store the new value first; each is a
 * one-byte payload with no result callback. The pixel count becomes a two-byte big-endian payload,
 * and only a success report passes the number back to the caller's callback.
 */
package com.tellabex.rgbwcontroller.activity.setting;

import android.content.Context;
import android.text.Editable;

import com.tellabex.rgbwcontroller.device.Command;
import com.tellabex.rgbwcontroller.device.StatusStore;
import com.tellabex.rgbwcontroller.model.CommandPacket;
import com.tellabex.rgbwcontroller.g.IntCallback;
import com.tellabex.rgbwcontroller.h.BleManager;

public class SettingPresenterImpl implements SettingPresenter {
    private Context appContext;
    private SettingView view;

    SettingPresenterImpl(Context appContext, SettingView view) {
        this.appContext = appContext;
        this.view = view;
        this.view.onResult(this);
    }

    @Override
    public void start() {

    }

    @Override
    public void sendPixels(Editable text, IntCallback callback) {
        // 生成设置总像素点数的命令，并发送到BLE
        final int pixels = Integer.valueOf(text.toString());
        // Splits the count into high and low bytes. For example, 300 becomes 0x01 and 0x2C,
        // because 1 × 256 + 44 = 300.
        final byte pixelsHigh = (byte) (pixels >> 8);
        final byte pixelsLow = (byte) (pixels & 0xff);
        byte[] data = new byte[]{pixelsHigh, pixelsLow};

        // A failed send is ignored, and the callback runs only when succeed is true.
        CommandPacket packet = new CommandPacket(Command.CMD_SET_PIXELS, data, (succeed, message) -> {
            if (succeed) {
                callback.onStatus(pixels);
            }
        });
        BleManager.getInstance().sendCommand(packet);
    }

    @Override
    public void sendIcType() {
        StatusStore s = StatusStore.getInstance();
        // Falls back to 0 when nothing is stored.
        int icType = s.getInt(appContext, "STATUS_IC", 0);

        // The cast keeps only the low 8 bits of the stored index.
        byte[] input = new byte[]{(byte) icType};
        CommandPacket commandPacket = new CommandPacket(Command.CMD_SET_IC_TYPE, input, null);
        BleManager.getInstance().sendCommand(commandPacket);
    }

    @Override
    public void sendRgbOrder() {
        StatusStore s = StatusStore.getInstance();
        int rgbOrder = s.getInt(appContext, "STATUS_RGB", 0);

        byte[] input = new byte[]{(byte) rgbOrder};
        CommandPacket commandPacket = new CommandPacket(Command.CMD_SET_RGB_ORDER, input, null);
        BleManager.getInstance().sendCommand(commandPacket);
    }
}
