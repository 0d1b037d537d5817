/*
 * Settings screen for the connected LED device, covering total pixel count, RGB order and IC type.
 * Values are loaded from StatusStore. A wheel change stores the index and then has the presenter
 * send the matching command. The pixel count is stored and shown only after the device reports
 * success. The screen is registered with LifecycleManager from onCreate to onDestroy, and release
 * returns to the scan screen; the other lifecycle hooks do nothing.
 */
package com.tellabex.rgbwcontroller.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aigestudio.wheelpicker.WheelPicker;
import com.tellabex.magicled.R;
import com.tellabex.rgbwcontroller.activity.scan.DeviceScanActivity;
import com.tellabex.rgbwcontroller.base.BaseActivity;
import com.tellabex.rgbwcontroller.lifecycle.Lifecycle;
import com.tellabex.rgbwcontroller.lifecycle.LifecycleManager;
import com.tellabex.rgbwcontroller.device.StatusStore;
import com.tellabex.rgbwcontroller.h.KeyValidator;
import com.tellabex.rgbwcontroller.h.Logger;
import com.tellabex.rgbwcontroller.h.MainThread;
import com.tellabex.rgbwcontroller.view.ClearEditText;

import me.grantland.widget.AutofitTextView;

/**
 * 设备设置界面
 */
public class DeviceSettingActivity extends BaseActivity implements SettingView, Lifecycle {

    /**
     * Assigned in onCreate, and also through onResult when SettingPresenterImpl is constructed.
     */
    private SettingPresenter presenter;

    private Context appContext;

    private TextView pixelsText;
    private WheelPicker rgbWheel;
    private WheelPicker icWheel;

    @Override
    public void onResult(SettingPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * 返回扫描界面
     */
    private void navigateToScan() {
        final Intent intent = new Intent(getApplicationContext(), DeviceScanActivity.class);
        // CLEAR_TOP together with SINGLE_TOP finishes the activities above an existing scan screen
        // in the task, and that screen gets onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * 保存IC类型设置
     *
     * @param index Wheel选中的index
     */
    private void saveIcType(int index) {
        // Must be stored before sending, because sendIcType reads the value from StatusStore
        // rather than taking the index.
        StatusStore.getInstance().putInt(appContext, "STATUS_IC", index);
        presenter.sendIcType();
    }

    /**
     * 保存RGB顺序
     *
     * @param index Wheel选中的index
     */
    private void saveRgbOrder(int index) {
        // Stored first for the same reason: sendRgbOrder reads STATUS_RGB back from StatusStore.
        StatusStore.getInstance().putInt(appContext, "STATUS_RGB", index);
        presenter.sendRgbOrder();
    }

    /**
     * 保存未来所有设置的像素点数
     *
     * @param pixels 像素点数
     */
    private void savePixels(int pixels) {
        // Runs only after the device reports success for the pixel command, so stored and shown
        // values follow what was sent. That report comes on the command thread, so the text is
        // posted to the UI thread.
        StatusStore.getInstance().putInt(appContext, "STATUS_TOTAL_PIXELS", pixels);
        runOnUiThread(() -> this.pixelsText.setText(String.valueOf(pixels)));
    }

    /**
     * 显示设置总像素点数目的Dialog
     */
    private void showPixelsDialog() {
        // The input is pre-filled with the current count, the cursor is placed at the end, and it
        // is validated at once so the tip matches the pre-filled value.
        View settingView = View.inflate(this, R.layout.lo_pixels_setting, null);
        ClearEditText pixelsInput = settingView.findViewById(R.id.id_pixels_input);
        AutofitTextView tipsText = settingView.findViewById(R.id.id_tip_tv);
        pixelsInput.setText(this.pixelsText.getText());
        pixelsInput.setSelection(pixelsInput.getText().length());
        validatePixelsInput(pixelsInput.getText(), tipsText);

        pixelsInput.setOnTextChangedListener((text) -> validatePixelsInput(pixelsInput.getText(), tipsText));

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(getString(R.string.str_setting_item_pixels));
        builder.customView(settingView, false);
        builder.positiveText(getString(R.string.str_ok));
        builder.negativeText(getString(R.string.str_cancel));
        // With auto-dismiss off, the positive handler decides whether the dialog closes.
        builder.autoDismiss(false);

        builder.onPositive((dialog, which) -> {
            // Non-empty tip text means validation failed, and the dialog stays open. For example,
            // "3000" shows the maximum tip and stays open, while "100" clears the tip, is sent,
            // and closes the dialog.
            if (KeyValidator.isValid(tipsText.getText().toString())) {
                dialog.show();
            } else {
                presenter.sendPixels(pixelsInput.getText(), DeviceSettingActivity.this::savePixels);
                dialog.dismiss();
            }
        });

        builder.onNegative((dialog, which) -> dialog.dismiss());

        builder.show();

        // The keyboard is requested 200 ms after the dialog is shown, focusing the input first.
        MainThread.postDelayed(() -> showKeyboard(pixelsInput), 200L);
    }

    /**
     * 加载设置数据，初始化UI
     */
    private void loadSettings() {
        StatusStore s = StatusStore.getInstance();
        // Each value defaults to 1 when nothing has been stored yet.
        this.pixelsText.setText(String.valueOf(s.getInt(appContext, "STATUS_TOTAL_PIXELS", 1)));
        this.rgbWheel.setSelectedItemPosition(s.getInt(appContext, "STATUS_RGB", 1));
        this.icWheel.setSelectedItemPosition(s.getInt(appContext, "STATUS_IC", 1));
    }

    /**
     * 初始化UI列表
     */
    private void findViews() {
        findViewById(R.id.id_title_bar_back_btn).setOnClickListener((v) -> finish());

        TextView versionText = findViewById(R.id.id_setting_version);
        versionText.setText(getString(R.string.str_version_text_prefix, "2.0.7"));

        this.pixelsText = findViewById(R.id.id_total_pixels);

        View totalPixels = findViewById(R.id.id_total_pixels_lo);
        totalPixels.setOnClickListener((v) -> showPixelsDialog());

        this.rgbWheel = findViewById(R.id.id_rgb_wheel);
        this.rgbWheel.setOnItemSelectedListener((wheelPicker, data, position) ->
                DeviceSettingActivity.this.saveRgbOrder(position));
        this.icWheel = findViewById(R.id.id_ic_wheel);
        this.icWheel.setOnItemSelectedListener((wheelPicker, data, position) ->
                DeviceSettingActivity.this.saveIcType(position));
    }

    private void showKeyboard(final View input) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        if (null != imm) {
            input.requestFocus();
            imm.showSoftInput(input, 0);
        }
    }

    /**
     * Empty or non-numeric text counts as 0 and gets the minimum tip. Only 1 to 2048 clears the
     * tip, and the positive button uses that empty tip as its test of validity.
     */
    private void validatePixelsInput(Editable text, AutofitTextView tipsText) {
        int pixels = KeyValidator.isValid(text.toString())
                && KeyValidator.isNumeric(text.toString())
                ? Integer.valueOf(text.toString()) : 0;
        if (pixels > 2048) {
            tipsText.setText(R.string.str_tip_total_pixels_max_limit);
        } else if (pixels < 1) {
            tipsText.setText(R.string.str_tip_total_pixels_min_limit);
        } else {
            tipsText.setText("");
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置布局
        setContentView(R.layout.lo_device_setting);

        appContext = getApplicationContext();
        // The constructor also hands the presenter back through onResult.
        this.presenter = new SettingPresenterImpl(appContext, this);

        // 初始化View引用
        findViews();
        // 初始化UI数据
        loadSettings();

        // 注册生命周期
        LifecycleManager.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        Logger.logWithTag("stack", "==> setting onDestroy");
        // Unregistering pairs with the register call in onCreate and happens before
        // super.onDestroy.
        LifecycleManager.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public String getKey() {
        return "DeviceSettingActivity";
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void destroy() {

    }

    /**
     * 释放连接的回调
     */
    @Override
    public void release() {
        Logger.logWithTag("stack", "setting onDisConnected");
        // This screen does not finish itself here; the CLEAR_TOP flag removes it if it sits above
        // the scan screen in the task.
        navigateToScan();
    }

    @Override
    public void refresh() {

    }
}
