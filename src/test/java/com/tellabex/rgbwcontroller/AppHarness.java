/*
 * A base class for Robolectric tests that resets the app's static singletons before each test and
 * enables the shadow Bluetooth adapter. It then creates two LedController devices and keeps a
 * reference to the first. Helpers bring the app from launch through the scan list to the control
 * screen. waitFor alternates running the main looper with short sleeps, so work posted from the
 * app's or the device's own threads gets done. After each test the BLE link is closed.
 */
package com.tellabex.rgbwcontroller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tellabex.magicled.R;
import com.tellabex.rgbwcontroller.activity.control.DeviceControlActivity;
import com.tellabex.rgbwcontroller.device.StatusStore;
import com.tellabex.rgbwcontroller.h.BleManager;
import com.tellabex.rgbwcontroller.lifecycle.LifecycleManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Launcher;
import standin.LedController;

/**
 * Starts the app as Android does, with Bluetooth on and two LED controller stand-ins advertising,
 * and walks it to the screen a test needs.
 */
public abstract class AppHarness {

    /**
     * The address that openControl taps and that frame() reads from, through led.
     */
    protected static final String SP105E_ADDRESS = "20:19:05:00:00:01";
    /**
     * Listed in the scan results, but no reference to it is kept, so tests can only tap it or
     * count it.
     */
    protected static final String OTHER_ADDRESS = "20:19:05:00:00:02";

    protected Application app;
    protected LedController led;
    /** the control screen that openControl opened */
    protected ActivityController<DeviceControlActivity> controlScreen;

    @Before
    public void setUpHarness() {
        app = RuntimeEnvironment.getApplication();
        // the app keeps these in statics, which outlive one test's application
        LifecycleManager.clear();
        BleManager.getInstance().clearService();
        StatusStore.getInstance().reset(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        led = new LedController("SP105E", SP105E_ADDRESS);
        // Only its constructor is called; the object itself is dropped.
        new LedController("RGBW-STRIP", OTHER_ADDRESS);
    }

    /** Closes the link, so that no reply of this test's device reaches the next test. */
    @After
    public void closeLink() {
        BleManager.getInstance().disconnectAndClose();
    }

    /** The statement accepted and location allowed before, as on a later start. */
    protected void allowEverything() {
        // commit writes synchronously, so the app sees the flag as soon as it starts.
        app.getSharedPreferences("prefs", 0).edit().putBoolean("statement", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The cast is unchecked, so if T does not match the launched activity the failure appears at
     * the caller's assignment as a ClassCastException.
     */
    protected static <T extends Activity> T start() throws Exception {
        @SuppressWarnings("unchecked")
        T activity = (T) Launcher.start();
        return activity;
    }

    /** Lets the main thread's clock run on, doing what falls due. */
    protected static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due. No other
        // thread is waited for.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Waits for the app's and the device's threads, running what they post to the main thread. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives a ten-second limit. The condition is checked after each idle, so one that already
        // holds returns on the first pass without sleeping.
        long deadline = System.currentTimeMillis() + Duration.ofSeconds(10).toMillis();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test with "timed out" instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Gives the background threads time to run before the next idle pass.
            Thread.sleep(20);
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the row of the scan list that shows this address. */
    protected static void tapDevice(Activity scan, String address) {
        RecyclerView list = scan.findViewById(R.id.id_device_list);
        // Looks only at rows that are currently laid out as children. If no row matches, nothing
        // is clicked; if several match, each one is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (address.equals(((TextView) row.findViewById(R.id.id_item_extra_txt)).getText().toString())) {
                row.performClick();
            }
        }
    }

    /** From the scan screen: scans, taps SP105E and waits until its control screen shows the synced device. */
    protected DeviceControlActivity openControl() throws Exception {
        // Accepting the statement and granting the permission first means no dialog blocks the
        // scan.
        allowEverything();
        Activity scan = start();
        // 200 ms is enough for the scan to start and list both devices, as ScanScreenTest also
        // shows.
        idleFor(200);
        tapDevice(scan, SP105E_ADDRESS);
        // Robolectric records the started intent without launching it, so the control screen is
        // built here from that intent.
        Intent intent = shadowOf(scan).getNextStartedActivity();
        // setup takes the activity from creation through to resumed and visible.
        controlScreen = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
        DeviceControlActivity control = controlScreen.get();
        // The title becomes "connected" only after the device is checked and synced, so frames 1
        // and 2 have already gone out when this returns.
        waitFor(() -> "connected".equals(text(control, R.id.id_ctrl_title)));
        return control;
    }

    /** Opens the control screen for this device, as a tap on its row does. */
    protected DeviceControlActivity openControlWith(String name, String address) {
        // Skips the scan and allowEverything. Tests that need a bound service call start()
        // beforehand.
        Intent intent = new Intent(app, DeviceControlActivity.class)
                .putExtra("deviceName", name).putExtra("deviceAddress", address);
        return Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
    }

    /** Waits until the device has read this many frames and returns the last. */
    protected byte[] frame(int count) throws InterruptedException {
        // count is 1-based: frame(3) waits for three frames and returns frames.get(2).
        waitFor(() -> led.frames.size() >= count);
        return led.frames.get(count - 1);
    }
}
