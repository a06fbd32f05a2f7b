/*
 * calculateAccuracy estimates distance from tx power and RSSI: equal values give about 1.01, RSSI
 * -30 against -59 gives (30/59)^10, and RSSI 0 returns -1.
 */
package bluetoothle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BluetoothLEHandlerTest {

    @Test
    public void distanceFromTxPowerAndRssi() {
        assertEquals(1.01076, BluetoothLEHandler.calculateAccuracy(-59, -59), 1e-5);
        assertEquals(Math.pow(30.0 / 59, 10), BluetoothLEHandler.calculateAccuracy(-59, -30), 1e-9);
        assertEquals(-1.0, BluetoothLEHandler.calculateAccuracy(-59, 0), 0);
    }
}
