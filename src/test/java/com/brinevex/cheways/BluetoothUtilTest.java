/*
 * Drives BluetoothUtil through the same reflective page calls the runtime makes, against
 * Robolectric's shadow adapter and GATT, and checks the callbacks the page records. Each test
 * starts from setUp, which registers callback id cb and then switches the adapter on. The helper
 * link finds TARGET, connects and lets the peripheral accept. Each recorded callback is the id, a
 * space and the JSON array, so assertions compare text such as cb ["3","1"].
 */
package com.brinevex.cheways;

import static com.brinevex.cheways.PluginHostExample.TARGET;
import static com.brinevex.cheways.PluginHostExample.accept;
import static com.brinevex.cheways.PluginHostExample.adapterState;
import static com.brinevex.cheways.PluginHostExample.seen;
import static com.brinevex.cheways.PluginHostExample.tx;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilTest {
    /**
     * One page per test: its activity receives the broadcasts and started intents, and its calls
     * list is what the assertions read.
     */
    private final PluginHostExample.Page page = new PluginHostExample.Page();
    private PluginHostExample.Host host;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        host = new PluginHostExample.Host(page.activity);
        // Runs before the adapter is switched on, so the enable request that the first test reads
        // is started here.
        exec("init", "cb");
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Every result comes back as text, so a boolean answer arrives as "true" or "false".
     */
    private String exec(String action, String... args) throws Exception {
        return host.exec(page, "BluetoothUtil", action, args);
    }

    /** Finds the target, connects, and lets the peripheral accept with or without its service. */
    private BluetoothGatt link(boolean withService) throws Exception {
        // The scan has to see TARGET before connectFromJS can connect to it; seen reports the
        // device to the running scan, and the match ends that scan.
        exec("scanDevice", TARGET);
        BluetoothDevice device = seen(adapter, TARGET, "Target");
        assertEquals("true", exec("connectFromJS"));
        // A repeated link leaves several GATTs on the device, and accept takes the newest.
        return accept(device, withService);
    }

    private String last() {
        // Throws on an empty list, so call it only after a report.
        return page.calls.get(page.calls.size() - 1);
    }

    @Test
    public void initAsksToEnableRegistersOnceAndKeepsTheLatestCallback() throws Exception {
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(page.activity).getNextStartedActivityForResult().intent.getAction());
        exec("init", "cb2");
        adapterState(page.activity, BluetoothAdapter.STATE_TURNING_ON);
        // Exactly one report shows that the repeated init left a single receiver, and that cb2
        // replaced cb.
        assertEquals(List.of("cb2 [\"3\",\"1\"]"), page.calls);
    }

    @Test
    public void adapterTurningOffClosesTheLink() throws Exception {
        BluetoothGatt gatt = link(true);
        adapterState(page.activity, BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals("cb [\"3\",\"0\"]", last());
        assertTrue(shadowOf(gatt).isClosed());
        // Once the adapter turns off the link is closed, so send has nothing to write to and
        // reports false.
        assertEquals("false", exec("send", "0aff"));
    }

    @Test
    public void scanDeviceStopsAtTheExactAddressOnly() throws Exception {
        assertEquals("true", exec("scanDevice", TARGET));
        // A different address is not reported, and the scan keeps running with its one callback.
        seen(adapter, "00:11:22:33:44:55", "Other");
        assertEquals(List.of(), page.calls);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        seen(adapter, TARGET, "Target");
        assertEquals(List.of("cb [\"-1\"]"), page.calls);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // A second search that ends through stopScan instead of a match.
        exec("scanDevice", TARGET);
        assertEquals("true", exec("stopScan"));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void linkUpDiscoversServicesAndEnablesNotifications() throws Exception {
        BluetoothGatt gatt = link(true);
        // Order of reports on link-up: target found, connected, then services ready.
        assertEquals(List.of("cb [\"-1\"]", "cb [\"0\",\"1\"]", "cb [\"1\"]"), page.calls);
        BluetoothGattDescriptor cccd = tx(gatt).getDescriptor(BluetoothUtil.CCCD);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
        // The CCCD write is also the latest write on the link, so nothing is written after
        // notifications are enabled.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        shadowOf(gatt).notifyDisconnection(TARGET);
        // Index 3 follows the three link-up reports.
        assertEquals("cb [\"0\",\"0\"]", page.calls.get(3));
    }

    @Test
    public void sendWritesRxOnlyWithALinkAndItsService() throws Exception {
        assertEquals("false", exec("send", "0aff"));
        BluetoothGatt gatt = link(true);
        assertEquals("true", exec("send", "0aff"));
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, shadowOf(gatt).getLatestWrittenBytes());
        exec("disconnect");
        // This peripheral offers no service, so send fails even though a link is up.
        link(false);
        assertEquals("false", exec("send", "0aff"));
    }

    @Test
    public void notifiedTxDataReachesThePageAsHex() throws Exception {
        BluetoothGatt gatt = link(true);
        tx(gatt).setValue(new byte[] {0x01, (byte) 0xA5, (byte) 0xFF});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx(gatt));
        // Bytes 0x01, 0xA5 and 0xFF arrive as lower-case hex, with the leading zero kept.
        assertEquals("cb [\"2\",\"01a5ff\"]", last());
    }

    @Test
    public void getRssiReportsANumber() throws Exception {
        shadowOf(link(true)).setRssi(-57);
        assertEquals("true", exec("getRssi"));
        // The RSSI is a JSON number, -57, not a quoted string.
        assertEquals("cb [\"4\",-57]", last());
    }

    @Test
    public void connectAgainAndDisconnectCloseTheEarlierLink() throws Exception {
        BluetoothGatt first = link(true);
        BluetoothGatt gatt = link(true);
        // Making a second link closes the first GATT.
        assertTrue(shadowOf(first).isClosed());
        assertEquals("true", exec("disconnect"));
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("false", exec("send", "0aff"));
    }

    @Test
    public void scanListsEachDeviceOnceAndEndsAfterFiveSeconds() throws Exception {
        exec("scan", "list");
        // Because this comes while the first scan is still running, its id is ignored and the
        // reports keep going to list.
        exec("scan", "other");
        seen(adapter, "00:11:22:33:44:55", "Other");
        seen(adapter, "66:77:88:99:AA:BB", null);
        // A repeated address is not listed twice.
        seen(adapter, "00:11:22:33:44:55", "Other");
        assertEquals(List.of("list [\"Other\",\"00:11:22:33:44:55\"]", "list [\"未知设备\",\"66:77:88:99:AA:BB\"]"), page.calls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // 4999 ms leaves the scan running; one more millisecond reaches 5000 and removes the
        // callback.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        exec("scan", "again");
        seen(adapter, "00:11:22:33:44:56", "Third");
        assertEquals("again [\"Third\",\"00:11:22:33:44:56\"]", page.calls.get(2));
    }

    @Test
    public void researchDeviceListsAgainWithNoTimeLimit() throws Exception {
        BluetoothUtil util = (BluetoothUtil) host.features.get("BluetoothUtil");
        exec("scan", "list");
        seen(adapter, "00:11:22:33:44:55", "Other");
        util.researchDevice();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        seen(adapter, "00:11:22:33:44:55", "Other");
        assertEquals(2, page.calls.size());
        // No timeout applies: after 10000 ms the callback is still registered, and the address
        // listed before is reported a second time.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void javaCallerWritesRawBytesOnlyWhileTheAdapterIsOn() throws Exception {
        BluetoothUtil util = new BluetoothUtil(page.activity);
        // Replaces the registered instance, so the exec calls inside link reach this one.
        host.features.put("BluetoothUtil", util);
        util.init(page, new JSONArray().put("cb"));
        BluetoothGatt gatt = link(true);
        util.write(new byte[] {0x7E, 0x01});
        assertArrayEquals(new byte[] {0x7E, 0x01}, shadowOf(gatt).getLatestWrittenBytes());
        shadowOf(adapter).setEnabled(false);
        util.write(new byte[] {0x02});
        // With the adapter off, write leaves the latest written bytes at 7E 01.
        assertArrayEquals(new byte[] {0x7E, 0x01}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void hexCodecKeepsZerosDropsAnOddDigitAndTakesEitherCase() {
        // Digits pair into 1A and BC in either case, and the unpaired trailing 2 is dropped.
        assertArrayEquals(new byte[] {0x1A, (byte) 0xBC}, BluetoothUtil.HexString2Bytes("1abC2"));
        assertEquals("05ff", BluetoothUtil.getHexString(new byte[] {0x05, -1}));
    }
}
