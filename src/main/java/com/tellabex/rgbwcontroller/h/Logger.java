/*
 * Logging facade whose methods discard every message they are given.
 */
package com.tellabex.rgbwcontroller.h;

public class Logger {

    public static void logWithTag(String tag, String msg) {
        // 不输出日志
    }

    public static void logMessage(String message) {
        // 不输出日志
    }
}
