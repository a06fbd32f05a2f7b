/*
 * Drives a Bluetooth LE link from an Activity context. It checks adapter support, scans for
 * devices, and binds BluetoothLEService to connect to a chosen device. It then finds a fixed GATT
 * service that holds one write characteristic and one notifying read characteristic. Status and
 * incoming data arrive through a broadcast receiver, which turns GATT and bonding intents into
 * calls on the registered listener interfaces, and outgoing bytes are written to the stored write
 * characteristic. The Activity calls checkBluetoothOnOff before scanLeDevice and connect before
 * sending, and forwards onPause, onResume and onDestroy so the receiver, the service binding and
 * the headset profile proxy are handled.
 */
package bluetoothle;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothLEHandler {

    private List<BluetoothGattService> gattServices = null;
    /**
     * Service UUID that getCharacteristic matches against the discovered services; sendUuid and
     * readUUID are then looked up inside that service.
     */
    public static final UUID deviceUuid = UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB7");

    /**
     * UUID of the characteristic that both sendData overloads write to once it is found.
     */
    public static final UUID sendUuid = UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CBA");
    /**
     * UUID of the characteristic on which notifications are enabled, so incoming data can reach
     * onReceivedListener.
     */
    public static final UUID readUUID = UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB8");

    private OnReceivedDataListener onReceivedListener;
    private OnConnectedListener onConnectedListener;
    private OnScanListener onScanListener;
    private OnProfileListener onProfileListener;

    private Context context;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Changed only through setEnabled, which openBluetoothLB calls when the adapter is already on;
     * sending an enable request leaves it unchanged.
     */
    private boolean mEnabled = false;
    private boolean mScanning = false;
    private static final long SCAN_PERIOD = 10000;
    /**
     * Set to mDeviceAddress on a GATT-connected broadcast and cleared on a disconnected one.
     */
    private String mCurrentConnectedBLEAddr;
    /**
     * Set by a pairing request or a bonding broadcast; status 3 is reported only after this is
     * true.
     */
    public boolean is_showed_req_popup;
    public boolean is_ble_bonded;
    /**
     * Obtained in checkBluetoothOnOff and used directly by scanLeDevice, so that check must
     * succeed before scanning.
     */
    private BluetoothLeScanner mBLEScanner;
    private String mDeviceAddress = null;
    /**
     * True between the GATT connected and disconnected broadcasts; sendData, onPause and onResume
     * depend on it.
     */
    private boolean mConnected = false;
    /**
     * Set by connect and cleared by onDestroy, which tears down the binding and the receiver only
     * while this is true.
     */
    private boolean mBound = false;
    /**
     * Keeps onPause, onResume and onDestroy from registering the receiver twice or unregistering
     * it twice.
     */
    private boolean mReceiverRegistered = false;

    private BluetoothHeadset mBluetoothHeadset;
    BluetoothDevice emc110_device;

    /**
     * Set by getCharacteristic to the sendUuid characteristic; it stays null until services are
     * discovered, or when the device lacks that characteristic.
     */
    private BluetoothGattCharacteristic targetGattCharacteristic = null;
    /**
     * The context is cast to Activity here and in many methods, so it must be an Activity. If
     * isSupportBle finds no adapter, a toast is shown and the Activity is finished, but the
     * constructor still returns normally.
     */
    public BluetoothLEHandler(Context context) {
        this.context = context;
        mBluetoothAdapter = null;
        mCurrentConnectedBLEAddr = null;
        is_showed_req_popup = false;
        is_ble_bonded = false;
        if (!isSupportBle()) {
            Toast.makeText(context, "your device not support BLE!", Toast.LENGTH_SHORT)
                    .show();
            ((Activity) context).finish();
        }
    }

    /**
     * Holder posted to mHandler for each scan result; the scan callback fills device and rssi but
     * not scanRecord.
     */
    public class BluetoothScanInfo {
        public BluetoothDevice device;
        public int rssi;
        public byte[] scanRecord;

    }

    public void setOnScanListener(OnScanListener listener) {
        onScanListener = listener;
    }

    public void setOnProfileListener(OnProfileListener listener) {
        onProfileListener = listener;
    }

    /*
    checking bluetooth le closed one
     */
    public boolean checkBluetoothOnOff(){
        // Returns true only when a default adapter exists, is enabled and yields an LE scanner,
        // which is cached in mBLEScanner for scanLeDevice. When Bluetooth is off, the adapter
        // field is refreshed but mBLEScanner keeps its earlier value.
        boolean result = false;
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(this.mBluetoothAdapter == null || !this.mBluetoothAdapter.isEnabled()){
            return result;
        }
        this.mBLEScanner = this.mBluetoothAdapter.getBluetoothLeScanner();
        if(this.mBLEScanner != null){
            result = true;
        }
        return result;
    }

    /*
    try to open bluetooth le
     */
    public void openBluetoothLB() {
        if (!getBluetoothAdapter().isEnabled()) {
            // When Bluetooth is off, this asks the user to turn it on using request code 1. The
            // answer arrives in the Activity's onActivityResult, so mEnabled is not changed on
            // this path.
            Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(mIntent, 1);
        } else {
            setEnabled(true);
        }
    }

    /*
    connect to the emc110 bluetooth le device
     */

    public void connect(Activity activity, BluetoothDevice bt_device) {
        // The device and its address are stored before binding, because onServiceConnected later
        // connects to mDeviceAddress and the receiver reads the bond state of emc110_device.
        emc110_device = bt_device;
        mDeviceAddress = bt_device.getAddress();
        Intent gattServiceIntent = new Intent(context,
                BluetoothLEService.class);
        boolean registerStatus = activity.bindService(gattServiceIntent,
                mServiceConnection, Context.BIND_AUTO_CREATE);
        // A failed bind is only logged; mBound and mReceiverRegistered are still set below.
        if(!registerStatus){
            System.out.println("bindService failed!");
        }
        // The receiver is registered on the Activity passed in here, while onPause, onResume and
        // onDestroy use the constructor's context, so callers pass the same Activity to both.
        activity.registerReceiver(mGattUpdateReceiver,
                makeGattUpdateIntentFilter());
        mBound = true;
        mReceiverRegistered = true;
    }

    /*
    Disconnect bluetooth le after checking connection result
     */
    public Boolean disconnect(){
        // Returns true only if a service reference existed. It asks the service to disconnect and
        // drops the reference, but leaves the binding and the receiver for onDestroy.
        Boolean result = false;
        if(mBluetoothLeService != null){
            result = true;
            Log.i("TEST", "BLEHANDER DISCONNECTED CALLED!!1");
            mBluetoothLeService.disconnect();
            mBluetoothLeService = null;
        }
        return result;
    }

    /**
     * Actions from the GATT service and bonding events handled by mGattUpdateReceiver.
     */

    private static IntentFilter makeGattUpdateIntentFilter() {
        // onReceive compares intents against these same string literals, so a change to an action
        // here must be made there too.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        return intentFilter;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            // The cast only holds for the local binder returned by BluetoothLEService. If
            // initialize fails, the Activity is finished, but the connect call below still runs.
            mBluetoothLeService = ((BluetoothLEService.LocalBinder) service)
                    .getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e("onServiceConnected", "Unable to initialize Bluetooth");
                ((Activity) context).finish();
            }
            // Automatically connects to the device upon successful start-up
            // initialization.
            boolean autoConnect = true;
            // autoConnect is passed to the service's connect and is false only when Build.BRAND
            // equals "lge".
            String brand = Build.BRAND;

            if (brand.equals("lge")){
                autoConnect = false;
            }else{
                autoConnect = true;
            }
            mBluetoothLeService.connect(mDeviceAddress, autoConnect);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the connection to the service is lost, not on unbind;
            // sendData then drops writes because the reference is null.
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i("------", action.toString());

            // Status codes passed to onConnected are 0 for connected, 1 for services discovered, 2
            // for disconnected, 3 for bonded after a pairing prompt or bonding, and 4 for bonding.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
                mCurrentConnectedBLEAddr = mDeviceAddress;

                if (onConnectedListener != null)
                    onConnectedListener.onConnected(0);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                mConnected = false;
                mCurrentConnectedBLEAddr = null;
                if (onConnectedListener != null)
                    onConnectedListener.onConnected(2);
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                // Services are resolved first, so targetGattCharacteristic is already set when
                // listeners receive status 1.
                if (mBluetoothLeService != null) {
                    getCharacteristic(mBluetoothLeService.getSupportedGattServices());
                }
                if (onConnectedListener != null)
                    onConnectedListener.onConnected(1);

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // The extra holds the notified bytes; if the intent lacks it, null is passed on to
                // the listener unchanged.
                byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                if (onReceivedListener != null)
                    onReceivedListener.onReceivedData(data);
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                is_showed_req_popup = true;
            } else if (emc110_device.getBondState() == BluetoothDevice.BOND_BONDED) {
                Log.i("bond", "ble bonded!!!");
                is_ble_bonded = true;
                // is_ble_bonded was set just above, so whether status 3 is sent depends only on
                // the listener and is_showed_req_popup.
                if (onConnectedListener != null && is_ble_bonded && is_showed_req_popup)
                    onConnectedListener.onConnected(3);
            }else if (emc110_device.getBondState() == BluetoothDevice.BOND_BONDING) {
                is_showed_req_popup = true;
                Log.i("bond", "ble bonding!!!");
                if (onConnectedListener != null)
                    onConnectedListener.onConnected(4);
            }
        }
    };

    public void setOnReceivedDataListener(OnReceivedDataListener listener) {
        onReceivedListener = listener;
    }

    public void setOnConnectedListener(OnConnectedListener listener) {
        onConnectedListener = listener;
    }


    /**
     * Set when the service binds and cleared by disconnect, onDestroy or a lost service
     * connection; each GATT call here checks it for null first.
     */
    private BluetoothLEService mBluetoothLeService;
    /*
    if Bluetooth le connected successfully, we will ask for listeing one characteristic
    for reading and setting it to being writeable one.
     */
    public void getCharacteristic(List<BluetoothGattService> gattServices) {
        // Stores the full list and picks the first service whose UUID string equals that of
        // deviceUuid; UUID.toString gives lowercase hex on both sides, so the string comparison is
        // consistent.
        this.gattServices = gattServices;
        BluetoothGattService targetGattService = null;
        for (BluetoothGattService gattservice : gattServices) {

            String uuid = gattservice.getUuid().toString();

            if (uuid.equals(deviceUuid.toString())) {
                targetGattService = gattservice;
                break;
            }
        }

        if (targetGattService != null) {
            targetGattService.getCharacteristics();
            targetGattCharacteristic =
                    targetGattService.getCharacteristic(sendUuid);
            final BluetoothGattCharacteristic readGattCharacteristic =
                    targetGattService.getCharacteristic(readUUID);

            if (readGattCharacteristic != null) {
                // Notification is enabled before the write characteristic is checked, so reading
                // can work even when writing is not supported.
                mBluetoothLeService.setCharacteristicNotification(readGattCharacteristic, true);
            }

            // A missing write characteristic shows the same toast as a missing service, and
            // sendData then drops writes because the field is null.
            if (targetGattCharacteristic == null) {
                Toast.makeText(context, "not support this BLE module", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        } else {
            Toast.makeText(context, "not support this BLE module", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * The receiver is unregistered only while connected, and onResume registers it again.
     */
    public void onPause() {
        if (mConnected) {
            ((Activity) context).unregisterReceiver(mGattUpdateReceiver);
            mReceiverRegistered = false;
        }
    }

    public void onResume() {
        // Re-registers only while connected and after onPause removed the receiver, so the
        // registration made by connect is never added a second time.
        if (mConnected && !mReceiverRegistered) {
            ((Activity) context).registerReceiver(mGattUpdateReceiver,
                    makeGattUpdateIntentFilter());
            mReceiverRegistered = true;
        }
    }

    /**
     * Teardown happens once connect() has bound the service, whether the link is still up or not:
     * unregister (unless onPause already did), unbind, then disconnect and drop the service
     * reference. The headset profile proxy is closed in any case.
     */
    public void onDestroy() {
        if (mBound) {
            if (mReceiverRegistered) {
                ((Activity) context).unregisterReceiver(mGattUpdateReceiver);
                mReceiverRegistered = false;
            }
            ((Activity) context).unbindService(mServiceConnection);
            mBound = false;
            if (mBluetoothLeService != null) {
                mBluetoothLeService.disconnect();
                mBluetoothLeService = null;
                Log.i("TEST", "GATT IS CLOSED!");
            }
            mConnected = false;
        }
        if (mBluetoothHeadset != null) {
            // Releases the proxy that mProfileListener stored, using the adapter cached by
            // isSupportBle or checkBluetoothOnOff.
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothHeadset = null;
        }
    }

    public synchronized void sendData(byte[] value) {
        // Each byte is masked with 0xFF so the log shows it unsigned; for example (byte)-1 logs as
        // ff rather than ffffffff.
        ArrayList<String> msgList = new ArrayList<String>();
        BluetoothGattCharacteristic characteristic = targetGattCharacteristic;

        for (int i = 0; i < value.length; i++) {
            msgList.add(Integer.toHexString(0xFF & value[i]));
        }
        Log.i("TEST", "SEND Data :" + msgList.toString());
        // Data is dropped silently unless the write characteristic was found, the service is bound
        // and a connected broadcast has arrived. The method is synchronized, so chunks from calls
        // on different threads do not interleave.
        if (characteristic != null && mBluetoothLeService != null &&
                mConnected){
                int startIndex = 0;
            // Writes are split into chunks of at most 20 bytes
            for (int remainingLen = value.length; remainingLen > 0; remainingLen -= 20) {
                int info = -1;

                // Example: 45 bytes give chunks of 20, 20 and 5 at offsets 0, 20 and 40;
                // remainingLen goes 45, 25, 5, then -15 and the loop ends. An empty array writes
                // nothing.
                if (remainingLen < 20)
                    info = remainingLen;
                else
                    info = 20;
                byte[] data = new byte[info];
                System.arraycopy(value, startIndex, data, 0, info);
                // Only the last chunk can be shorter than 20, so stepping by 20 never skips a
                // byte.
                startIndex += 20;
                // The same characteristic object is reused for every chunk, and its value is
                // replaced before each write.
                characteristic.setValue(data);
                mBluetoothLeService.writeCharacteristic(characteristic);
                // Pauses 5 ms between chunk writes, which blocks the calling thread; an interrupt
                // is printed and the loop carries on.
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public synchronized void sendData(String value) {
        // Unlike the byte overload, the whole string is sent in one write, with no 20-byte
        // chunking and no logging, under the same three preconditions.
        BluetoothGattCharacteristic characteristic = targetGattCharacteristic;

        if (characteristic != null && mBluetoothLeService != null &&
                mConnected){

            characteristic.setValue(value);
            mBluetoothLeService.writeCharacteristic(characteristic);
        }
    }

    /**
     * checking ble module's supporting one and setting profile proxy for getting
     * paired device list
     */

    public boolean isSupportBle() {
        // Replaces mBluetoothAdapter with the adapter from BluetoothManager. The headset proxy
        // request is asynchronous: mProfileListener receives the proxy later and passes the
        // connected headsets to onProfileListener.
        boolean result = true;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.getProfileProxy(context, mProfileListener,
                    BluetoothProfile.HEADSET);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Null when the device has no Bluetooth adapter.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public void setEnabled(boolean enable) {
        mEnabled = enable;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Receives a BluetoothScanInfo in msg.obj for each scan result, posted from the main thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.obj != null) {

            }
        }
    };
    /*
    Scanning for finding bluetooth le device
     */
    public void scanLeDevice(final boolean enable) {
        // enable=true starts scanning and schedules a stop after SCAN_PERIOD (10 s); each enabling
        // call schedules its own stop. enable=false stops at once without removing pending stops,
        // so a scheduled stop still calls onScanFinished later.
        if (enable) {

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The listener hears onScanFinished before the scanner is stopped.
                    mScanning = false;
                    if (onScanListener != null)
                        onScanListener.onScanFinished();
                    mBLEScanner.stopScan(mScanCallback);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBLEScanner.startScan(mScanCallback);
        } else {
            mScanning = false;
            mBLEScanner.stopScan(mScanCallback);
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {

            // The listener is called on the scan callback's thread; only the handler message is
            // moved to the UI thread.
            if (onScanListener != null)
                onScanListener.onScan(result.getDevice(), result.getRssi());

            System.out.println("scan info:");
            System.out.println("rssi="+result.getRssi());
            System.out.println("ScanRecord:");
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Message msg = new Message();
                    BluetoothScanInfo info = new BluetoothScanInfo();
                    info.device = result.getDevice();
                    info.rssi = result.getRssi();
                    msg.obj = info;
                    mHandler.sendMessage(msg);


                }
            });

            processResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are delivered only when a scan requests a report delay, which
            // startScan called with only a callback does not do.
            for (ScanResult sr : results) {
                processResult(sr);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {  }

        private void processResult(ScanResult result) {
        }
    };

    public interface OnReceivedDataListener {
        public void onReceivedData(byte[] data);
    }

    public interface OnConnectedListener {

        public void onConnected(int status);
    }

    public interface OnScanListener {
        public void onScan(BluetoothDevice device, int rssi);

        public void onScanFinished();
    }


    private BluetoothAdapter.LeScanCallback mLeStopScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice bluetoothDevice,
                                     final int i, final byte[] bytes) {
                }
            };

    public interface OnProfileListener {
        public void onServiceConnected(List<BluetoothDevice> connectedDevices);

        public void onServiceDisconnected();
    }

    public static double calculateAccuracy(int txPower, double rssi) {
        // An RSSI of exactly 0 returns -1.0 instead of a distance estimate.
        if (rssi == 0){
            return -1.0;
        }
        // With both values negative, the ratio is positive. For example, rssi -50 with txPower -59
        // gives a ratio of about 0.847, and 0.847^10 is about 0.19.
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        else {
            // For example, rssi -60 with txPower -59 gives a ratio of about 1.017, and 0.89976 ×
            // 1.017^7.7095 + 0.111 is about 1.13.
            double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            return accuracy;
        }

    }

    /**
     * Receives the proxy requested in isSupportBle; only the HEADSET profile is acted on.
     */
    private BluetoothProfile.ServiceListener mProfileListener =
            new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {

                    if (profile == BluetoothProfile.HEADSET) {
                        mBluetoothHeadset = (BluetoothHeadset) proxy;

                        // This list holds the headsets connected at the moment the proxy arrives;
                        // later connections are not reported through this path.
                        List<BluetoothDevice> deviceList = mBluetoothHeadset.getConnectedDevices();

                        if (onProfileListener != null)
                            onProfileListener.onServiceConnected(deviceList);
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {

                    if (profile == BluetoothProfile.HEADSET) {
                        // Clearing the field here stops onDestroy from closing a proxy that has
                        // already been disconnected.
                        mBluetoothHeadset = null;
                        if (onProfileListener != null)
                            onProfileListener.onServiceDisconnected();
                    }
                }
            };
}
