package com.tellabex.rgbwcontroller.activity.scan;

import android.bluetooth.BluetoothAdapter;

import com.tellabex.rgbwcontroller.base.Startable;

/**
 * Scan logic for DeviceScanActivity; ScanPresenterImpl persists the filter and statement flags,
 * while scanning state lives only in memory.
 */
public interface ScanPresenter extends Startable {
    /**
     * 是否过滤设备
     *
     * @param enabled 是否启用
     */
    void setFilterEnabled(boolean enabled);

    /**
     * 是否扫描中
     *
     * @return true:扫描中
     */
    boolean isScanning();

    /**
     * 接收声明
     */
    void acceptStatement();

    /**
     * 停止扫描
     */
    void stopScan();

    /**
     * 设置蓝牙的Adapter
     *
     * @param adapter 蓝牙的Adapter
     */
    void setBluetoothAdapter(BluetoothAdapter adapter);

    /**
     * 是否接受声明
     *
     * @return true:接收声明
     */
    boolean isStatementAccepted();

    /**
     * 开始扫描
     */
    void startScan();

    /**
     * 是否过滤
     *
     * @return true：过滤
     */
    boolean isFilterEnabled();
}
