/*
 * Robolectric tests of the device control screen. Each opens the screen through AppHarness and
 * drives its buttons, effects list, seek bars and colour picker, then checks both the frames the
 * LedController read and what the screen shows. Frames 1 and 2 are always the check and the info
 * request, so a test's first own command is frame(3). Failure cases set flags on led before
 * connecting and expect a toast and a finishing activity.
 */
package com.tellabex.rgbwcontroller.activity.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.tellabex.magicled.R;
import com.tellabex.rgbwcontroller.AppHarness;
import com.tellabex.rgbwcontroller.device.StatusStore;
import com.tellabex.rgbwcontroller.view.ColorPicker;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest extends AppHarness {

    private static final byte[] CHECK_REPLY_HEAD = {0, 1, 2, 3, 4, 5, 6};

    private DeviceControlActivity control;

    /**
     * Frames are 0x38, three data bytes, then the code byte, so index 4 holds the code.
     */
    private static byte code(byte[] frame) {
        return frame[4];
    }

    private MaterialSpinner effects() {
        return control.findViewById(R.id.id_effects);
    }

    /** Taps this entry of the effects list; the open list leaves out the entry already selected. */
    private void chooseEffect(int index) {
        MaterialSpinner spinner = effects();
        spinner.performClick();
        // Example: with index 0 selected, choosing 12 clicks list position 11. With 12 selected,
        // choosing 0 clicks position 0.
        spinner.getListView().performItemClick(null, index > spinner.getSelectedIndex() ? index - 1 : index, 0);
    }

    private void waitForMode(int index) throws InterruptedException {
        waitFor(() -> effects().getSelectedIndex() == index);
    }

    @Test
    public void connectingShowsTheDeviceNameAndConnecting() throws Exception {
        allowEverything();
        // start binds the service; without it the connect fails, as the next test shows.
        start();

        control = openControlWith("SP105E", SP105E_ADDRESS);

        assertEquals("SP105E", text(control, R.id.id_title_bar_title));
        assertEquals("connecting", text(control, R.id.id_ctrl_title));
        // Exactly one GATT connection is opened to the device.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SP105E_ADDRESS)).getBluetoothGatts().size());
    }

    @Test
    public void aFailedConnectOrAnEmptyAddressClosesTheScreen() throws Exception {
        // Nothing has been started yet, so no service is bound and the screen closes with "failed
        // to connect".
        control = openControlWith("SP105E", SP105E_ADDRESS);
        assertEquals("no service bound yet", "failed to connect", ShadowToast.getTextOfLatestToast());
        assertTrue(control.isFinishing());

        allowEverything();
        start();
        // An empty address fails the same way, even with the service bound.
        control = openControlWith("SP105E", "");
        assertEquals("failed to connect", ShadowToast.getTextOfLatestToast());
        assertTrue(control.isFinishing());
    }

    @Test
    public void theDeviceIsCheckedThenAskedForItsInfo() throws Exception {
        control = openControl();

        byte[] check = led.frames.get(0);
        assertEquals(0x38, check[0]);
        // The check frame goes out first, and the 0x10 request follows only after it is answered.
        assertEquals((byte) 0xd5, code(check));
        assertEquals(0x10, code(led.frames.get(1)));
        assertTrue(StatusStore.getInstance().isReady());
    }

    @Test
    public void aWrongCheckReplyShowsInvalidDeviceAndCloses() throws Exception {
        led.answerCheckWrongly = true;
        allowEverything();
        start();
        control = openControlWith("SP105E", SP105E_ADDRESS);

        waitFor(() -> control.isFinishing());
        assertEquals("invalid device", ShadowToast.getTextOfLatestToast());
        assertFalse(StatusStore.getInstance().isReady());
        // After a wrong reply the status is never requested, so led has read only one frame.
        assertEquals("only the check went out", 1, led.frames.size());
    }

    @Test
    public void eachStatusFrameIsStoredAndShown() throws Exception {
        // The mapping these values show: list index = mode + 5 (120 becomes 125), and bar progress
        // = value + 1 (speed 2 becomes 3, brightness 7 becomes 8). The pixel count 0x12c is stored
        // as 300.
        led.mode = 120;
        led.speed = 2;
        led.brightness = 7;
        led.pixels = 0x12c;

        control = openControl();

        assertEquals(View.GONE, control.findViewById(R.id.id_connect_progress).getVisibility());
        assertTrue(control.findViewById(R.id.switch_btn).isSelected());
        assertEquals(125, effects().getSelectedIndex());
        assertEquals(3, ((IndicatorSeekBar) control.findViewById(R.id.id_speed_seek_bar)).getProgress());
        assertEquals(8, ((IndicatorSeekBar) control.findViewById(R.id.id_brightness_seek_bar)).getProgress());
        assertTrue(control.findViewById(R.id.id_setting_btn).isEnabled());
        assertEquals(300, app.getSharedPreferences("status", 0).getInt("STATUS_TOTAL_PIXELS", 0));
    }

    @Test
    public void powerTogglesAndWhileOffOtherCommandsAreDropped() throws Exception {
        control = openControl();

        control.findViewById(R.id.switch_btn).performClick();
        // Frame 3, because frames 1 and 2 are the check and the info request.
        assertEquals((byte) 0xaa, code(frame(3)));
        waitFor(() -> !control.findViewById(R.id.switch_btn).isSelected());
        assertFalse(led.on);

        control.findViewById(R.id.id_red_block).performClick();
        // Leaves time for a command to go out, if one would; the count staying at 3 shows the red
        // block was dropped while off.
        Thread.sleep(500);
        assertEquals(3, led.frames.size());

        control.findViewById(R.id.switch_btn).performClick();
        // The same code switches the power back on.
        assertEquals((byte) 0xaa, code(frame(4)));
        waitFor(() -> control.findViewById(R.id.switch_btn).isSelected());
    }

    @Test
    public void choosingAnEffectSendsItsCommand() throws Exception {
        control = openControl();
        assertEquals(207, effects().getItems().size());
        // Mode entries sit at index = mode + 5, so index 205 is mode 200 and the list ends at
        // index 206.
        assertEquals("MODE200", effects().getItems().get(205));

        chooseEffect(12);
        // Index 12 sends code 0x2c with mode 7 in the first data byte (12 - 5).
        assertArrayEquals(new byte[]{0x2c, 7}, new byte[]{code(frame(3)), frame(3)[1]});
        waitForMode(12);

        chooseEffect(0);
        // Index 0 sends 0x06 and index 206 sends 0x1e, rather than 0x2c with a mode.
        assertEquals(0x06, code(frame(4)));
        waitForMode(0);

        chooseEffect(206);
        assertEquals(0x1e, code(frame(5)));
        waitForMode(206);
    }

    @Test
    public void aColourBlockSendsItsModeAndGreysOutSpeed() throws Exception {
        control = openControl();

        control.findViewById(R.id.id_green_block).performClick();

        assertEquals(0x18, code(frame(3)));
        // The device reports mode 203, which the screen shows at list index 2, and speed is greyed
        // out: the bar is disabled and the fast button drawn at alpha 0.5.
        waitFor(() -> led.mode == 203);
        waitForMode(2);
        assertTrue(control.findViewById(R.id.id_green_block).isSelected());
        assertFalse(control.findViewById(R.id.id_speed_seek_bar).isEnabled());
        assertEquals(0.5f, control.findViewById(R.id.id_speed_fast_btn).getAlpha(), 0);
    }

    @Test
    public void previousAndNextWrapAroundAndAutoSendsAuto() throws Exception {
        control = openControl();

        control.findViewById(R.id.id_left_btn).performClick();
        // From index 0, previous wraps to mode 200 (index 205); from 205, next wraps to mode 1
        // (index 6).
        assertArrayEquals(new byte[]{0x2c, (byte) 200}, new byte[]{code(frame(3)), frame(3)[1]});
        waitForMode(205);

        control.findViewById(R.id.id_right_btn).performClick();
        assertArrayEquals(new byte[]{0x2c, 1}, new byte[]{code(frame(4)), frame(4)[1]});
        waitForMode(6);

        control.findViewById(R.id.id_auto_btn).performClick();
        assertEquals(0x06, code(frame(5)));
        // Asserted without waiting, so auto selects index 0 straight away instead of waiting for
        // the device's status.
        assertEquals(0, effects().getSelectedIndex());
    }

    @Test
    public void speedAndBrightnessButtonsMoveTheirBarsAndSend() throws Exception {
        control = openControl();
        IndicatorSeekBar speed = control.findViewById(R.id.id_speed_seek_bar);
        IndicatorSeekBar brightness = control.findViewById(R.id.id_brightness_seek_bar);

        control.findViewById(R.id.id_speed_fast_btn).performClick();
        // Each button moves its bar by one from the synced values of 5 and 4, and the device's
        // values stay one below the bar's progress, as in the status mapping.
        assertEquals(6, speed.getProgress());
        assertEquals(0x03, code(frame(3)));

        control.findViewById(R.id.id_brightness_dim_btn).performClick();
        assertEquals(4, brightness.getProgress());
        assertEquals(0x28, code(frame(4)));
        waitFor(() -> led.brightness == 3);
        assertEquals(5, led.speed);
    }

    @Test
    public void pickingAColourSendsItAsSolidColour() throws Exception {
        control = openControl();
        ColorPicker picker = control.findViewById(R.id.id_color_picker);
        long now = SystemClock.uptimeMillis();

        // Only an UP event is sent; the picker maps width/3 to hue 120, which is pure green, and
        // reports it straight away.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, picker.getWidth() / 3f, 1, 0));

        assertEquals(Color.GREEN, picker.getColor());
        // Bytes 1 to 3 are the colour as R, G, B, and byte 4 is code 0x1e, the same code that list
        // index 206 sends.
        assertArrayEquals(new byte[]{0, (byte) 0xff, 0, 0x1e}, java.util.Arrays.copyOfRange(frame(3), 1, 5));
        assertEquals(206, effects().getSelectedIndex());
        waitFor(() -> led.mode == 201);
    }

    @Test
    public void aDropAfterConnectingShowsDeviceDisconnectedAndCloses() throws Exception {
        control = openControl();

        // Dropping the link after the sync gives "device disconnected", not the "connect failed"
        // of the refused case below.
        led.dropLink();

        waitFor(() -> control.isFinishing());
        assertEquals("device disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedConnectionShowsConnectFailedAndCloses() throws Exception {
        led.refuseConnection = true;
        allowEverything();
        start();

        control = openControlWith("SP105E", SP105E_ADDRESS);

        waitFor(() -> control.isFinishing());
        assertEquals("connect failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenDisconnectsAndClearsTheStatus() throws Exception {
        control = openControl();

        control.findViewById(R.id.id_title_bar_back_btn).performClick();
        // The back button starts the finish, and the explicit lifecycle steps let onDestroy run.
        controlScreen.pause().stop().destroy();

        assertTrue(shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SP105E_ADDRESS))
                .getBluetoothGatts().get(0)).isClosed());
        assertFalse(StatusStore.getInstance().isReady());
        // Leaving the screen also empties the "status" preferences that each status frame writes.
        assertTrue(app.getSharedPreferences("status", 0).getAll().isEmpty());
    }
}
