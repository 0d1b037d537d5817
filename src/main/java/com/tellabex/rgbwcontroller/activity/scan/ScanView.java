/*
 * Callbacks through which the scan presenter drives its screen: scan state, list clearing, each
 * found device, and a request to redo the statement check. The presenter itself arrives through
 * onResult.
 */
package com.tellabex.rgbwcontroller.activity.scan;

import com.tellabex.rgbwcontroller.base.ResultCallback;
import com.tellabex.rgbwcontroller.model.DeviceModel;

public interface ScanView extends ResultCallback<ScanPresenter> {
    /**
     * 扫描状态变更
     */
    void onScanStateChanged();

    /**
     * 清除设备列表的回调
     */
    void onDeviceListCleared();

    /**
     * 设备扫描到的回调
     *
     * @param device 扫描到的设备
     */
    void onDeviceFound(DeviceModel device);

    /**
     * 开始扫描的回调
     */
    void onScanStarted();

    /**
     * 检查声明，然后扫描设备
     */
    void checkStatementThenScan();
}
