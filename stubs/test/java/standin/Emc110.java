// Stand-in for the EM-C110 hearing aid (a device, not rebuilt): a plain GATT peer named "EM-C110"
// whose one service holds the writable characteristic sendUuid and the notifying characteristic
// readUUID. It keeps the aid's state, takes each frame the app writes and answers through the
// app's own GATT callback, the way the app's readers expect.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import bluetoothle.BluetoothLEHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Emc110 {
    public static final String ADDRESS = "00:1A:7D:DA:71:10";
    /** The aid the app's GATT writes go to. */
    static Emc110 current;

    /** Mode, left treble, left bass, right treble, right bass, left volume, right volume, model, two version bytes, anti-lost. */
    public final int[] headset = {0, 5, 5, 5, 5, 5, 5, 1, 1, 0, 0};
    /** Left then right thresholds, 250 Hz to 8 kHz. */
    public final int[] hearing = {20, 25, 30, 35, 40, 45, 15, 20, 25, 30, 35, 40};
    /** Every frame received, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    public final BluetoothDevice device;

    private final int[] firstHeadset = headset.clone();
    private final int[] firstHearing = hearing.clone();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(BluetoothLEHandler.readUUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private BluetoothGatt gatt;

    public Emc110() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName("EM-C110");
        shadow.setGattConnectionInterceptor(this::connected);
        current = this;
    }

    /** The app's connectGatt: the aid offers its service and answers with a connection. */
    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(BluetoothLEHandler.deviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLEHandler.sendUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(read);
        mainHandler.post(() -> shadow.notifyConnection(ADDRESS));
    }

    /** Whether the aid is connected and the app has found its service. */
    public boolean servicesFound() {
        return gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected() && !gatt.getServices().isEmpty();
    }

    /** The aid drops the link. */
    public void dropLink() {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.notifyDisconnection(ADDRESS);
    }

    /** Whether a frame with these bytes was received. */
    public boolean got(byte[] frame) {
        synchronized (received) {
            for (byte[] r : received) {
                if (Arrays.equals(r, frame)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Received frames whose command byte (index 8) is the given one, in order. */
    public List<byte[]> frames(int command) {
        List<byte[]> out = new ArrayList<byte[]>();
        synchronized (received) {
            for (byte[] r : received) {
                if (r.length > 8 && (r[8] & 0xff) == command) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    synchronized void take(byte[] frame) {
        received.add(frame.clone());
        int command = frame.length > 8 ? frame[8] & 0xff : -1;
        int value = frame.length > 9 ? frame[9] & 0xff : 0;
        switch (command) {
            case 0x02: headset[0] = value; break;
            case 0x03:
                if (value == 1) {
                    byte[] answer = {0x41, 0x54, 0x0c, 0x03, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    for (int i = 0; i < headset.length; i++) answer[4 + i] = (byte) headset[i];
                    answer(answer);
                } else if (value == 2) {
                    byte[] answer = {0x41, 0x54, 0x0d, 0x03, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    for (int i = 0; i < hearing.length; i++) answer[4 + i] = (byte) hearing[i];
                    answer(answer);
                }
                break;
            case 0x13: answer(new byte[] {0x41, 0x54, 0x02, 0x13, (byte) headset[10], 0}); break;
            case 0x0c: headset[5] = value; break;
            case 0x0d: headset[6] = value; break;
            case 0x0e: headset[value == 0 ? 2 : 4] = frame[10]; break;
            case 0x0f: headset[value == 0 ? 1 : 3] = frame[10]; break;
            case 0x11: headset[10] = value; break;
            case 0x30:
            case 0x31:
                for (int i = 0; i < 6; i++) hearing[(command - 0x30) * 6 + i] = frame[9 + i] & 0xff;
                break;
            case 0x20:
                System.arraycopy(firstHeadset, 0, headset, 0, headset.length);
                System.arraycopy(firstHearing, 0, hearing, 0, hearing.length);
                break;
            default: break;
        }
    }

    /** A notification of readUUID, handed to the app's GATT callback the way a phone does: later, on its main thread. */
    private void answer(byte[] bytes) {
        mainHandler.post(() -> {
            read.setValue(bytes);
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            shadow.getGattCallback().onCharacteristicChanged(gatt, read);
        });
    }

    /** The phone's GATT: each characteristic the app writes reaches the aid at the link's other end. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject private BluetoothGatt link;

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            boolean written = super.writeCharacteristic(characteristic);
            if (written && current != null && current.gatt == link) {
                current.take(characteristic.getValue());
            }
            return written;
        }
    }
}
