/*
 * Bound Android service that owns one BLE GATT connection to an LED device, checks the device, and
 * runs queued commands on worker threads. connect opens the link; the callback starts service
 * discovery, and onServicesDiscovered picks the write characteristic, enables notifications and
 * enqueues a device check whose result sets deviceVerified and, on success, enqueues an info
 * request. enqueueCommand fills a one-item slot that a CommandRunner drains under a lock, pausing
 * between commands. Incoming data lands in receivedBytes, is parsed as status once verified, and
 * wakes any thread waiting in writeAndWait.
 */
package com.tellabex.rgbwcontroller.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.tellabex.rgbwcontroller.lifecycle.LifecycleManager;
import com.tellabex.rgbwcontroller.device.Command;
import com.tellabex.rgbwcontroller.device.StatusStore;
import com.tellabex.rgbwcontroller.model.CommandPacket;
import com.tellabex.rgbwcontroller.h.ByteUtils;
import com.tellabex.rgbwcontroller.h.Logger;

import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 作为服务管理BLE连接
 */
public class BluetoothLeService extends Service {

    private static final String LOG_TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Static, so shared by every instance; onBind sets it and onUnbind clears it, and
     * CommandRunner stops draining the slot once it is false.
     */
    private static boolean taskRunFlag = true;
    /**
     * Told to start syncing each time an 8-byte status packet is parsed after verification.
     */
    private SyncListener mSyncListener;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    // 0: 空闲, 1: 连接中, 2: 已连接, 3: 连接失败, 4: 已断开
    private int connectionState = 0;
    /**
     * Gates ordinary writes in writeCharacteristic and status parsing in processReceivedData;
     * cleared by connect and disconnect and set only by the device-check callback.
     */
    private boolean deviceVerified;
    /**
     * The thread blocked in writeAndWait, set only while it waits; processReceivedData interrupts
     * it when any data arrives.
     */
    private Thread waitingThread;
    /**
     * Shared between the GATT callback thread, the per-packet worker and writeAndWait;
     * writeAndWait nulls it before writing so a reply from an earlier exchange is not taken as the
     * answer.
     */
    private byte[] receivedBytes;
    /**
     * One-item slot: a packet enqueued before the runner takes the previous one replaces it.
     */
    private CommandPacket pendingCommand;
    /**
     * Taken with tryLock, so only one CommandRunner drains the slot at a time and any other
     * returns at once.
     */
    private ReentrantLock commandLock = new ReentrantLock();
    /**
     * Null until services are discovered on a device that has the expected characteristic; both
     * write paths do nothing while it is null.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // ble数据回包
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Runs on the GATT callback thread; the value is stored in the shared field and
            // handled on a new thread so this callback returns quickly.
            receivedBytes = characteristic.getValue();
            Logger.logWithTag(LOG_TAG, "onCharacteristicChanged: " + ByteUtils.toHexString(receivedBytes));
            processReceivedData();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped, so a pending writeAndWait keeps waiting until its timeout.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                receivedBytes = characteristic.getValue();
                Logger.logWithTag(LOG_TAG, "onCharacteristicRead: " + ByteUtils.toHexString(receivedBytes));
                processReceivedData();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only logs; writes are paced by the sleeps in writeAndWait and CommandRunner, not by
            // this completion.
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.logWithTag(LOG_TAG, "onCharacteristicWrite: " + ByteUtils.toHexString(characteristic.getValue()));
            }
        }

        //连接状态发生变化
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.logWithTag(LOG_TAG, "onConnectionStateChange: status->" + status + "  newState->" + newState);
            String action;
            // Uses the field rather than the gatt parameter; the discoverServices result only goes
            // into the log text, and the rest of setup waits for onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = 2;
                action = "Connected to GATT server. Attempting to start service discovery:" +
                        bluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.logWithTag(LOG_TAG, "Disconnected from GATT server.");
                // State 2 means a link was up, so this is a drop (state 4, releaseAll); any other
                // state, such as 1 set by connect, means the attempt failed (state 3, stopAll).
                if (connectionState == 2) {
                    Logger.logWithTag(LOG_TAG, "CONNECT_STATE_DISCONNECTED");
                    connectionState = 4;
                    LifecycleManager.getInstance().releaseAll();
                    if (bluetoothGatt != null) {
                        bluetoothGatt.close();
                    }
                } else {
                    Logger.logWithTag(LOG_TAG, "CONNECT_STATE_FAILURE");
                    if (bluetoothGatt != null) {
                        bluetoothGatt.close();
                    }
                    connectionState = 3;
                    LifecycleManager.getInstance().stopAll();
                }
                // Returns early so the generic action log below runs only for connected and other
                // states.
                return;

            } else {
                // Intermediate states such as connecting or disconnecting change nothing here.
                action = "not enter any condition";
            }
            Logger.logWithTag(LOG_TAG, action);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.logWithTag(LOG_TAG, "onServicesDiscovered status -> " + status);
            // A failed discovery is only logged: no characteristic is picked and no device check
            // is queued.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.logWithTag(LOG_TAG, "===> connect success. start getting characteristic....");
                connectionState = 2;

                // 得到特征
                // A device without the service gets no characteristic, so its check fails below.
                BluetoothGattService gattService = getService("0000ffe0-0000-1000-8000-00805f9b34fb");
                // Replaces any characteristic from an earlier connection, so writes always go to
                // the current device.
                writeCharacteristic = null == gattService ? null
                        : gattService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                Logger.logWithTag(LOG_TAG, "===> got characteristic-> "
                        + writeCharacteristic
                        + ". start open notify...");

                // 打开ble通知
                setNotification(writeCharacteristic, true);
                Logger.logWithTag(LOG_TAG, "===> open notify success...");

                // Lifecycle hooks run in a fixed order: destroyAll then startAll here, then
                // resumeAll or pauseAll once the device check answers.
                LifecycleManager.getInstance().destroyAll();
                Logger.logWithTag(LOG_TAG, "start sending check device data~");

                LifecycleManager.getInstance().startAll();

                // ble连接初始化
                CommandPacket p1 = new CommandPacket(Command.CMD_CHECK_DEVICE, null, (result, data) -> {
                    // The packet's callback is where verification becomes true; StatusStore is
                    // told either way so the rest of the app sees the same readiness.
                    deviceVerified = result;
                    StatusStore.getInstance().setReady(deviceVerified);
                    if (deviceVerified) {
                        // Queued with no callback, so its result is not reported; the device's
                        // answer arrives through processReceivedData as status.
                        CommandPacket packet = new CommandPacket(Command.CMD_GET_INFO, null, null);
                        enqueueCommand(packet);
                        LifecycleManager.getInstance().resumeAll();
                    } else {
                        LifecycleManager.getInstance().pauseAll();
                    }
                });
                // Goes through the slot like any other command; CommandRunner routes it to
                // verifyDevice, which can run before deviceVerified is set.
                enqueueCommand(p1);
            } else {
                Logger.logWithTag(LOG_TAG, "onServicesDiscovered received: " + status);
            }
        }
    };

    private final IBinder binder = new LocalBinder();

    /**
     * In-process binding: clients cast the returned IBinder and call getService to reach this
     * instance directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * 写入指令并等待返回值
     */
    private void writeAndWait(byte[] command, CommandPacket.PacketCallback callback) {
        // Used for the device check, which runs before deviceVerified is true, so unlike
        // writeCharacteristic this path does not require verification. A refused write is retried
        // once after 200 ms; an accepted one blocks up to 5 s until processReceivedData interrupts
        // the sleep. Example: reply at 50 ms after an accepted first write returns after about 50
        // ms.
        if (writeCharacteristic != null && command != null) {
            writeCharacteristic.setValue(command);
            // 清空响应数据
            receivedBytes = null;
            // Assumes bluetoothGatt is set whenever writeCharacteristic is, which holds after
            // service discovery on the current connection.
            boolean result = bluetoothGatt.writeCharacteristic(writeCharacteristic);
            Logger.logWithTag(LOG_TAG, "writeResult: " + result);
            // 上面方法不成功再重试一次
            if (!result) {
                // 等待200毫秒
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Logger.logWithTag(LOG_TAG, "write failed retry!");
                result = bluetoothGatt.writeCharacteristic(writeCharacteristic);
            }
            if (result) {
                // 最多等待5秒, 收到数据后被中断
                try {
                    // Published just before sleeping so processReceivedData can find and interrupt
                    // this thread.
                    waitingThread = Thread.currentThread();
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // After a timeout, data arriving later must not interrupt this thread elsewhere.
                waitingThread = null;
            }

            Logger.logWithTag(LOG_TAG, "writeResult: " + result);
            if (callback != null) {
                // The flag is true on this branch whether or not data came; verifyDevice ignores
                // it and judges only the data, which is null when nothing arrived in the wait.
                callback.onResponse(true, receivedBytes);
            }

        } else {
            // 写指令失败
            if (callback != null) {
                // Reached when there is no characteristic or no command; the callback learns of
                // the failure at once with no data.
                callback.onResponse(false, null);
            }
        }
    }

    /**
     * 写指令到ble
     */
    private void sendCommand(CommandPacket packet) {
        // Fire-and-forget: the payload and command code go into one five-byte frame and no reply
        // is awaited.
        if (packet != null) {
            writeCharacteristic(ByteUtils.buildFrame(packet.getPayload(), packet.getCommand().getCode()), packet.getCallback());
        }
    }

    /**
     * 写指令
     */
    private void writeCharacteristic(byte[] command, CommandPacket.PacketCallback callback) {
        // Starts false, so a callback hears false when the device is unverified, no characteristic
        // exists or the command is null, as well as when both write attempts are refused.
        boolean result = false;
        if (deviceVerified && writeCharacteristic != null && command != null) {
            writeCharacteristic.setValue(command);

            result = bluetoothGatt.writeCharacteristic(writeCharacteristic);
            if (!result) {
                // 等待200毫秒再重试
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Logger.logWithTag(LOG_TAG, "write failed retry!");
                result = bluetoothGatt.writeCharacteristic(writeCharacteristic);
            }
            Logger.logWithTag(LOG_TAG, "write result: " + result);
        }

        // 写指令结果通知
        if (callback != null) {
            // Reports only whether the write was accepted, never the device's reply, so data is
            // always null here.
            callback.onResponse(result, null);
        }
    }

    /**
     * 设备校验
     */
    private void verifyDevice(CommandPacket packet) {
        // Challenge-response check: three random bytes go out, and the reply must be exactly 8
        // bytes 0x00 to 0x06 followed by checksum of those bytes. Example: bytes {0x01, 0x02,
        // 0x40} give checksum 0x02, so the expected reply is {0x00, 0x01, 0x02, 0x03, 0x04, 0x05,
        // 0x06, 0x02}.
        if (packet != null) {
            byte[] rnds = ByteUtils.randomBytes();
            byte checksum = ByteUtils.checksum(rnds);
            byte[] command = ByteUtils.buildPacket(rnds[0], rnds[1], rnds[2], Command.CMD_CHECK_DEVICE.getCode());

            Logger.logWithTag(LOG_TAG, Command.CMD_CHECK_DEVICE.getLabel() + " key -> " + ByteUtils.toHexString(new byte[]{checksum}));
            Logger.logWithTag(LOG_TAG, Command.CMD_CHECK_DEVICE.getLabel() + " params -> " + ByteUtils.toHexString(command));

            try {
                // Short pause before the write, following the pacing used elsewhere between
                // commands.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 写一次数据给LED后需要等待响应
            CommandPacket.PacketCallback callback = packet.getCallback();
            writeAndWait(command, (result, data) -> {
                boolean r = false;
                Logger.logWithTag(LOG_TAG, Command.CMD_CHECK_DEVICE.getLabel() + " response -> " + ByteUtils.toHexString(data));
                // Verification is cleared before judging the reply; the packet's own callback,
                // handed r, is what can set it true again.
                this.deviceVerified = r;
                StatusStore.getInstance().setReady(this.deviceVerified);
                // Any other length, including null after a timeout, leaves r false.
                if (data != null && data.length == 8) {
                    if (data[0] == 0x00 &&
                            data[1] == 0x01 &&
                            data[2] == 0x02 &&
                            data[3] == 0x03 &&
                            data[4] == 0x04 &&
                            data[5] == 0x05 &&
                            data[6] == 0x06 &&
                            data[7] == checksum) {
                        r = true;
                    }
                }

                if (callback != null) {
                    callback.onResponse(r, null);
                }
            });
        }
    }

    // 订阅通知
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Needs an adapter, an open GATT and a characteristic; after a failed discovery the
        // characteristic is null and this returns without enabling anything.
        if (bluetoothAdapter == null || bluetoothGatt == null || characteristic == null) {
            Logger.logWithTag(LOG_TAG, "notify BluetoothAdapter not initialized");
            return;
        }
        // Enabling locally only routes notifications to the callback; the device also needs the
        // descriptor write below before it sends them.
        boolean notify = bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (notify) {
            //获得特征参数中的向UUID描述
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            //用于开启客户端通知功能
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            //往描述中写入启用服务通知使能字节开启通知
            bluetoothGatt.writeDescriptor(descriptor);
        }

    }

    public void setSyncListener(SyncListener l) {
        mSyncListener = l;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Re-enables the command runner after an earlier unbind cleared the flag.
        taskRunFlag = true;
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logWithTag(LOG_TAG, "unbind");
        // Disconnect is requested and the handle closed straight away, then runners stop taking
        // new commands.
        disconnect();
        closeGatt();
        taskRunFlag = false;
        return super.onUnbind(intent);
    }

    /**
     * Also resets connectionState to idle, so a later drop is not taken as a lost established
     * link.
     */
    public void closeGatt() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
        connectionState = 0;
    }

    /**
     * Synchronized so two connects cannot interleave their GATT setup. Verification is cleared
     * first, so ordinary writes stay blocked until the new device passes the check. autoConnect is
     * false, so the attempt is direct and fails if the device is not reachable.
     */
    public synchronized boolean connect(final String address) {
        deviceVerified = false;
        StatusStore.getInstance().setReady(false);
        Logger.logWithTag(LOG_TAG, "connect param: address<" + address + ">");
        if (bluetoothAdapter == null || address == null) {
            Logger.logWithTag(LOG_TAG, "bluetooth no initiate!");
            return false;
        } else {
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Logger.logWithTag(LOG_TAG, "cannot find any devices, failed to connect");
                return false;
            }
            bluetoothGatt = device.connectGatt(this, false, gattCallback);
            LifecycleManager.getInstance().refreshAll();
            Logger.logWithTag(LOG_TAG, "尝试创建一个新连接！");
            // Set after connectGatt returns; onConnectionStateChange reads it to tell a failed
            // attempt from a dropped link.
            connectionState = 1;
            return true;
        }
    }

    public void disconnect() {
        // Readiness is cleared even when nothing is connected, so callers always see not-ready
        // after this.
        deviceVerified = false;
        StatusStore.getInstance().setReady(deviceVerified);
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.logWithTag(LOG_TAG, "disconnect BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * Requires an open GATT; it is called only from onServicesDiscovered, where one exists.
     */
    public BluetoothGattService getService(String service) {
        return bluetoothGatt.getService(UUID.fromString(service));
    }

    /**
     * Spawns a new thread per received value and reads the shared receivedBytes field on that
     * thread.
     */
    public void processReceivedData() {
        // 所有接收到的数据都在子线程中处理
        Thread thread = new Thread(() -> {

            // Only 8-byte packets after verification count as status; the device-check reply also
            // has 8 bytes but arrives while deviceVerified is false, so it is not parsed as
            // status.
            if (deviceVerified && receivedBytes != null && receivedBytes.length == 8) {
                StatusStore.getInstance().parseStatus(getApplicationContext(), receivedBytes);
                // 同步状态
                if (this.mSyncListener != null) {
                    Logger.logWithTag(LOG_TAG, "start sync...");
                    this.mSyncListener.onSyncStart();
                }
            }

            // Any data, of any length, ends the wait in writeAndWait; the field is cleared so one
            // thread is interrupted only once.
            if (waitingThread != null) {
                try {
                    waitingThread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                waitingThread = null;
            }
        });
        thread.start();
    }

    /**
     * Must succeed before connect, which returns false while the adapter is null; the manager is
     * fetched once and reused, the adapter re-read on each call.
     */
    public boolean initBluetooth() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.logWithTag(LOG_TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.logWithTag(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Each call starts a runner thread; if one already holds the lock, the new one exits and the
     * running loop takes the slot. Example: A, B, C enqueued quickly while A runs: B is replaced
     * by C, so A then C are sent.
     */
    public void enqueueCommand(CommandPacket packet) {
        if (packet != null) {
            pendingCommand = packet;
            new Thread(new CommandRunner()).start();
        }
    }

    /**
     * ble异步指令执行
     */
    private class CommandRunner implements Runnable {
        @Override
        public void run() {
            // Non-blocking, so extra runner threads end at once instead of queuing behind the
            // active one.
            if (!commandLock.tryLock()) {
                Logger.logWithTag(LOG_TAG, "CommandRunner locked");
                return;
            }

            try {
                Logger.logWithTag(LOG_TAG, "CommandRunner taskRunFlag: " + taskRunFlag);
                Logger.logWithTag(LOG_TAG, "command is null: " + (pendingCommand == null));
                while (taskRunFlag && pendingCommand != null) {
                    CommandPacket cmd = pendingCommand;
                    // Emptied before running, so a packet enqueued while this one executes is
                    // picked up on the next pass.
                    pendingCommand = null;
                    if (cmd != null) {
                        Logger.logWithTag(LOG_TAG, "command: " + cmd.getCommand().getLabel());
                        // The device check goes through the waiting write; on/off and info
                        // requests are sent whenever verified; all other listed commands are sent
                        // only while StatusStore reports the device on.
                        switch (cmd.getCommand()) {
                            case CMD_CHECK_DEVICE:
                                verifyDevice(cmd);
                                break;
                            case CMD_LED_ON_OFF:
                                sendCommand(cmd);
                                break;
                            case CMD_GET_INFO:
                                sendCommand(cmd);
                                break;
                            case CMD_SET_IC_TYPE:
                            case CMD_SET_RGB_ORDER:
                            case CMD_SET_PIXELS:
                            case CMD_SET_MODE_RED:
                            case CMD_SET_MODE_BLUE:
                            case CMD_SET_MODE_GREEN:
                            case CMD_SET_MODE_WARM_WHITE:
                            case CMD_SET_MODE_WHITE:
                            case CMD_BE_AUTO:
                            case CMD_SOLID_COLOR:
                            case CMD_SPEED_DOWN:
                            case CMD_SPEED_UP:
                            case CMD_BRIGHTNESS_DOWN:
                            case CMD_BRIGHTNESS_UP:
                            case CMD_JUMP_TO_MODE:
                            case CMD_LED_MATCH:
                            case CMD_CLEAR:
                            case CMD_MODE_UP:
                            case CMD_MODE_DOWN:
                                // A device reported off drops these commands silently rather than
                                // keeping them for later.
                                if (StatusStore.getInstance().isDeviceOn(getApplicationContext())) {
                                    sendCommand(cmd);
                                }
                                break;
                        }
                    }
                    try {
                        // 指令之间适当等待200毫秒
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Released in finally so an exception in a command never leaves later runners
                // locked out.
                commandLock.unlock();
            }
            // A command enqueued after the loop found the slot empty, while the lock was still
            // held, had its runner exit above; it is taken here.
            if (taskRunFlag && pendingCommand != null) {
                run();
            }
        }
    }
}
