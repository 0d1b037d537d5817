/*
 * Runs timed BLE scans for the scan screen and turns each result into a DeviceModel pushed to the
 * ScanView. Below Lollipop it uses the adapter's legacy callback; otherwise it uses
 * BluetoothLeScanner. A main-looper handler delays the first scan by 200 ms in start and ends each
 * scan after 5000 ms. The filter flag and statement acceptance are stored through PrefsHelper
 * under the name "prefs", and the filter flag is cached after its first read. setBluetoothAdapter
 * must come before start; without an adapter, startScan asks the view to redo its checks.
 */
package com.tellabex.rgbwcontroller.activity.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.tellabex.rgbwcontroller.model.DeviceModel;
import com.tellabex.rgbwcontroller.h.KeyValidator;
import com.tellabex.rgbwcontroller.h.Logger;
import com.tellabex.rgbwcontroller.h.PrefsHelper;

public class ScanPresenterImpl implements ScanPresenter {
    private ScanView view;
    private Context appContext;

    /**
     * Runs both the delayed start and the scan timeout on the main thread. stopScan removes all of
     * its pending work.
     */
    private Handler handler;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True from onScanStarted until stopScan or the 5000 ms timeout.
     */
    private boolean scanning = false;
    /**
     * Null means not yet loaded; isFilterEnabled reads it from preferences on first use.
     */
    private Boolean filterEnabled = null;

    /**
     * Only the device is used; rssi and the scan record are ignored.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) -> {
        Logger.logWithTag("bluetooth", " ===> scan device: " + device);
        reportDevice(device);
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            final BluetoothDevice device = result.getDevice();
            reportDevice(device);
        }
    };

    /**
     * Hands itself to the view through onResult before the constructor finishes.
     */
    ScanPresenterImpl(Context appContext, ScanView view) {
        this.appContext = appContext;
        this.handler = new Handler(Looper.getMainLooper());
        this.view = view;
        this.view.onResult(this);
    }

    /**
     * Does nothing while the adapter is null. On Lollipop and later, getBluetoothLeScanner returns
     * null when Bluetooth is off, and the scan is then skipped.
     */
    private void startLeScan() {
        if (null != this.bluetoothAdapter) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                this.bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                BluetoothLeScanner leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
                if (null != leScanner) {
                    leScanner.startScan(scanCallback);
                }
            }
        }
    }

    /**
     * Stops with the same callback object that started the scan, because the platform matches a
     * scan to its callback.
     */
    private void stopLeScan() {
        if (null != this.bluetoothAdapter) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                this.bluetoothAdapter.stopLeScan(leScanCallback);
            } else {
                BluetoothLeScanner leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
                if (null != leScanner) {
                    leScanner.stopScan(scanCallback);
                }
            }
        }
    }

    /**
     * Every result is passed on, including repeats of the same device; no de-duplication happens
     * here. The name falls back to "Unknown" when KeyValidator.isValid rejects it.
     */
    private void reportDevice(final BluetoothDevice device) {
        if (null != device) {
            DeviceModel deviceModel = new DeviceModel();
            deviceModel.setName(KeyValidator.isValid(device.getName()) ? device.getName() : "Unknown");
            deviceModel.setAddress(device.getAddress());
            this.view.onDeviceFound(deviceModel);
        }
    }

    @Override
    public void setFilterEnabled(final boolean enabled) {
        // Updates the cached value and the stored one together, so isFilterEnabled needs no
        // further read.
        this.filterEnabled = enabled;
        PrefsHelper.getInstance().putBoolean(appContext,
                "prefs", "filter", filterEnabled);
    }

    @Override
    public boolean isScanning() {
        return this.scanning;
    }

    @Override
    public void acceptStatement() {
        PrefsHelper.getInstance().putBoolean(appContext,
                "prefs", "statement", true);
    }


    @Override
    public void stopScan() {
        if (null != this.handler) {
            // Removes every pending runnable, both the 5000 ms timeout and a delayed startScan
            // queued by start.
            handler.removeCallbacksAndMessages(null);
        }
        this.scanning = false;
        this.view.onScanStateChanged();
        stopLeScan();
    }

    @Override
    public void setBluetoothAdapter(BluetoothAdapter adapter) {
        this.bluetoothAdapter = adapter;
    }

    @Override
    public boolean isStatementAccepted() {
        return PrefsHelper.getInstance().getBoolean(appContext,
                "prefs", "statement", false);
    }

    /**
     * Clears the list, schedules the stop, then marks the scan as running and starts the radio.
     * For example, a scan started at t = 0 ends at t = 5000 ms, and the button returns to idle.
     */
    @Override
    public void startScan() {
        if (null != bluetoothAdapter) {
            this.view.onDeviceListCleared();
            // Stops scanning after a pre-defined scan period.
            handler.postDelayed(() -> {
                this.scanning = false;
                this.view.onScanStateChanged();
                stopLeScan();
            }, 5000L);

            if (bluetoothAdapter != null) {
                this.scanning = true;
                this.view.onScanStarted();
                startLeScan();
            }
        } else {
            // With no adapter, the view re-runs its statement and Bluetooth checks, which supply
            // an adapter and call start if Bluetooth can be used.
            this.view.checkStatementThenScan();
        }
    }

    @Override
    public void start() {
        // The 200 ms delay is cancelled if stopScan runs first.
        handler.postDelayed(this::startScan, 200);
    }

    @Override
    public boolean isFilterEnabled() {
        if (null == filterEnabled) {
            filterEnabled = PrefsHelper.getInstance().getBoolean(appContext,
                    "prefs", "filter", false);
        }
        return this.filterEnabled;
    }
}
