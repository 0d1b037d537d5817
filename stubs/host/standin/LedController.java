// Stand-in for the Bluetooth LE RGBW LED controller (no real device here).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;

import com.tellabex.rgbwcontroller.device.Command;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Bluetooth LE RGBW LED controller, which can't be had here. It lives on
 * Robolectric's Bluetooth shadows: it advertises its name and address to LE scans, takes a
 * connectGatt with service ffe0 and characteristic ffe1 (write, notify, descriptor 2902), reads each
 * 5-byte frame written to it (0x38, three data bytes, a command code of device/Command), keeps its
 * state and answers by notification once the write has returned: the check reply to 0xd5, the 8-byte
 * status frame to every other command. Create it with Bluetooth on.
 */
public class LedController {

    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** every frame the app wrote, in order */
    public final List<byte[]> frames = new CopyOnWriteArrayList<>();
    public volatile boolean refuseConnection;
    public volatile boolean answerCheckWrongly;

    // 0 auto, 1..200 modes, 201 solid colour, 202..206 red, green, blue, white, warm white
    public volatile boolean on = true;
    public volatile int mode = 1;
    public volatile int speed = 4;
    public volatile int brightness = 4;
    public volatile int icType = 1;
    public volatile int rgbOrder = 0;
    public volatile int pixels = 300;

    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "led-controller");
        thread.setDaemon(true);
        return thread;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;

    public LedController(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        // two advertising packets; a scan that starts receives both
        for (int rssi = -60; rssi > -80; rssi -= 10) {
            // Each result has a null scan record and gets the RSSI as its timestamp. A scan here
            // therefore sees the device and its name, but no advertising data and a negative
            // timestamp, whereas Android's results carry the parsed advertisement and a nanosecond
            // receive time.
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, rssi));
        }
    }

    /** The link drops, as when the controller loses power. */
    public void dropLink() {
        radio.execute(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    private void onConnectGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        // sits between the link and the app's callback to read what is written
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                app.onCharacteristicWrite(g, ch, status);
                receive(ch.getValue().clone());
            }
        });
        radio.schedule(() -> app.onConnectionStateChange(newGatt,
                refuseConnection ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS,
                refuseConnection ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTED),
                50, TimeUnit.MILLISECONDS);
    }

    private void receive(byte[] frame) {
        frames.add(frame);
        if (frame.length != 5 || frame[0] != 0x38) {
            return;
        }
        byte[] reply = answer(frame[1] & 0xff, frame[2] & 0xff, frame[3] & 0xff, frame[4]);
        if (reply != null) {
            radio.schedule(() -> {
                characteristic.setValue(reply);
                // This notification reaches the app whether or not it has enabled notification or
                // written descriptor 2902. On Android, onCharacteristicChanged fires only once
                // setCharacteristicNotification has enabled the characteristic.
                app.onCharacteristicChanged(gatt, characteristic);
            }, 30, TimeUnit.MILLISECONDS);
        }
    }

    private byte[] answer(int d0, int d1, int d2, byte code) {
        Command command = null;
        for (Command c : Command.values()) {
            if (c.getCode() == code) {
                command = c;
            }
        }
        if (command == null) {
            return null;
        }
        switch (command) {
            case CMD_CHECK_DEVICE:
                int checksum = ((d0 << 1) & 0x53 | d1 | d2 >> 5) + (answerCheckWrongly ? 1 : 0);
                return new byte[]{0, 1, 2, 3, 4, 5, 6, (byte) checksum};
            case CMD_LED_ON_OFF:
                on = !on;
                break;
            case CMD_BE_AUTO:
                mode = 0;
                break;
            case CMD_JUMP_TO_MODE:
                mode = d0;
                break;
            case CMD_SOLID_COLOR:
                mode = 201;
                break;
            case CMD_SET_MODE_RED:
                mode = 202;
                break;
            case CMD_SET_MODE_GREEN:
                mode = 203;
                break;
            case CMD_SET_MODE_BLUE:
                mode = 204;
                break;
            case CMD_SET_MODE_WHITE:
                mode = 205;
                break;
            case CMD_SET_MODE_WARM_WHITE:
                mode = 206;
                break;
            case CMD_SPEED_UP:
                speed = Math.min(speed + 1, 9);
                break;
            case CMD_SPEED_DOWN:
                speed = Math.max(speed - 1, 0);
                break;
            case CMD_BRIGHTNESS_UP:
                brightness = Math.min(brightness + 1, 9);
                break;
            case CMD_BRIGHTNESS_DOWN:
                brightness = Math.max(brightness - 1, 0);
                break;
            case CMD_SET_PIXELS:
                pixels = d0 << 8 | d1;
                break;
            case CMD_SET_RGB_ORDER:
                rgbOrder = d0;
                break;
            case CMD_SET_IC_TYPE:
                icType = d0;
                break;
            default:
                break;
        }
        return new byte[]{(byte) (on ? 1 : 0), (byte) mode, (byte) speed, (byte) brightness,
                (byte) icType, (byte) rgbOrder, (byte) (pixels >> 8), (byte) pixels};
    }
}
