/*
 * Bundles a Command, its payload bytes and a callback for the device's reply. The payload array is
 * stored and returned as given, not copied.
 */
package com.tellabex.rgbwcontroller.model;

import com.tellabex.rgbwcontroller.device.Command;

public class CommandPacket {

    /**
     * success reports whether the exchange worked, and response carries the bytes received.
     */
    public interface PacketCallback {
        void onResponse(boolean success, byte[] response);
    }

    private Command command;
    private byte[] payload;
    private PacketCallback callback;

    public CommandPacket(Command command, byte[] payload, PacketCallback callback) {
        this.command = command;
        this.payload = payload;
        this.callback = callback;
    }

    public Command getCommand() {
        return command;
    }

    public byte[] getPayload() {
        return payload;
    }

    public PacketCallback getCallback() {
        return callback;
    }

}
