/*
 * Wraps one GATT connection in a bound service: a client binds through LocalBinder, calls
 * initialize to find the adapter, then connect, and mGattCallback turns link, discovery and
 * notification events into broadcasts. Notified bytes travel as a byte array extra.
 * mBluetoothAdapter and mBluetoothGatt are the state all methods share.
 * setCharacteristicNotification and writeCharacteristic use mBluetoothGatt without a null check,
 * so they need a successful connect first.
 */
package bluetoothle;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT connection to the aid for BluetoothLEHandler, which binds it, and broadcasts
 * what happens on it under the actions the handler's receiver listens for.
 */
public class BluetoothLEService extends Service {

    /**
     * setCharacteristicNotification looks up this descriptor and writes it so the device itself
     * starts or stops sending notifications. A characteristic without it only gets the local
     * enable.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    /**
     * getService returns the enclosing instance, so a client bound in the same process calls the
     * service's methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Receivers get only an action, or an action plus data; the gatt object and the status codes
     * stay inside the service.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts as soon as the link is up, so SERVICES_DISCOVERED always follows a
            // CONNECTED broadcast. Intermediate states such as connecting broadcast nothing, and
            // status is not checked here.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast at all, so a listener waiting for services
            // hears nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
            // The characteristic's current value goes out whole as a byte array, with no splitting
            // or parsing here.
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Returns false when there is no BluetoothManager or no adapter, and connect then refuses
     * every address.
     */
    public boolean initialize() {
        BluetoothManager mmManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (mmManager != null) {
            mBluetoothAdapter = mmManager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    /**
     * autoConnect is passed straight to connectGatt. The method returns false without an adapter
     * or an address, and otherwise replaces the stored gatt with the new one.
     */
    public boolean connect(String address, boolean autoConnect) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, autoConnect, mGattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * Only disconnects; the gatt stays stored, so getSupportedGattServices still reads it
     * afterwards. The DISCONNECTED broadcast comes later through the callback.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Returns an empty list before any connect rather than null, so callers can iterate at once.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return new ArrayList<BluetoothGattService>();
        }
        return mBluetoothGatt.getServices();
    }

    /**
     * The local enable routes changes to onCharacteristicChanged, and the descriptor write asks
     * the device to send them; both steps are needed for data to arrive.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor mmDescriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (mmDescriptor != null) {
            mmDescriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(mmDescriptor);
        }
    }

    /**
     * The caller sets the characteristic's value before this call; no write-result callback is
     * handled here.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        mBluetoothGatt.writeCharacteristic(characteristic);
    }
}
