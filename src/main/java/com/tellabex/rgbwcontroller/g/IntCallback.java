/*
 * Single-method callback that hands one int status to its implementer.
 */
package com.tellabex.rgbwcontroller.g;

public interface IntCallback {
    void onStatus(int status);
}
