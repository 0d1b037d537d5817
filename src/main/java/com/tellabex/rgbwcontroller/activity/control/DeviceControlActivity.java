/*
 * Control screen for one connected LED device. onCreate creates the presenter, registers the
 * screen with LifecycleManager and as BleManager's sync listener, binds the views and then
 * connects using the intent extras. Button, block, spinner and color-picker events update the
 * widgets locally and forward the action to the presenter. When onSyncStart arrives, the switch,
 * mode, speed and brightness are restored from StatusStore. Spinner indices run 0 auto, 1..5
 * single colors, 6..205 MODE1..MODE200 and 206 solid color. The mode codes kept in StatusStore use
 * a different numbering, translated by selectMode.
 */
package com.tellabex.rgbwcontroller.activity.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.tellabex.magicled.R;
import com.tellabex.rgbwcontroller.activity.setting.DeviceSettingActivity;
import com.tellabex.rgbwcontroller.base.BaseActivity;
import com.tellabex.rgbwcontroller.lifecycle.Lifecycle;
import com.tellabex.rgbwcontroller.lifecycle.LifecycleManager;
import com.tellabex.rgbwcontroller.device.Command;
import com.tellabex.rgbwcontroller.device.StatusStore;
import com.tellabex.rgbwcontroller.model.DeviceModel;
import com.tellabex.rgbwcontroller.h.BleManager;
import com.tellabex.rgbwcontroller.h.Logger;
import com.tellabex.rgbwcontroller.service.SyncListener;
import com.tellabex.rgbwcontroller.view.ColorPicker;
import com.tellabex.rgbwcontroller.view.ToggleButton;
import com.warkiz.widget.IndicatorSeekBar;

import java.util.ArrayList;
import java.util.List;

public class DeviceControlActivity extends BaseActivity implements Lifecycle, SyncListener, ControlView {
    /**
     * Holds the 207 items built in loadDeviceInfo. Its selected index is what isCustomModeSelected
     * tests.
     */
    private MaterialSpinner effectsSpinner;
    private ToggleButton switchBtn;
    private TextView titleBarTitle;
    private TextView ctrlTitle;
    private IndicatorSeekBar speedSeekBar;
    private IndicatorSeekBar brightnessSeekBar;
    private ColorPicker colorPicker;
    private View connectProgress;
    private View settingBtn;
    private View settingImg;
    private View speedSlowBtn;
    private View speedFastBtn;
    private View warmWhiteBlock;
    private View redBlock;
    private View greenBlock;
    private View blueBlock;
    private View whiteBlock;
    /**
     * The application context set in onCreate, used for StatusStore access and toasts.
     */
    private Context context;
    /**
     * Set only through onResult, which ControlPresenterImpl's constructor calls during onCreate.
     */
    private ControlPresenter presenter;

    /**
     * Disconnects, resets the stored device status and clears LifecycleManager, then detaches the
     * sync listener so a late onSyncStart no longer reaches this screen.
     */
    private void releaseDevice() {
        BleManager.getInstance().disconnectAndClose();
        StatusStore.getInstance().reset(context);
        LifecycleManager.clear();
        BleManager.getInstance().setSyncListener(null);
        finish();
    }

    /** highlights the color block matching an effects list index (1..5) */
    private void selectBlock(int mode){
        // Indices outside 1..5 highlight nothing, and no block is cleared here, so callers clear
        // the selection first.
        switch (mode) {
            case 1:
                redBlock.setSelected(true);
                break;
            case 2:
                greenBlock.setSelected(true);
                break;
            case 3:
                blueBlock.setSelected(true);
                break;
            case 4:
                whiteBlock.setSelected(true);
                break;
            case 5:
                warmWhiteBlock.setSelected(true);
                break;
            default:
                break;
        }
    }

    private void setBrightnessProgress(int progress){
        // Shows a stored value one higher, e.g. stored 0 appears as progress 1.
        brightnessSeekBar.setProgress(progress + 1);
    }

    // stored mode codes: 0 auto, 1..200 numbered modes, 201 solid color, 202..206 single colors
    private void selectMode(int mode){
        clearBlockSelection();

        // Stored codes 202..206 map to spinner indices 1..5 and code 201 maps to 206 (solid
        // color). Codes 1..200 map to index plus five, e.g. 7 becomes 12. A code outside 0..206
        // leaves the spinner as it was, but the blocks stay cleared.
        switch (mode) {
            case 0:
                effectsSpinner.setSelectedIndex(0);
                break;
            case 202:
                redBlock.setSelected(true);
                effectsSpinner.setSelectedIndex(1);
                break;
            case 203:
                greenBlock.setSelected(true);
                effectsSpinner.setSelectedIndex(2);
                break;
            case 204:
                blueBlock.setSelected(true);
                effectsSpinner.setSelectedIndex(3);
                break;
            case 205:
                whiteBlock.setSelected(true);
                effectsSpinner.setSelectedIndex(4);
                break;
            case 206:
                warmWhiteBlock.setSelected(true);
                effectsSpinner.setSelectedIndex(5);
                break;
            case 201:
                effectsSpinner.setSelectedIndex(206);
                break;
            default:
                if(mode >= 1 && mode <= 200){
                    effectsSpinner.setSelectedIndex(mode + 5);
                    // A numbered mode is also saved as the normal mode so previous/next step from
                    // it.
                    StatusStore.getInstance().putInt(context, "STATUS_NORMAL_MODE", mode);
                }
                break;
        }
        // Speed controls are enabled only for auto or a numbered mode.
        setControlsEnabled(isCustomModeSelected(true));
    }

    private void setSwitchState(boolean on){
        if(on){
            switchBtn.setToggleOn();
        } else {
            switchBtn.setToggleOff();
        }
    }

    private void setSpeedProgress(int progress){
        speedSeekBar.setProgress(progress + 1);
    }

    private void clearBlockSelection(){
        redBlock.setSelected(false);
        greenBlock.setSelected(false);
        blueBlock.setSelected(false);
        whiteBlock.setSelected(false);
        warmWhiteBlock.setSelected(false);
    }

    private void setSettingEnabled(boolean enabled){
        settingBtn.setEnabled(enabled);
        // The settings button starts disabled in bindViews and is enabled in onSyncStart.
        settingImg.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Only the speed controls change here; the brightness controls stay enabled in every mode.
     */
    private void setControlsEnabled(boolean enabled){
        speedSeekBar.setEnabled(enabled);
        speedSlowBtn.setEnabled(enabled);
        speedFastBtn.setEnabled(enabled);

        float alpha = enabled ? 1f : 0.5f;
        speedSlowBtn.setAlpha(alpha);
        speedFastBtn.setAlpha(alpha);
    }

    /**
     * Spinner index 0 is AUTO, and auto allows the speed controls.
     */
    private void setAutoMode(){
        presenter.setAutoMode();
        effectsSpinner.setSelectedIndex(0);
        setControlsEnabled(true);
        clearBlockSelection();
    }

    private void brightnessDown(){
        // The bar moves down by 1.5 but up by 1 in brightnessUp. The presenter command is sent
        // whether or not the bar moved.
        float progress = brightnessSeekBar.getProgress();
        if( progress > brightnessSeekBar.getMin() ){
            brightnessSeekBar.setProgress(progress - 1.5f);
        }
        presenter.brightnessDown();
    }

    private void brightnessUp(){
        int progress = brightnessSeekBar.getProgress();
        if( progress < brightnessSeekBar.getMax() ){
            brightnessSeekBar.setProgress(progress + 1);
        }
        presenter.brightnessUp();
    }

    /**
     * Selects the clicked block and sets the spinner to the matching index (red 1, green 2, blue
     * 3, white 4, warm white 5), then sends that color's command. Single colors disable the speed
     * controls.
     */
    private void onBlockClick(View view){
        clearBlockSelection();

        switch (view.getId()) {
            case R.id.id_red_block:
                redBlock.setSelected(true);
                effectsSpinner.setSelectedIndex(1);
                presenter.sendCommand(Command.CMD_SET_MODE_RED);
                break;
            case R.id.id_blue_block:
                blueBlock.setSelected(true);
                effectsSpinner.setSelectedIndex(3);
                presenter.sendCommand(Command.CMD_SET_MODE_BLUE);
                break;
            case R.id.id_green_block:
                greenBlock.setSelected(true);
                effectsSpinner.setSelectedIndex(2);
                presenter.sendCommand(Command.CMD_SET_MODE_GREEN);
                break;
            case R.id.id_white_block:
                whiteBlock.setSelected(true);
                effectsSpinner.setSelectedIndex(4);
                presenter.sendCommand(Command.CMD_SET_MODE_WHITE);
                break;
            case R.id.id_warm_white_block:
                warmWhiteBlock.setSelected(true);
                effectsSpinner.setSelectedIndex(5);
                presenter.sendCommand(Command.CMD_SET_MODE_WARM_WHITE);
                break;
            default:break;
        }

        setControlsEnabled(false);
    }

    private void onModeSelected(int index){
        // The presenter maps the list position to a command. selectBlock then highlights a block
        // only for positions 1..5.
        presenter.setMode(index);
        setControlsEnabled(isCustomModeSelected(true));
        clearBlockSelection();
        selectBlock(index);
    }

    private void nextMode(){
        // Passes true only when a numbered mode (index 6..205) is shown, so the presenter steps
        // from the stored mode. From auto, a single color or solid color it resends the stored
        // mode instead, returning to the last numbered mode. The spinner is then set to mode + 5,
        // e.g. mode 200 shows index 205.
        int mode = presenter.nextMode(isCustomModeSelected(false));
        effectsSpinner.setSelectedIndex(mode + 5);
        setControlsEnabled(true);
        clearBlockSelection();
    }

    private void togglePower(){
        presenter.togglePower();
    }

    private void previousMode(){
        // Same as nextMode but stepping backwards, so mode 1 with cycling wraps to 200 and shows
        // index 205.
        int mode = presenter.previousMode(isCustomModeSelected(false));
        effectsSpinner.setSelectedIndex(mode + 5);
        setControlsEnabled(true);
        clearBlockSelection();
    }

    private void openSettings(){
        // Settings open only once StatusStore reports ready; until then a toast is shown.
        if(StatusStore.getInstance().isReady()){
            startActivity(new Intent(context, DeviceSettingActivity.class));
        } else {
            Toast.makeText(context, "connecting device", Toast.LENGTH_SHORT).show();
        }
    }

    private void applySolidColor(){
        // The color must be stored before setSolidColor, because the presenter reads it back from
        // StatusStore. Index 206 is the SOLID COLOR entry.
        StatusStore.getInstance().putInt(context, "STATUS_SOLID_COLOR", colorPicker.getColor());
        presenter.setSolidColor();
        effectsSpinner.setSelectedIndex(206);
        setControlsEnabled(false);
        clearBlockSelection();
    }

    private void speedDown(){
        // Mirrors brightnessDown: down by 1.5, up by 1, and the command is always sent.
        if(speedSeekBar.getProgress() > speedSeekBar.getMin()){
            speedSeekBar.setProgress(speedSeekBar.getProgress() - 1.5f);
        }
        presenter.speedDown();
    }

    private void speedUp(){
        int progress = speedSeekBar.getProgress();
        if(progress < speedSeekBar.getMax()){
            speedSeekBar.setProgress(progress + 1);
        }
        presenter.speedUp();
    }

    private void loadDeviceInfo(){
        // Connects using the "deviceName" and "deviceAddress" extras. A failed connect shows a
        // toast, finishes and returns before the spinner gets its items or listener.
        Intent intent = getIntent();
        if(intent != null){
            DeviceModel deviceModel = new DeviceModel();
            deviceModel.setName(intent.getStringExtra("deviceName"));
            deviceModel.setAddress(intent.getStringExtra("deviceAddress"));
            boolean connected = BleManager.getInstance().connectDevice(deviceModel);
            if(!connected){
                Toast.makeText(context, R.string.str_failed_to_connect, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            titleBarTitle.setText(deviceModel.getName());
        }

        List<String> effectsList = new ArrayList<>();
        effectsList.add("AUTO");
        effectsList.add("RED");
        effectsList.add("GREEN");
        effectsList.add("BLUE");
        effectsList.add("WHITE");
        effectsList.add("WARM WHITE");
        // Together with the six entries above and SOLID COLOR after the loop, this gives 207
        // items, so "MODE1" is index 6 and "SOLID COLOR" is index 206.
        for(int i = 1; i <= 200; i++)
            effectsList.add("MODE" + i);
        effectsList.add("SOLID COLOR");
        effectsSpinner.setItems(effectsList);
        // The list position goes straight to onModeSelected, and then to the presenter's setMode.
        effectsSpinner.setOnItemSelectedListener(
                (view, position, id, item) -> onModeSelected(position));
    }

    /**
     * Must run before loadDeviceInfo, which writes titleBarTitle and effectsSpinner. The screen
     * shows the connecting text and progress until onSyncStart hides them.
     */
    private void bindViews() {
        titleBarTitle = findViewById(R.id.id_title_bar_title);
        ctrlTitle = findViewById(R.id.id_ctrl_title);
        ctrlTitle.setText(R.string.str_connecting);
        connectProgress = findViewById(R.id.id_connect_progress);
        connectProgress.setVisibility(View.VISIBLE);
        effectsSpinner = findViewById(R.id.id_effects);
        switchBtn = findViewById(R.id.switch_btn);
        switchBtn.setOnClickListener(view -> togglePower());
        speedSeekBar = findViewById(R.id.id_speed_seek_bar);
        brightnessSeekBar = findViewById(R.id.id_brightness_seek_bar);
        colorPicker = findViewById(R.id.id_color_picker);
        colorPicker.setOnColorChangedListener(color -> applySolidColor());

        settingBtn = findViewById(R.id.id_setting_btn);
        settingBtn.setOnClickListener(view -> openSettings());
        settingImg = findViewById(R.id.id_setting_img);
        setSettingEnabled(false);
        speedSlowBtn = findViewById(R.id.id_speed_slow_btn);
        speedSlowBtn.setOnClickListener(view -> speedDown());
        speedFastBtn = findViewById(R.id.id_speed_fast_btn);
        speedFastBtn.setOnClickListener(view -> speedUp());
        findViewById(R.id.id_brightness_dim_btn).setOnClickListener(view -> brightnessDown());
        findViewById(R.id.id_brightness_bright_btn).setOnClickListener(view -> brightnessUp());

        findViewById(R.id.id_title_bar_back_btn).setOnClickListener(view -> finish());
        findViewById(R.id.id_left_btn).setOnClickListener(view -> previousMode());
        findViewById(R.id.id_right_btn).setOnClickListener(view -> nextMode());
        findViewById(R.id.id_auto_btn).setOnClickListener(view -> setAutoMode());

        warmWhiteBlock = findViewById(R.id.id_warm_white_block);
        warmWhiteBlock.setOnClickListener(view -> onBlockClick(view));
        redBlock = findViewById(R.id.id_red_block);
        redBlock.setOnClickListener(view -> onBlockClick(view));
        greenBlock = findViewById(R.id.id_green_block);
        greenBlock.setOnClickListener(view -> onBlockClick(view));
        blueBlock = findViewById(R.id.id_blue_block);
        blueBlock.setOnClickListener(view -> onBlockClick(view));
        whiteBlock = findViewById(R.id.id_white_block);
        whiteBlock.setOnClickListener(view -> onBlockClick(view));
    }

    /** true when a numbered mode is selected, or auto if allAuto is set */
    private boolean isCustomModeSelected(boolean allAuto){
        int index = effectsSpinner.getSelectedIndex();
        // Index 206 (solid color) and 1..5 (single colors) always give false. Index 0 gives true
        // only when allAuto is set.
        return (index > 5 && index < 206) || ( allAuto && index == 0);
    }

    @Override
    public void onResult(ControlPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void release() {
        // runOnUiThread lets the toast show even if this callback arrives on another thread. The
        // same holds in pause and stop.
        runOnUiThread(() -> Toast.makeText(context, "device disconnected", Toast.LENGTH_SHORT).show());
        finish();
    }

    @Override
    public void pause() {
        runOnUiThread(() -> Toast.makeText(context, "invalid device", Toast.LENGTH_SHORT).show());
        finish();
    }

    @Override
    public void destroy() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void onSyncStart() {
        // Skipped once the activity is finishing. The widget updates are posted to the UI thread.
        if(!isFinishing()) {
            Logger.logMessage(DeviceControlActivity.class.getSimpleName() + " sync...");
            runOnUiThread(() -> {
                ctrlTitle.setText(R.string.str_connected);
                connectProgress.setVisibility(View.GONE);
                setSettingEnabled(true);
                setSwitchState(StatusStore.getInstance().getBoolean(context, "STATUS_DEVICE_ON", false));
                selectMode(StatusStore.getInstance().getInt(context, "STATUS_MODE", 0));
                setSpeedProgress(StatusStore.getInstance().getInt(context, "STATUS_SPEED", 0));
                setBrightnessProgress(StatusStore.getInstance().getInt(context, "STATUS_BRIGHTNESS", 0));
                // Seeds the stored solid color with the picker's current color, so choosing SOLID
                // COLOR from the spinner sends that color rather than the red default.
                StatusStore.getInstance().putInt(context, "STATUS_SOLID_COLOR", colorPicker.getColor());
            });
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
        runOnUiThread(() -> Toast.makeText(context, "connect failed", Toast.LENGTH_SHORT).show());
        finish();
    }

    @Override
    public void refresh() {

    }

    @Override
    public String getKey() {
        // The simple class name serves as this lifecycle object's key.
        return DeviceControlActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lo_device_control);

        // The application context, rather than the activity, is given to the presenter and
        // StatusStore.
        context = getApplicationContext();

        // The constructor calls onResult, so presenter is set before any listener bound below
        // can fire.
        new ControlPresenterImpl(context, this);
        LifecycleManager.getInstance().register(this);
        // Registered before the views are bound, so an early onSyncStart would touch unbound
        // widgets.
        BleManager.getInstance().setSyncListener(this);

        bindViews();
        loadDeviceInfo();
    }

    @Override
    protected void onDestroy() {
        Logger.logWithTag("stack", "==> control onDestroy");
        // Runs releaseDevice before the superclass teardown, so the device is disconnected and the
        // stored status reset whenever the screen is destroyed.
        releaseDevice();
        super.onDestroy();

    }
}
