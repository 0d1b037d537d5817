/*
 * One-method interface for objects that expose a no-argument start call.
 */
package com.tellabex.rgbwcontroller.base;

public interface Startable {
    void start();
}
