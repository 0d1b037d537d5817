/*
 * Finds nearby Bluetooth LE devices and opens the control screen for the one the user taps.
 * onCreate binds the Bluetooth LE service, and once it initialises Bluetooth the service is handed
 * to BleManager. onResume attaches the device list and runs the statement check, which leads to
 * startScanIfSupported. That method needs an adapter, an enabled radio and, on Android 6.0 and up,
 * fine-location permission before it gives the adapter to the presenter and starts it. The
 * presenter then drives the scan button and the list through the ScanView callbacks.
 */
package com.tellabex.rgbwcontroller.activity.scan;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tellabex.magicled.R;
import com.tellabex.rgbwcontroller.activity.control.DeviceControlActivity;
import com.tellabex.rgbwcontroller.adapter.DeviceListAdapter;
import com.tellabex.rgbwcontroller.base.BaseActivity;
import com.tellabex.rgbwcontroller.model.DeviceModel;
import com.tellabex.rgbwcontroller.h.BleManager;
import com.tellabex.rgbwcontroller.h.Logger;
import com.tellabex.rgbwcontroller.h.MainThread;
import com.tellabex.rgbwcontroller.service.BluetoothLeService;
import com.tellabex.rgbwcontroller.view.MyLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceScanActivity extends BaseActivity implements ScanView, DeviceListAdapter.OnDeviceClickListener {

    /**
     * Publishes the bound service through the BleManager singleton. If initBluetooth fails, the
     * screen finishes and the service is never registered there.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder service) {
            final BluetoothLeService btLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!btLeService.initBluetooth()) {
                Logger.logMessage("Unable to initialize Bluetooth");
                finish();
                return;
            }
            BleManager.getInstance().setService(btLeService);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Drops the service reference from BleManager when the binding is lost.
            BleManager.getInstance().clearService();
        }
    };
    /**
     * Visible only while the presenter reports a scan in progress (see updateScanButton).
     */
    private View scanProgress;
    private RecyclerView deviceList;
    /**
     * The label's text also serves as the scan state that onScanButtonClick reads.
     */
    private TextView scanButtonText;
    private DeviceListAdapter deviceAdapter;
    /**
     * The icon's selected flag holds the current filter choice shown to the user.
     */
    private ImageView filterImage;

    /**
     * Set in onCreate and again through onResult when a presenter is built; getPresenter builds
     * one lazily if it is still null.
     */
    private ScanPresenter presenter;

    /**
     * Set in onCreate. getPresenter and startScanIfSupported use it, so they must not run before
     * onCreate.
     */
    private Context appContext;

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. The binding lasts until
     * unbindService in onDestroy.
     */
    private void bindBluetoothService() {
        final Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Flips the icon first, then pushes the new state to the presenter, which persists it, and to
     * the adapter. The adapter is null until the first onResume, so it is skipped then.
     */
    private void toggleFilter() {
        this.filterImage.setSelected(!this.filterImage.isSelected());
        getPresenter().setFilterEnabled(this.filterImage.isSelected());
        if (null != this.deviceAdapter) {
            this.deviceAdapter.setFilterEnabled(this.filterImage.isSelected());
        }
    }

    /**
     * updateScanButton shows the scan label only while the presenter is idle. A label equal to the
     * scan string therefore means start, and anything else means stop.
     */
    private void onScanButtonClick() {
        String btnText = scanButtonText.getText().toString();
        if (getString(R.string.item_title_scan).equals(btnText)) {
            getPresenter().startScan();
        } else {
            getPresenter().stopScan();
        }
    }

    /**
     * Restores the icon from the presenter's persisted filter flag, which defaults to false. The
     * adapter and layout manager are created once. The adapter is re-attached and re-filtered on
     * every resume.
     */
    private void initDeviceList() {
        this.filterImage.setSelected(getPresenter().isFilterEnabled());
        if (null == this.deviceAdapter) {
            this.deviceAdapter = new DeviceListAdapter(getApplicationContext());
            this.deviceList.setLayoutManager(new MyLinearLayoutManager(getApplicationContext(), RecyclerView
                    .VERTICAL, false));
            this.deviceAdapter.setOnDeviceClickListener(this);
        }
        this.deviceList.setAdapter(this.deviceAdapter);
        this.deviceAdapter.setFilterEnabled(this.filterImage.isSelected());
    }

    private void findViews() {
        deviceList = findViewById(R.id.id_device_list);
        scanProgress = findViewById(R.id.id_scan_progress);

        View scanBtn = findViewById(R.id.id_scan_btn);
        scanButtonText = findViewById(R.id.id_scan_btn_txt);
        filterImage = findViewById(R.id.id_filter_img);

        View filterBtn = findViewById(R.id.id_filter_btn);
        filterBtn.setOnClickListener((v) -> toggleFilter());

        scanBtn.setOnClickListener((v) -> onScanButtonClick());
    }

    /**
     * Asks for every permission still in the list at once, using request code 1.
     */
    private void requestLocationPermission(final List<String> permissions) {
        ActivityCompat.requestPermissions(DeviceScanActivity.this, permissions.toArray(new
                String[]{}), 1);
    }

    private void showEnableBluetoothDialog() {
        // 提示开启蓝牙
        MaterialDialog.Builder builder = new MaterialDialog.Builder(DeviceScanActivity.this);
        builder.title(R.string.str_notifyTitle);
        builder.content(R.string.str_tip_need_to_open_bluetooth);
        builder.positiveText(getString(R.string.str_ok));
        builder.negativeText(getString(R.string.str_cancel));
        // The positive button launches the system's enable-Bluetooth prompt with request code 2.
        // When that prompt returns, onResume runs the scan check again.
        builder.onPositive((dialog, which) -> this.runOnUiThread(() -> startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2)));
        builder.show();
    }

    /**
     * Reads the state from the presenter instead of keeping its own copy, so label and progress
     * always match isScanning.
     */
    private void updateScanButton() {
        if (getPresenter().isScanning()) {
            scanButtonText.setText(R.string.item_title_stop);
            this.scanProgress.setVisibility(View.VISIBLE);
        } else {
            scanButtonText.setText(R.string.item_title_scan);
            this.scanProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The checks run in order, and the first failure clears isValid so that later checks are
     * skipped. For example, with an adapter that is present and enabled but lacks location
     * permission on Android 6.0 or later, the permission dialog is shown and the button is reset
     * to idle instead of scanning.
     */
    public void startScanIfSupported() {
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isValid = true;

        // 判断蓝牙功能是否可用
        if (null == btAdapter) {
            isValid = false;
            Toast.makeText(appContext, R.string.str_tip_not_support_ble, Toast.LENGTH_SHORT).show();
        }

        // 判断蓝牙功能是否开启
        if (isValid && !btAdapter.isEnabled()) {
            isValid = false;
            // 提示开启蓝牙
            showEnableBluetoothDialog();
        }

        //6.0以上需要定位权限,没有权限获取不到蓝牙列表
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isValid) {
            final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};
            final List<String> unGrantedPermissions = new ArrayList<>();
            // Collects only the permissions not yet granted. An empty list means the scan may
            // proceed.
            for (String permission : PERMISSIONS) {
                if (ActivityCompat.checkSelfPermission(appContext, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    unGrantedPermissions.add(permission);
                }
            }
            if (!unGrantedPermissions.isEmpty()) {
                isValid = false;
                // The dialog is posted through MainThread, and nothing else runs until the user
                // answers it. Cancelling leaves scanning off until the next check.
                MainThread.runOnMainThread(() -> {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(DeviceScanActivity.this);
                    builder.title(R.string.str_notifyTitle);
                    builder.content(R.string.str_gpsNotifyMsg);
                    builder.positiveText(getString(R.string.str_ok));
                    builder.negativeText(getString(R.string.str_cancel));
                    builder.onPositive((dialog, which) -> {
                        // 申请权限
                        requestLocationPermission(unGrantedPermissions);
                    });
                    builder.show();
                });
            }
        }
        // 初始化蓝牙地址以及Presenter
        if (isValid) {
            // The adapter must be set before start, because startScan falls back to the statement
            // check while the adapter is null.
            getPresenter().setBluetoothAdapter(btAdapter);
            getPresenter().start();
        } else {
            // On any failed check this refreshes the button so that it shows the idle label.
            onScanStateChanged();
        }
    }

    /**
     * Creates the presenter on first use. The constructor also stores it through onResult, and
     * appContext must already be set.
     */
    ScanPresenter getPresenter() {
        if (null == this.presenter) {
            this.presenter = new ScanPresenterImpl(appContext, this);
        }
        return this.presenter;
    }

    @Override
    public void onScanStateChanged() {
        updateScanButton();
    }

    @Override
    public void onDeviceListCleared() {
        if (null != this.deviceAdapter) {
            this.deviceAdapter.clearDevices();
        }
    }

    /**
     * Invoked from the ScanPresenterImpl constructor, so the field holds the presenter even before
     * that constructor returns.
     */
    @Override
    public void onResult(ScanPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onDeviceFound(DeviceModel model) {
        // Results that arrive before the adapter exists are dropped.
        if (null != this.deviceAdapter) {
            this.deviceAdapter.addDevice(model);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置布局
        setContentView(R.layout.lo_device_scan);

        this.appContext = getApplicationContext();
        this.presenter = new ScanPresenterImpl(appContext, this);

        // 初始化View的引用
        findViews();
        // 绑定蓝牙连接服务
        bindBluetoothService();
    }

    @Override
    protected void onDestroy() {
        // Unbinding pairs with the bind in onCreate.
        super.onDestroy();
        // 解绑蓝牙连接服务
        unbindService(serviceConnection);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Logger.logWithTag("stack", "==> scan onNewIntent");
    }

    /**
     * Runs on every return to this screen, for example after the control screen or the
     * enable-Bluetooth prompt, so each resume re-checks and may start a fresh scan.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 初始化列表
        initDeviceList();
        // 检查隐私声明，然后启动扫描
        checkStatementThenScan();
    }

    @Override
    public void onScanStarted() {
        updateScanButton();
    }

    /**
     * Until the statement is accepted, a dialog is shown, and only its OK button persists
     * acceptance and continues to scanning. Closing it otherwise does nothing, so the dialog
     * returns on the next resume. The presenter also calls this method when it has no adapter.
     */
    @Override
    public void checkStatementThenScan() {
        if (!getPresenter().isStatementAccepted()) {
            View statementView = View.inflate(this, R.layout.lo_private_statement, null);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.customView(statementView, true);
            builder.positiveText(R.string.str_ok);
            builder.onPositive((dialog, which) -> {
                getPresenter().acceptStatement();
                startScanIfSupported();
            });
            builder.show();
        } else {
            startScanIfSupported();
        }
    }

    @Override
    public void onItemClick(final int position, final DeviceModel item) {
        // A tap on a row with no device behind it (see DeviceListAdapter.getItem) opens nothing.
        if (null == item) {
            return;
        }
        deviceList.scrollToPosition(position);
        // Stopping here cancels the pending timeout and the radio scan before this screen is left.
        if (getPresenter().isScanning()) {
            getPresenter().stopScan();
        }
        final Intent intent = new Intent(appContext, DeviceControlActivity.class);
        intent.putExtra("deviceName", item.getName());
        intent.putExtra("deviceAddress", item.getAddress());
        startActivity(intent);
    }
}
