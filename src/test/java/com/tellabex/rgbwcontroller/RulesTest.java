/*
 * Unit checks on the rules the screens depend on: the ByteUtils frame layout and filler bytes,
 * StatusStore's length gate when parsing, and the LifecycleManager's key handling and fan-out
 * while it is being changed. Lifecycle objects are built as dynamic proxies that record their name
 * on each call. The manager and the store are singletons, so each test clears or resets them
 * itself.
 */
package com.tellabex.rgbwcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tellabex.rgbwcontroller.device.StatusStore;
import com.tellabex.rgbwcontroller.h.ByteUtils;
import com.tellabex.rgbwcontroller.lifecycle.Lifecycle;
import com.tellabex.rgbwcontroller.lifecycle.LifecycleManager;
import com.tellabex.rgbwcontroller.model.DeviceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** Rules under the jobs: frame building, status parsing, lifecycle registration, device keys. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void framesCarryTheGivenDataAndNoFillerLooksLikeAHeader() {
        // randomBytes is random, so it is drawn 2000 times to make an accidental header byte
        // likely to show up.
        for (int i = 0; i < 2000; i++) {
            for (byte b : ByteUtils.randomBytes()) {
                assertNotEquals(0x38, b);
                // Masking with 0xff is needed because b is signed: 0x83 as an int is 131, which a
                // byte can never equal without masking.
                assertNotEquals(0x83, b & 0xff);
            }
        }
        byte[] frame = ByteUtils.buildFrame(new byte[]{1, 2, 3, 4}, (byte) 0x2d);
        // The frame is 0x38, the first three data bytes, then the code byte; the fourth data byte,
        // 4, is dropped. Example: {1,2,3,4} with code 0x2d gives {0x38,1,2,3,0x2d}.
        assertArrayEquals(new byte[]{0x38, 1, 2, 3, 0x2d}, frame);
        // With one data byte it still lands at index 1, so shorter data is accepted.
        assertEquals(9, ByteUtils.buildFrame(new byte[]{9}, (byte) 0x2c)[1]);
    }

    @Test
    public void onlyEightByteStatusFramesAreParsed() {
        Context context = RuntimeEnvironment.getApplication();
        StatusStore store = StatusStore.getInstance();
        store.reset(context);

        // Seven bytes are ignored, so the mode keeps its default of 0.
        store.parseStatus(context, new byte[]{1, 5, 0, 0, 0, 0, 0});
        assertEquals(0, (int) store.getInt(context, "STATUS_MODE", 0));

        // The mode byte is read unsigned (0xc9 is 201), and bytes 6 and 7 give the pixel count
        // high byte first: 0x08, 0x00 is 0x0800, which is 2048.
        store.parseStatus(context, new byte[]{1, (byte) 0xc9, 0, 0, 0, 0, 0x08, 0x00});
        assertEquals(201, (int) store.getInt(context, "STATUS_MODE", 0));
        assertEquals(2048, (int) store.getInt(context, "STATUS_TOTAL_PIXELS", 0));
        // StatusStore is a singleton backed by preferences, so it is reset to keep the parsed
        // values out of later tests.
        store.reset(context);
    }

    @Test
    public void lifecycleKeepsTheFirstOfOneKeyAndIgnoresEmptyKeys() {
        // recorder adds a name on every call except getKey and equals, so any hashCode or toString
        // call by the manager would also add an entry to calls.
        List<String> calls = new ArrayList<>();
        LifecycleManager manager = LifecycleManager.getInstance();
        LifecycleManager.clear();
        manager.register(recorder("screen", "first", calls));
        manager.register(recorder("screen", "second", calls));
        // Only "first" receives pauseAll, because a duplicate key and an empty key are both
        // ignored. unregister then removes by key, not by identity, so resumeAll reaches nobody
        // and calls ends as exactly ["first"].
        manager.register(recorder("", "unkeyed", calls));

        manager.pauseAll();
        manager.unregister(recorder("screen", "other", calls));
        manager.resumeAll();

        assertEquals(List.of("first"), calls);
    }

    @Test
    public void aFanOutReachesEveryoneWhenAScreenRegistersMeanwhile() throws Exception {
        // CopyOnWriteArrayList is used because the fan-out adds entries from another thread.
        List<String> calls = new CopyOnWriteArrayList<>();
        CountDownLatch inFirst = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        LifecycleManager manager = LifecycleManager.getInstance();
        LifecycleManager.clear();
        // This proxy blocks in every lifecycle call until release opens. destroyAll must therefore
        // return before that call ends, or inFirst.await would never be reached.
        manager.register((Lifecycle) Proxy.newProxyInstance(Lifecycle.class.getClassLoader(),
                new Class<?>[]{Lifecycle.class}, (proxy, method, args) -> {
                    if ("getKey".equals(method.getName())) {
                        return "first";
                    }
                    inFirst.countDown();
                    release.await();
                    return null;
                }));
        manager.register(recorder("second", "second", calls));

        manager.destroyAll();
        inFirst.await();
        // Registers third while the fan-out is blocked inside first; it must not be reached, while
        // second still must be.
        manager.register(recorder("third", "third", calls));
        release.countDown();

        // Polls for up to 2 seconds (100 × 20 ms) for the other thread's call.
        for (int i = 0; i < 100 && calls.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of("second"), calls);
        LifecycleManager.clear();
    }

    @Test
    public void aDeviceWithoutNameOrAddressIsAHashKey() {
        DeviceModel unnamed = new DeviceModel();
        unnamed.setAddress("AA:BB:CC:DD:EE:FF");
        // Shows that hashCode and equals accept a DeviceModel with neither name nor address, and
        // one with only an address.
        assertTrue(new HashSet<>(List.of(unnamed, new DeviceModel())).contains(unnamed));
    }

    /** A Lifecycle that records its name on each call but getKey and equals (identity). */
    private static Lifecycle recorder(String key, String name, List<String> calls) {
        return (Lifecycle) Proxy.newProxyInstance(Lifecycle.class.getClassLoader(), new Class<?>[]{Lifecycle.class},
                (proxy, method, args) -> {
                    if ("getKey".equals(method.getName())) {
                        return key;
                    }
                    if ("equals".equals(method.getName())) {
                        return proxy == args[0];
                    }
                    calls.add(name);
                    return null;
                });
    }
}
