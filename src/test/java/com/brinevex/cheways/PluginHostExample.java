/*
 * Runs the app's plug-ins and lock-screen activity under Robolectric, with a reflective host, a
 * recording page and a scripted BLE peripheral, which the other tests share through these static
 * helpers. Host creates each feature listed in the app's properties asset and calls its methods by
 * name. seen, accept and tx play the peripheral against the shadow adapter and GATT. run walks one
 * session in order, printing each step: register both plug-ins, enable Bluetooth, find and link
 * TARGET, exchange data, list nearby devices, switch Bluetooth off, then show and dismiss two
 * lock-screen alerts.
 */
package com.brinevex.cheways;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brinevex.cheways.ggb.R;

import io.dcloud.PandoraEntry;
import io.dcloud.common.DHInterface.IWebview;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start: plays the hybrid app runtime, the page and the BLE peripheral, and runs every job
 * through the app's own classes. Run with `mvn -B test -Dtest=PluginHostExample`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaper.class)
public class PluginHostExample {
    /**
     * The address scanDevice searches for and link connects to; the tests expect the other
     * addresses to be skipped.
     */
    static final String TARGET = "C4:7C:8D:6A:12:34";

    /** The runtime's part: creates the registered features and hands page calls to them. */
    static class Host {
        /**
         * Keyed by each feature's name attribute; if a name repeats, the class listed last wins.
         */
        final Map<String, Object> features = new HashMap<>();

        Host(Context context) throws Exception {
            try (InputStream in = context.getAssets().open("data/dcloud_properties.xml")) {
                NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("feature");
                for (int i = 0; i < list.getLength(); i++) {
                    Element feature = (Element) list.item(i);
                    // Each listed class needs a public no-argument constructor, and a class that
                    // cannot be loaded fails the whole Host.
                    features.put(feature.getAttribute("name"), Class.forName(feature.getAttribute("value")).getConstructor().newInstance());
                }
            }
        }

        String exec(IWebview page, String feature, String action, String... args) throws Exception {
            Object target = features.get(feature);
            // Only a public method taking exactly (IWebview, JSONArray) matches. Each argument
            // becomes a string element of the array, and String.valueOf turns a Boolean true into
            // "true" and a void result into "null".
            return String.valueOf(target.getClass().getMethod(action, IWebview.class, JSONArray.class)
                    .invoke(target, page, new JSONArray(Arrays.asList(args))));
        }
    }

    /** The page: records every callback it is handed, and prints it when asked to. */
    static class Page implements IWebview {
        /**
         * Built and set up with each Page, so its activity is already resumed when a plug-in first
         * uses it.
         */
        final Activity activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        final List<String> calls = new ArrayList<>();
        boolean print;

        public Activity getActivity() {
            return activity;
        }

        public void onCallback(String callbackId, JSONArray message, int status, boolean keepCallback) {
            calls.add(callbackId + " " + message);
            if (print) System.out.println("  page callback " + callbackId + ": " + message);
        }
    }

    /** The peripheral's service: RX writable, TX notifying with its CCCD. */
    static BluetoothGattService peripheralService() {
        // Uses BluetoothUtil's own UUIDs, so the feature's lookups and tx find these objects.
        BluetoothGattService service = new BluetoothGattService(BluetoothUtil.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothUtil.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BluetoothUtil.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(BluetoothUtil.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        return service;
    }

    static BluetoothDevice seen(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Reaches only the scans registered now; with none, the device is returned but nobody is
        // told. The RSSI is fixed at -60 and the scan record is empty.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
        }
        return device;
    }

    /** The peripheral accepts the latest link to it, offering its service or none. */
    static BluetoothGatt accept(BluetoothDevice device, boolean withService) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT, so after a reconnect the fresh link is the one accepted; with no
        // connect attempt the index is -1 and get throws.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Added before the connection is reported, so the service discovery that follows finds it.
        if (withService) shadowOf(gatt).addDiscoverableService(peripheralService());
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    static BluetoothGattCharacteristic tx(BluetoothGatt gatt) {
        // Throws when accept offered no service, because getService then gives null.
        return gatt.getService(BluetoothUtil.RX_SERVICE_UUID).getCharacteristic(BluetoothUtil.TX_CHAR_UUID);
    }

    static void adapterState(Context context, int state) {
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Receivers run on the main looper, so idling delivers the broadcast before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<LockActivity> alert(String cid, String content, String time, String message) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("com.brinevex.cheways.ggb", LockActivity.class.getName())
                .putExtra("cid", cid).putExtra("content", content).putExtra("time", time).putExtra("message", message);
        // setup takes the activity through create, start and resume with the four extras it reads.
        return Robolectric.buildActivity(LockActivity.class, intent).setup();
    }

    static void step(String what) {
        System.out.println(what);
    }

    @Test
    public void run() throws Exception {
        Page page = new Page();
        page.print = true;
        Host host = new Host(page.activity);
        step("features registered: " + host.features.keySet());
        step("JSPushPlugin.init -> " + host.exec(page, "JSPushPlugin", "init", "push-cb"));
        step("BluetoothUtil.init -> " + host.exec(page, "BluetoothUtil", "init", "ble-cb"));
        // Read before Bluetooth is switched on, because init started this request while the
        // adapter was off.
        step("prompt started: " + shadowOf(page.activity).getNextStartedActivityForResult().intent.getAction());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        step("user switches Bluetooth on");
        shadowOf(adapter).setEnabled(true);
        // Enabling the shadow adapter sends nothing by itself; the state broadcast is what the
        // feature hears.
        adapterState(page.activity, BluetoothAdapter.STATE_TURNING_ON);
        step("send with no link -> " + host.exec(page, "BluetoothUtil", "send", "0aff"));

        step("scanDevice " + TARGET + " -> " + host.exec(page, "BluetoothUtil", "scanDevice", TARGET));
        step("peripheral 00:11:22:33:44:55 seen");
        seen(adapter, "00:11:22:33:44:55", "Other");
        step("peripheral " + TARGET + " seen");
        BluetoothDevice device = seen(adapter, TARGET, "Target");
        step("scanning still: " + !shadowOf(adapter).getLeScanCallbacks().isEmpty());

        step("connectFromJS -> " + host.exec(page, "BluetoothUtil", "connectFromJS"));
        step("peripheral accepts the link");
        BluetoothGatt gatt = accept(device, true);
        BluetoothGattCharacteristic tx = tx(gatt);
        step("TX CCCD written: " + BluetoothUtil.getHexString(tx.getDescriptor(BluetoothUtil.CCCD).getValue()));
        step("send 0aff -> " + host.exec(page, "BluetoothUtil", "send", "0aff"));
        step("peripheral received: " + BluetoothUtil.getHexString(shadowOf(gatt).getLatestWrittenBytes()));
        step("peripheral notifies 01a5ff on TX");
        tx.setValue(new byte[] {0x01, (byte) 0xA5, (byte) 0xFF});
        // Delivered through the GATT callback the feature registered, so Page prints the notify
        // report.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        shadowOf(gatt).setRssi(-57);
        step("getRssi -> " + host.exec(page, "BluetoothUtil", "getRssi"));
        step("disconnect -> " + host.exec(page, "BluetoothUtil", "disconnect"));

        step("scan list-cb -> " + host.exec(page, "BluetoothUtil", "scan", "list-cb"));
        seen(adapter, "00:11:22:33:44:55", "Other");
        seen(adapter, "66:77:88:99:AA:BB", null);
        seen(adapter, "00:11:22:33:44:55", "Other");
        // Exactly 5000 ms, the point at which the scan test shows the listing scan ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        step("after 5000 ms, scanning still: " + !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        step("user switches Bluetooth off");
        adapterState(page.activity, BluetoothAdapter.STATE_TURNING_OFF);

        step("push: alert 1");
        ActivityController<LockActivity> controller = alert("cid-1", "Door opened", "2026-12-16 08:00", "msg-1");
        LockActivity lock = controller.get();
        step("shown: " + texts(lock));
        step("push: alert 2 while open");
        // The second alert is a new intent to the open activity and replaces its texts.
        controller.newIntent(new Intent().putExtra("cid", "cid-2").putExtra("content", "Door closed").putExtra("time", "2026-12-16 08:05")
                .putExtra("message", "msg-2"));
        step("shown: " + texts(lock));
        step("OK clicked");
        // Dismissal reports to push-cb, the id JSPushPlugin registered at the start.
        lock.findViewById(R.id.ok).performClick();
        step("started: " + shadowOf(lock).getNextStartedActivity().getComponent().getClassName() + ", finishing: " + lock.isFinishing());
    }

    static String texts(Activity lock) {
        // Cid, content and time in that order, formatted like [cid-1, Door opened, 08:00]; an
        // absent extra shows as an empty entry.
        return Arrays.asList(((TextView) lock.findViewById(R.id.alertCid)).getText(),
                ((TextView) lock.findViewById(R.id.alertContent)).getText(), ((TextView) lock.findViewById(R.id.alertTime)).getText()).toString();
    }
}
