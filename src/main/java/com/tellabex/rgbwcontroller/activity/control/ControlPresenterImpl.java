/*
 * Turns control-screen actions into CommandPacket objects and sends them through the BleManager
 * singleton. The constructor hands the new presenter to its view through onResult, so creating it
 * is what connects the view to the presenter. The last numbered mode sent is kept in StatusStore
 * under "STATUS_NORMAL_MODE", which lets previousMode and nextMode step from it. setSolidColor
 * reads "STATUS_SOLID_COLOR", so callers must store the color before asking for it to be sent.
 */
package com.tellabex.rgbwcontroller.activity.control;

import android.content.Context;
import android.graphics.Color;

import com.tellabex.rgbwcontroller.device.Command;
import com.tellabex.rgbwcontroller.device.StatusStore;
import com.tellabex.rgbwcontroller.model.CommandPacket;
import com.tellabex.rgbwcontroller.h.BleManager;

public class ControlPresenterImpl implements ControlPresenter {
    private ControlView view;
    private Context context;

    ControlPresenterImpl(Context context, ControlView view){
        this.context = context;
        this.view = view;

        view.onResult(this);
    }

    /**
     * Saves the mode before sending, so a later previous/next call steps from it. The one-byte
     * payload keeps the low 8 bits: mode 200 becomes (byte) -56, bit pattern 0xC8.
     */
    private void sendMode(int idx){
        StatusStore.getInstance().putInt(context, "STATUS_NORMAL_MODE", idx);
        CommandPacket commandPacket = new CommandPacket(Command.CMD_JUMP_TO_MODE, new byte[]{(byte) idx}, null);
        BleManager.getInstance().sendCommand(commandPacket);
    }

    @Override
    public void sendCommand(Command cmd) {
        CommandPacket commandPacket = new CommandPacket(cmd, null, null);
        BleManager.getInstance().sendCommand(commandPacket);
    }

    /**
     * Maps a spinner index to a command. 0 is auto, 1..5 are the single colors and 206 is solid
     * color. Other indices are numbered modes shifted by five, e.g. index 6 sends mode 1 and index
     * 205 sends mode 200.
     */
    @Override
    public void setMode(int idx) {
        if(idx == 0){
            sendCommand(Command.CMD_BE_AUTO);
        } else if (idx == 1){
            sendCommand(Command.CMD_SET_MODE_RED);
        } else if (idx == 2){
            sendCommand(Command.CMD_SET_MODE_GREEN);
        } else if (idx == 3){
            sendCommand(Command.CMD_SET_MODE_BLUE);
        } else if (idx == 4){
            sendCommand(Command.CMD_SET_MODE_WHITE);
        } else if (idx == 5){
            sendCommand(Command.CMD_SET_MODE_WARM_WHITE);
        } else if (idx != 206){
            sendMode(idx - 5);
        } else {
            setSolidColor();
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void togglePower() {
        CommandPacket commandPacket = new CommandPacket(Command.CMD_LED_ON_OFF, null, null);
        BleManager.getInstance().sendCommand(commandPacket);
    }

    @Override
    public int previousMode(boolean cycle) {
        // Defaults to mode 1 if none is stored. With cycle false the stored mode is resent
        // unchanged. With cycle true it steps back and wraps, so 1 becomes 200.
        int idx = StatusStore.getInstance().getInt(context, "STATUS_NORMAL_MODE", 1);
        if(cycle){
            --idx;
            if(idx < 1)
                idx = 200;
        }
        sendMode(idx);
        return idx;
    }

    @Override
    public int nextMode(boolean cycle) {
        // With cycle true the stored mode steps forward and wraps, so 200 becomes 1.
        int idx = StatusStore.getInstance().getInt(context, "STATUS_NORMAL_MODE", 1);
        if(cycle){
            ++idx;
            if(idx > 200)
                idx = 1;
        }
        sendMode(idx);
        return idx;
    }

    @Override
    public void setSolidColor(){
        // Falls back to Color.RED when no color is stored. Each channel (0..255) is cast to a byte
        // and alpha is not sent, so red gives {(byte)255, 0, 0}.
        Integer color = StatusStore.getInstance().getInt(context, "STATUS_SOLID_COLOR", Color.RED);
        CommandPacket commandPacket = new CommandPacket(Command.CMD_SOLID_COLOR, new byte[]{
                (byte) Color.red(color),
                (byte) Color.green(color),
                (byte) Color.blue(color)
        }, null);
        BleManager.getInstance().sendCommand(commandPacket);
    }

    @Override
    public void speedDown() {
        sendCommand(Command.CMD_SPEED_DOWN);
    }

    @Override
    public void speedUp() {
        sendCommand(Command.CMD_SPEED_UP);
    }

    @Override
    public void setAutoMode() {
        // Builds the same packet sendCommand(Command.CMD_BE_AUTO) would.
        CommandPacket commandPacket = new CommandPacket(Command.CMD_BE_AUTO, null, null);
        BleManager.getInstance().sendCommand(commandPacket);
    }

    @Override
    public void brightnessDown() {
        sendCommand(Command.CMD_BRIGHTNESS_DOWN);
    }

    @Override
    public void brightnessUp() {
        sendCommand(Command.CMD_BRIGHTNESS_UP);
    }
}
