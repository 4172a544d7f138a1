/*
 * Bridges JavaScript calls from a webview to Android Bluetooth Low Energy. Methods taking
 * (IWebview, JSONArray) are called from script and answer either with a wrapped return string or
 * later through JSUtil.execCallback. init stores the webview and callback id that matched-scan,
 * GATT and adapter-state events report to, each tagged by a leading code string ("-1" match found,
 * "0" link state, "1" services found, "2" notification hex, "3" adapter on/off, "4" RSSI). The
 * targeted flow scans for one address, connects, discovers services and subscribes to TX, and send
 * writes hex-decoded bytes to RX. The listing flow, scan, reports each new device to its own
 * callback id and stops after five seconds.
 */
package com.brinevex.cheways;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.ReflectUtils;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;

public class BluetoothUtil extends StandardFeature{
    private final static String TAG = "bluetoothUtil";
    /**
     * Created lazily by init or scanDevice(IWebview, JSONArray), and the receiver is registered at
     * that same moment, so it is registered once while mAdapter stays set.
     */
    public BluetoothAdapter mAdapter;
    /**
     * True only while a listing scan started by scanDevice() runs; scan ignores calls while it is
     * set, and the timeout handler checks it before stopping.
     */
    private boolean mScanning;
    private static final int CONNECT_BLE_MESSAGE = 0x0102;
    /**
     * Set by init; the matched-scan, GATT and adapter-state callbacks all report to this pair, so
     * init must run before them.
     */
    private String receiveCallBackID;
    private IWebview receiveWebview;
    /**
     * Static, so the most recently constructed instance sets the context used by all instances.
     */
    private static Context mContext;
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    /**
     * Devices already reported by the listing scan, cleared by init and researchDevice so each
     * device is reported once per round; contains relies on BluetoothDevice equality, which
     * compares addresses.
     */
    public ArrayList<BluetoothDevice> mDivices = new ArrayList<BluetoothDevice>();
    /**
     * Set by the matched-scan callback and used by connect.
     */
    private BluetoothDevice mDevice;
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it asks the peripheral to send notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final static UUID DIS_UUID         = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * RX is the characteristic send and write put data into; TX is the one enableTXNotification
     * subscribes to.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Target for the matched scan, compared by exact string equality, so its letter case must
     * match what getAddress returns.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Replaced by connect and set to null by disconnect and when the adapter starts turning off;
     * getRssi, disconnect and enableTXNotification expect it to be non-null.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter.LeScanCallback mBLEScanCallback = new BluetoothAdapter.LeScanCallback() { //BLE Search CallBack
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.i(TAG, "搜索到设备"+device.getName()+" "+device.getAddress());
            // Scanning stops at the first match so the reply fires once; it carries only "-1",
            // after which the script calls connectFromJS.
            if (device.getAddress().equals(mBluetoothDeviceAddress)) {
                Log.i(TAG, "搜索到匹配的设备"+device.getName()+" "+device.getAddress());
                mAdapter.stopLeScan(mBLEScanCallback);
                mDevice = device;
                //sendCallBack
                JSONArray newArray = new JSONArray();
                newArray.put("-1");
                JSUtil.execCallback(receiveWebview, receiveCallBackID, newArray, JSUtil.OK, true);
            }
        }
    };
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTING) { //连接中
                Log.i(TAG, "连接中...");
            } else if (newState == BluetoothProfile.STATE_CONNECTED) { //已连接
                Log.i(TAG, "已连接到GATT");
                //sendCallBack
                JSONArray newArray = new JSONArray();
                newArray.put("0");
                newArray.put("1");
                JSUtil.execCallback(receiveWebview, receiveCallBackID, newArray, JSUtil.OK, true);
                // Discovery starts only once connected; its result arrives in
                // onServicesDiscovered, which then enables notifications.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { //已断开
                Log.i(TAG, "已断开连接");
                JSONArray newArray = new JSONArray();
                newArray.put("0");
                newArray.put("0");
                // The closed client stays in mBluetoothGatt until connect replaces it or
                // disconnect or the adapter receiver clears it.
                gatt.close();
                JSUtil.execCallback(receiveWebview, receiveCallBackID, newArray, JSUtil.OK, true);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "已发现GATT服务");
                JSONArray newArray = new JSONArray();
                newArray.put("1");
                JSUtil.execCallback(receiveWebview, receiveCallBackID, newArray, JSUtil.OK, true);
                // "1" is reported before subscribing, so the script learns services are ready even
                // if the RX service or TX characteristic then turns out to be missing.
                enableTXNotification();
            } else {
                Log.i(TAG, "未发现GATT服务");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] bytesArray = characteristic.getValue();
            JSONArray newArray = new JSONArray();
            newArray.put("2");
            // Two lowercase hex digits per byte, e.g. bytes {0x01, 0xAB} are sent as "01ab".
            newArray.put(getHexString(bytesArray));
            JSUtil.execCallback(receiveWebview, receiveCallBackID, newArray, JSUtil.OK, true);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            JSONArray newArray = new JSONArray();
            newArray.put("4");
            // The RSSI is put as a number, while the other events send only strings.
            newArray.put(rssi);
            JSUtil.execCallback(receiveWebview, receiveCallBackID, newArray, JSUtil.OK, true);
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive---------");
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: //监听蓝牙开关
                    // The default 0 matches none of the cases below, so an intent without the
                    // extra is ignored.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.i(TAG, "onReceive---------STATE_TURNING_ON");
                            JSONArray newArray = new JSONArray();
                            newArray.put("3");
                            newArray.put("1");
                            JSUtil.execCallback(receiveWebview, receiveCallBackID, newArray, JSUtil.OK, true);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.i(TAG, "onReceive---------STATE_ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.i(TAG, "onReceive---------STATE_TURNING_OFF");
                            // Dropping the client makes send return false until connect runs
                            // again; mDevice stays set, so no new scan is needed.
                            if(mBluetoothGatt != null){
                                mBluetoothGatt.close();
                                mBluetoothGatt = null;
                            }
                            JSONArray newArray2 = new JSONArray();
                            newArray2.put("3");
                            newArray2.put("0");
                            JSUtil.execCallback(receiveWebview, receiveCallBackID, newArray2, JSUtil.OK, true);

                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Log.i(TAG, "onReceive---------STATE_OFF");
                            break;
                    }
                    break;
            }
        }
    };
    // 扫描超时后停止扫描
    private Handler hander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 is the timeout posted by scanDevice(); checking mScanning first makes it a
            // no-op once stopScan() has already run.
            switch (msg.what) {
                case 0:
                    if (mAdapter != null && mScanning) {
                        stopScan();
                    }
                    break;
            }
        }
    };
    /**
     * Both constructors overwrite the static mContext; this one takes the application context from
     * ReflectUtils.
     */
    public BluetoothUtil(){
        mContext = ReflectUtils.getApplicationContext();
    }
    public BluetoothUtil(Context context){
        mContext = context;
    }
    public void init(IWebview pWebview, JSONArray array) {
        // Asks the user to enable Bluetooth on each call; the rest of init continues at once
        // without waiting for the answer.
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        pWebview.getActivity().startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
        if (mAdapter == null) {
            BluetoothManager mManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mAdapter = mManager.getAdapter();
            // Registered only when the adapter is first created, so repeated init calls do not
            // register the receiver again.
            mContext.registerReceiver(mReceiver, makeFilter());
        }
        mDivices.clear();
        // Element 0 is the callback id that matched-scan, GATT and adapter-state events will be
        // sent to.
        receiveCallBackID = array.optString(0);
        receiveWebview = pWebview;
    }
    public String scanDevice(IWebview pWebview, JSONArray array) {
        Log.i(TAG, "开始搜索设备, 寻找"+ array.optString(0));
        mBluetoothDeviceAddress = array.optString(0);
        if (mAdapter == null) {
            BluetoothManager mManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mAdapter = mManager.getAdapter();
            mContext.registerReceiver(mReceiver, makeFilter());
        }
        Log.i(TAG, "校验完毕1");
        // Stopping first lets a repeated call restart the scan with the new target address.
        mAdapter.stopLeScan(mBLEScanCallback);
        // The returned "true" or "false" says only whether scanning started; a match arrives later
        // as "-1".
        Boolean result = mAdapter.startLeScan(mBLEScanCallback);
        return JSUtil.wrapJsVar(String.valueOf(result), false);

    }
    public String stopScan(IWebview pWebview, JSONArray array) {//停止当前搜索
        // Stops only the matched-address scan; the listing scan uses mLeScanCallback and is
        // stopped by stopScan().
        mAdapter.stopLeScan(mBLEScanCallback);
        return JSUtil.wrapJsVar(String.valueOf(true), false);
    }
    public String connectFromJS(IWebview pWebview, JSONArray array) {
        Log.i(TAG, "开始连接");
        boolean result = connect();
        return JSUtil.wrapJsVar(String.valueOf(result), false);
    }
    public String getRssi(IWebview pWebview, JSONArray array) {
        // Returns whether the read was started; the value arrives later in onReadRemoteRssi under
        // code "4".
        Boolean result = mBluetoothGatt.readRemoteRssi();
        return JSUtil.wrapJsVar(String.valueOf(result), false);
    }
    /**
     * Requires mDevice from a matched scan. The true return means only that an attempt was made;
     * the outcome comes through onConnectionStateChange. Each call closes the earlier
     * mBluetoothGatt, releasing its link and callbacks, and replaces it.
     */
    public boolean connect() {
            Log.i(TAG, "未连接过创建并连接gatt");
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            // autoConnect false asks for a direct connection; every state change goes to
            // mGattCallback.
            mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
           return true;
    }
    public String disconnect(IWebview pWebview, JSONArray array) {
        Log.i(TAG, "开始断开gatt");
        // Disconnect, close and null in this order; send then returns false until connect runs
        // again.
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        return JSUtil.wrapJsVar(String.valueOf(true), false);
    }
    public void enableTXNotification() {

        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            Log.i(TAG, "Rx服务未找到！");
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null) {
            Log.i(TAG, "Tx特征未找到！");
            return;
        }
        // Notifications need both this remote descriptor write and the local
        // setCharacteristicNotification below; the descriptor write completes asynchronously.
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);

        mBluetoothGatt.setCharacteristicNotification(TxChar,true);
    }
    public String send(IWebview pWebview, JSONArray array) {
        String instruction= array.optString(0);
        // Decoded before the connection check; "A1B2" becomes {0xA1, 0xB2}.
        byte[] value = HexString2Bytes(instruction);
        if(mBluetoothGatt != null) {
            BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
            if (RxService == null) {
                Log.i(TAG, "Rx service 未找到!");
                mBluetoothGatt.getServices();
                return JSUtil.wrapJsVar(String.valueOf(false), false);
            }
            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
            if (RxChar == null) {
                Log.i(TAG, "Rx charateristic 未找到!");
                return JSUtil.wrapJsVar(String.valueOf(false), false);
            }
            RxChar.setValue(value);
            // Reports whether the write was queued, not whether the peripheral received it.
            boolean status = mBluetoothGatt.writeCharacteristic(RxChar);
            return JSUtil.wrapJsVar(String.valueOf(status), false);
        }else{
            Log.i(TAG, "请重新连接");
            return JSUtil.wrapJsVar(String.valueOf(false), false);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Replies [name, address] to the listing callback, using a fixed placeholder label
            // when the name is null.
            if (!mDivices.contains(device)) {
                mDivices.add(device);
                JSONArray newArray = new JSONArray();
                newArray.put(device.getName() != null ? device.getName() : "未知设备");
                newArray.put(device.getAddress());
                JSUtil.execCallback(lastWebview, callBackID, newArray, JSUtil.OK, true);
            }
        }
    };
    /**
     * Restarts the listing scan from an empty list; it removes any pending timeout and posts none
     * and leaves mScanning as it was, so the five-second stop does not apply to this scan.
     */
    public void researchDevice() {
        if (mAdapter == null) {
            Log.i(TAG, "蓝牙适配器没有初始化");
            return;
        }
        mDivices.clear();
        hander.removeMessages(0);
        mAdapter.stopLeScan(mLeScanCallback);
        mAdapter.startLeScan(mLeScanCallback);
    }
    /**
     * Returns null when there is no adapter, no GATT client, or the service is absent from the
     * discovered ones.
     */
    public BluetoothGattService getService(UUID uuid){
        BluetoothGattService GattService = null;
        if(mAdapter != null && mBluetoothGatt != null) {
            GattService = mBluetoothGatt.getService(uuid);
        }else{
            Log.i(TAG, "蓝牙适配器没有初始化");
        }
        return GattService;
    }
    /**
     * Resolves RX for write; null when there is no connection, no RX service or no RX
     * characteristic.
     */
    private BluetoothGattCharacteristic getCharcteristic(){
        BluetoothGattService getService = getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = null;
        if (getService == null) {
            Log.i(TAG, "蓝牙适配器没有初始化");
        }else {
            characteristic = getService.getCharacteristic(RX_CHAR_UUID);
            if (characteristic == null) {
                Log.i(TAG, "找不到BluetoothGattCharacteristic");
            }
        }
        return characteristic;
    }
    /**
     * Unlike send, takes raw bytes and reports nothing back; the write result is only logged.
     * mAdapter must be set, since isEnabled is called on it directly.
     */
    public void write(byte[] data){
        if (!mAdapter.isEnabled()) {
            Log.i(TAG, "蓝牙适配器没有初始化");
        }else{
            BluetoothGattCharacteristic writeCharacteristic = getCharcteristic();
            if(writeCharacteristic == null){
                Log.i(TAG, "写入数据为空");
            }else{
                writeCharacteristic.setValue(data);
                writeCharacteristicWrite(writeCharacteristic);
            }
        }
    }
    public void writeCharacteristicWrite(BluetoothGattCharacteristic characteristic){
        if (mAdapter == null || mBluetoothGatt == null) {
            Log.i(TAG, "蓝牙适配器没有初始化");
            return;
        }
        boolean isBoolean = mBluetoothGatt.writeCharacteristic(characteristic);
        Log.i(TAG, "数据写入成功？"+isBoolean);
    }
    /**
     * Changes only the local notification setting and returns false when there is no adapter or
     * client.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled){
        boolean isBoolean = false;
        if (mAdapter == null || mBluetoothGatt == null) {
            Log.i(TAG, "蓝牙适配器没有初始化");
        }else {
            isBoolean = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
        return isBoolean;
    }
    /**
     * Each pair of characters becomes one byte: "0f1E" gives {0x0F, 0x1E}. With odd length the
     * last character is dropped, so "abc" gives the single byte 0xAB; a non-hex character makes
     * Byte.decode throw NumberFormatException.
     */
    public static byte[] HexString2Bytes(String src){
        byte[] ret = new byte[src.length()/2];
        byte[] tmp = src.getBytes();
        for(int i=0; i<tmp.length/2; i++){
            ret[i] = uniteBytes(tmp[i*2], tmp[i*2+1]);
        }
        return ret;
    }

    public static String getHexString(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded pair: 0x0A
            // gives 10+256=266, "10a", then "0a"; an empty array gives "".
            result += Integer
                    .toString((b[i] & 0xFF) + 0x100, 16)
                    .substring(1);
        }
        return result;
    }

    public static  byte uniteBytes(byte src0, byte src1) {
        // Each argument is one ASCII hex digit: for 'C' and '3', 0x0C shifted left 4 is 0xC0 and
        // XOR 0x03 gives 0xC3; the shifted value's low bits are zero, so XOR acts as OR.
        byte _b0 = Byte.decode("0x" + new String(new byte[]{src0})).byteValue();
        _b0 = (byte)(_b0 << 4);
        byte _b1 = Byte.decode("0x" + new String(new byte[]{src1})).byteValue();
        return (byte)(_b0 ^ _b1);
    }
    private IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        // Only adapter on/off changes are listened for, matching the single action mReceiver
        // handles.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    private IWebview lastWebview;
    private String callBackID;
    public void scan(IWebview pWebview, JSONArray array) {
        // Ignored while a scan is running, so the first caller's callback id keeps receiving
        // devices until the round ends.
        if (!mScanning) {
            callBackID = array.optString(0);
            lastWebview = pWebview;
           scanDevice();
        }
    }
    public void scanDevice() {
        if (mAdapter == null) {
            Log.i(TAG, "蓝牙适配器没有初始化");
            return;
        }
        mScanning = true;
        mAdapter.startLeScan(mLeScanCallback);
        // Message 0 makes the handler call stopScan() after 5000 ms, ending the round.
        hander.sendEmptyMessageDelayed(0, 5000);
    }
    public void stopScan() {
        // Clearing the flag lets scan start a new round and turns a still-pending timeout message
        // into a no-op.
        mScanning = false;
        mAdapter.stopLeScan(mLeScanCallback);
    }
}
