/*
 * Callback the BLE service fires after it parses each 8-byte status packet.
 */
package com.tellabex.rgbwcontroller.service;

public interface SyncListener {
    /**
     * 开始同步状态
     */
    void onSyncStart();
}
