package com.tellabex.rgbwcontroller.activity.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tellabex.magicled.R;
import com.tellabex.rgbwcontroller.AppHarness;
import com.tellabex.rgbwcontroller.activity.control.DeviceControlActivity;
import com.tellabex.rgbwcontroller.activity.scan.DeviceScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingScreenTest extends AppHarness {

    private DeviceSettingActivity openSettings() throws Exception {
        DeviceControlActivity control = openControl();
        control.findViewById(R.id.id_setting_btn).performClick();
        Intent intent = shadowOf(control).getNextStartedActivity();
        // Robolectric only records an intent passed to startActivity and does not launch it, so
        // the settings activity is built here from that recorded intent.
        return Robolectric.buildActivity(DeviceSettingActivity.class, intent).setup().get();
    }

    @Test
    public void settingsOpenOnlyOnceTheDeviceIsVerified() throws Exception {
        allowEverything();
        start();
        DeviceControlActivity control = openControlWith("SP105E", SP105E_ADDRESS);

        control.findViewById(R.id.id_setting_btn).performClick();
        // Before the device is verified, a tap only shows this toast, and the next assertion shows
        // that no activity was started.
        assertEquals("connecting device", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(control).getNextStartedActivity());

        // The test waits for the setting button to become enabled, which it takes as the sign that
        // verification has finished.
        waitFor(() -> control.findViewById(R.id.id_setting_btn).isEnabled());
        control.findViewById(R.id.id_setting_btn).performClick();
        assertEquals(DeviceSettingActivity.class.getName(),
                shadowOf(control).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsShowVersionPixelsRgbOrderAndIcType() throws Exception {
        led.pixels = 1024;
        led.rgbOrder = 2;
        led.icType = 5;

        DeviceSettingActivity settings = openSettings();

        assertEquals("Version 2.0.7", text(settings, R.id.id_setting_version));
        assertEquals("1024", text(settings, R.id.id_total_pixels));
        assertEquals(2, ((ListView) settings.findViewById(R.id.id_rgb_wheel)).getCheckedItemPosition());
        assertEquals(5, ((ListView) settings.findViewById(R.id.id_ic_wheel)).getCheckedItemPosition());
    }

    @Test
    public void pixelCountIsSentOnlyWithinOneTo2048() throws Exception {
        DeviceSettingActivity settings = openSettings();
        settings.findViewById(R.id.id_total_pixels_lo).performClick();
        MaterialDialog cancelled = (MaterialDialog) ShadowDialog.getLatestDialog();
        cancelled.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(cancelled.isShowing());
        settings.findViewById(R.id.id_total_pixels_lo).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.getCustomView().findViewById(R.id.id_pixels_input);
        TextView tip = dialog.getCustomView().findViewById(R.id.id_tip_tv);
        assertEquals("300", input.getText().toString());
        assertEquals("", tip.getText().toString());

        // Text that is not a number gets the same "too small" tip as 0.
        input.setText("abc");
        assertEquals("Too small: at least 1 pixel", tip.getText().toString());
        input.setText("0");
        assertEquals("Too small: at least 1 pixel", tip.getText().toString());
        input.setText("2049");
        assertEquals("Too large: at most 2048 pixels", tip.getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The pause gives a write time to be recorded. The frame count staying at 2 and the dialog
        // staying open show that pressing POSITIVE with 2049 sent nothing.
        Thread.sleep(500);
        assertTrue(dialog.isShowing());
        assertEquals(2, led.frames.size());

        input.setText("2048");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertArrayEquals(new byte[]{0x08, 0x00, 0x2d}, new byte[]{frame(3)[1], frame(3)[2], frame(3)[4]});
        waitFor(() -> "2048".equals(text(settings, R.id.id_total_pixels)));
        assertEquals(2048, app.getSharedPreferences("status", 0).getInt("STATUS_TOTAL_PIXELS", 0));
        assertEquals(2048, led.pixels);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void choosingRgbOrderAndIcTypeStoresAndSendsThem() throws Exception {
        DeviceSettingActivity settings = openSettings();
        ListView rgb = settings.findViewById(R.id.id_rgb_wheel);
        ListView ic = settings.findViewById(R.id.id_ic_wheel);

        rgb.performItemClick(null, 4, 4);
        // The tapped position goes out as d0: position 4 here, and position 7 for the IC type
        // below, each with its own command code.
        assertArrayEquals(new byte[]{4, 0x3c}, new byte[]{frame(3)[1], frame(3)[4]});
        Thread.sleep(300); // the device's status reply lands before the next tap, as with a person
        ic.performItemClick(null, 7, 7);
        assertArrayEquals(new byte[]{7, 0x1c}, new byte[]{frame(4)[1], frame(4)[4]});

        // The test waits on the later of the two settings. By the time IC type 7 is both on the
        // device and in preferences, RGB order 4 is expected in both as well.
        waitFor(() -> led.icType == 7 && app.getSharedPreferences("status", 0).getInt("STATUS_IC", 0) == 7);
        assertEquals(4, led.rgbOrder);
        assertEquals(4, app.getSharedPreferences("status", 0).getInt("STATUS_RGB", 0));
    }

    @Test
    public void aDisconnectInSettingsReturnsToTheScanScreen() throws Exception {
        DeviceSettingActivity settings = openSettings();

        led.dropLink();

        // The poll uses peek so that it leaves the intent in place; getNextStartedActivity then
        // takes it.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), intent.getComponent().getClassName());
        // The scan screen must be started with FLAG_ACTIVITY_CLEAR_TOP, so that the activities
        // above it on the back stack are cleared.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
