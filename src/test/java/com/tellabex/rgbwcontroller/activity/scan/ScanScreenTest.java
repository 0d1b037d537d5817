/*
 * Robolectric tests of the scan screen, the first screen the app opens. They cover the statement
 * dialog and the location permission prompt before a scan, what happens without an adapter or with
 * Bluetooth off, the five-second scan and its button, listing devices once each, the SP105E filter
 * kept in the "prefs" preferences, and the intent a tap on a row sends. Dialogs are answered
 * through the MaterialDialog's positive button, and timers are run with idleFor.
 */
package com.tellabex.rgbwcontroller.activity.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tellabex.magicled.R;
import com.tellabex.rgbwcontroller.AppHarness;
import com.tellabex.rgbwcontroller.activity.control.DeviceControlActivity;
import com.tellabex.rgbwcontroller.h.BleManager;
import com.tellabex.rgbwcontroller.h.MainThread;
import com.tellabex.rgbwcontroller.model.DeviceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.LedController;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest extends AppHarness {

    private static void clickOk() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Runs whatever the click posted to the main looper.
        idleFor(0);
    }

    private static List<String> rows(Activity scan) {
        RecyclerView list = scan.findViewById(R.id.id_device_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.id_item_title_txt)).getText() + " "
                    + ((TextView) row.findViewById(R.id.id_item_extra_txt)).getText());
        }
        // Sorted so the assertions do not depend on the order in which devices were found.
        rows.sort(null);
        return rows;
    }

    @Test
    public void appStartOpensScanScreenAndHandsServiceToBleManager() throws Exception {
        Activity scan = start();

        assertNotNull(MainThread.getHandler());
        assertTrue(scan instanceof DeviceScanActivity);
        assertNotNull(scan.findViewById(R.id.id_device_list));
        DeviceModel device = new DeviceModel();
        device.setAddress(SP105E_ADDRESS);
        // A true result shows the service bound at start has reached BleManager.
        assertTrue(BleManager.getInstance().connectDevice(device));
    }

    @Test
    public void statementShowsUntilAcceptedOnce() throws Exception {
        start();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.getCustomView()).getText().toString().startsWith("This app uses Bluetooth"));

        clickOk();

        assertTrue(app.getSharedPreferences("prefs", 0).getBoolean("statement", false));
        // Accepting saves the flag, and the location dialog is shown next. On the second start,
        // with the permission granted, no new dialog appears, so the count stays at 2.
        assertEquals("the location check follows", 2, ShadowDialog.getShownDialogs().size());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noAdapterToastsNotSupported() throws Exception {
        allowEverything();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        Activity scan = start();

        assertEquals("Bluetooth LE is not supported on this device", ShadowToast.getTextOfLatestToast());
        // Without an adapter no scan starts, so the button still reads "Scan".
        assertEquals("Scan", text(scan, R.id.id_scan_btn_txt));
    }

    @Test
    public void bluetoothOffAsksAndroidToEnableIt() throws Exception {
        allowEverything();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity scan = start();

        // The OK on the dialog leads to the system request to enable Bluetooth, with request code
        // 2.
        clickOk();

        ShadowActivity.IntentForResult request = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(2, request.requestCode);
        assertEquals("Scan", text(scan, R.id.id_scan_btn_txt));
    }

    @Test
    public void missingLocationPermissionIsRequested() throws Exception {
        app.getSharedPreferences("prefs", 0).edit().putBoolean("statement", true).commit();
        Activity scan = start();

        // The statement is already accepted but the permission is not, so this OK belongs to the
        // location dialog and triggers the request with code 1.
        clickOk();

        ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertEquals(1, request.requestCode);
        assertEquals("Scan", text(scan, R.id.id_scan_btn_txt));
    }

    @Test
    public void scanRunsFiveSecondsAndTheButtonStartsAndStopsIt() throws Exception {
        allowEverything();
        Activity scan = start();
        View progress = scan.findViewById(R.id.id_scan_progress);
        assertEquals("Scan", text(scan, R.id.id_scan_btn_txt));

        idleFor(200);
        // The scan begins within 200 ms of the start and ends by itself after a further 5000 ms.
        assertEquals("Stop", text(scan, R.id.id_scan_btn_txt));
        assertEquals(View.VISIBLE, progress.getVisibility());
        idleFor(5000);
        assertEquals("Scan", text(scan, R.id.id_scan_btn_txt));
        assertEquals(View.GONE, progress.getVisibility());

        scan.findViewById(R.id.id_scan_btn).performClick();
        assertEquals("Stop", text(scan, R.id.id_scan_btn_txt));
        scan.findViewById(R.id.id_scan_btn).performClick();
        assertEquals("Scan", text(scan, R.id.id_scan_btn_txt));
        // A scan stopped by hand stays stopped; the earlier five-second timer does not flip the
        // button again.
        idleFor(5000);
        assertEquals("Scan", text(scan, R.id.id_scan_btn_txt));
    }

    @Test
    public void eachDeviceIsListedOnceAndAnUnnamedOneAsUnknown() throws Exception {
        allowEverything();
        // A third device without a name is shown as "Unknown". Each device appears once, though it
        // keeps advertising.
        new LedController(null, "20:19:05:00:00:03");
        Activity scan = start();
        idleFor(200);

        assertEquals(List.of("RGBW-STRIP " + OTHER_ADDRESS, "SP105E " + SP105E_ADDRESS, "Unknown 20:19:05:00:00:03"), rows(scan));
    }

    @Test
    public void filterShowsOnlySp105eAndIsKeptForTheNextStart() throws Exception {
        allowEverything();
        Activity scan = start();
        idleFor(200);
        View filterImage = scan.findViewById(R.id.id_filter_img);

        scan.findViewById(R.id.id_filter_btn).performClick();
        idleFor(0);
        assertTrue(filterImage.isSelected());
        assertEquals(List.of("SP105E " + SP105E_ADDRESS), rows(scan));

        // The filter is saved, so a fresh start comes up filtered.
        Activity again = start();
        idleFor(200);
        assertTrue(again.findViewById(R.id.id_filter_img).isSelected());
        assertEquals(List.of("SP105E " + SP105E_ADDRESS), rows(again));

        again.findViewById(R.id.id_filter_btn).performClick();
        idleFor(0);
        assertFalse(app.getSharedPreferences("prefs", 0).getBoolean("filter", true));
        // Switching the filter off saves false and lists both devices again.
        assertEquals(2, rows(again).size());
    }

    @Test
    public void tappingADeviceStopsTheScanAndOpensItsControlScreen() throws Exception {
        allowEverything();
        Activity scan = start();
        idleFor(200);

        tapDevice(scan, OTHER_ADDRESS);

        // The tap stops the scan first, then starts the control screen with the row's name and
        // address as extras.
        assertEquals("Scan", text(scan, R.id.id_scan_btn_txt));
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("RGBW-STRIP", intent.getStringExtra("deviceName"));
        assertEquals(OTHER_ADDRESS, intent.getStringExtra("deviceAddress"));
    }
}
