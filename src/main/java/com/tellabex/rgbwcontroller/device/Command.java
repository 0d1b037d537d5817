/*
 * Fixed table that pairs each device command with a one-byte code and a text label. Each label is
 * the same text as the constant's name(), so getLabel and name() give equal strings. Nothing here
 * enforces distinct codes; the shown constants happen to use distinct ones.
 */
package com.tellabex.rgbwcontroller.device;

public enum Command {

    CMD_LED_ON_OFF((byte) 0xaa, "CMD_LED_ON_OFF"),
    CMD_CHECK_DEVICE((byte) 0xd5, "CMD_CHECK_DEVICE"),
    CMD_GET_INFO((byte) 0x10, "CMD_GET_INFO"),
    CMD_BE_AUTO((byte) 0x06, "CMD_BE_AUTO"),
    CMD_MODE_UP((byte) 0x17, "CMD_MODE_UP"),
    CMD_MODE_DOWN((byte) 0x05, "CMD_MODE_DOWN"),
    CMD_SPEED_UP((byte) 0x03, "CMD_SPEED_UP"),
    CMD_SPEED_DOWN((byte) 0x09, "CMD_SPEED_DOWN"),
    CMD_BRIGHTNESS_UP((byte) 0x2a, "CMD_BRIGHTNESS_UP"),
    CMD_BRIGHTNESS_DOWN((byte) 0x28, "CMD_BRIGHTNESS_DOWN"),
    CMD_LED_MATCH((byte) 0x1D, "CMD_LED_MATCH"),
    CMD_SOLID_COLOR((byte) 0x1E, "CMD_SOLID_COLOR"),
    CMD_CLEAR((byte) 0x0f, "CMD_CLEAR"),
    CMD_JUMP_TO_MODE((byte) 0x2c, "CMD_JUMP_TO_MODE"),
    CMD_SET_MODE_RED((byte) 0x12, "CMD_SET_MODE_RED"),
    CMD_SET_MODE_GREEN((byte) 0x18, "CMD_SET_MODE_GREEN"),
    CMD_SET_MODE_BLUE((byte) 0x36, "CMD_SET_MODE_BLUE"),
    CMD_SET_MODE_WHITE((byte) 0x3B, "CMD_SET_MODE_WHITE"),
    CMD_SET_MODE_WARM_WHITE((byte) 0x56, "CMD_SET_MODE_WARM_WHITE"),
    CMD_SET_PIXELS((byte) 0x2D, "CMD_SET_PIXELS"),
    CMD_SET_RGB_ORDER((byte) 0x3C, "CMD_SET_RGB_ORDER"),
    CMD_SET_IC_TYPE((byte) 0x1C, "CMD_SET_IC_TYPE");

    /**
     * The code is a signed Java byte, so constants written above 0x7f are stored as negatives,
     * e.g. 0xaa as -86 and 0xd5 as -43. Mask with 0xff wherever an unsigned value is needed.
     */
    private byte code;
    private String label;

    Command(byte code, String label) {
        this.code = code;
        this.label = label;
    }

    public byte getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

}
