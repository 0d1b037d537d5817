/*
 * Process-wide entry point that forwards connect, disconnect, send and listener calls to a
 * BluetoothLeService given through setService. Every forwarding method does nothing, or returns
 * false, while no service is set, so setService must be called once the service is bound and
 * clearService once it is gone. The single instance is created lazily with double-checked locking
 * on the volatile field.
 */
package com.tellabex.rgbwcontroller.h;

import com.tellabex.rgbwcontroller.model.CommandPacket;
import com.tellabex.rgbwcontroller.model.DeviceModel;
import com.tellabex.rgbwcontroller.service.BluetoothLeService;
import com.tellabex.rgbwcontroller.service.SyncListener;

/**
 * 管理蓝牙连接
 */
public class BleManager {

    private volatile static BleManager instance;
    private BluetoothLeService service;

    private BleManager() {
    }

    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    /**
     * 连接设备
     */
    public boolean connectDevice(DeviceModel devInfo) {
        // Fails without touching the service when there is no service, no device, or KeyValidator
        // rejects the address; otherwise the result only says whether the service started a GATT
        // connection attempt, not whether the link came up.
        if (service == null || devInfo == null || !KeyValidator.isValid(devInfo.getAddress())) {
            return false;
        }
        return service.connect(devInfo.getAddress());
    }

    public void setService(BluetoothLeService service) {
        this.service = service;
    }

    /**
     * 断开连接
     */
    public void disconnectAndClose() {
        if (service != null) {
            // Disconnect is requested first and the GATT handle is closed right after, which also
            // resets the service's connection state to idle.
            service.disconnect();
            service.closeGatt();
        }
    }

    /**
     * 发送指令
     */
    public void sendCommand(CommandPacket packet) {
        if (service != null && packet != null) {
            service.enqueueCommand(packet);
        }
    }

    /**
     * 同步监听
     */
    public void setSyncListener(SyncListener sl) {
        if (service != null) {
            service.setSyncListener(sl);
        }
    }

    public void clearService() {
        service = null;
    }
}
