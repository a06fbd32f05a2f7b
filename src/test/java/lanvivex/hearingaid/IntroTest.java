/*
 * Drives ActivityIntro through Phone, whose launch, run and runUntil calls start the app and
 * advance it by given milliseconds, while Screen reads and clicks the topmost view. The tests
 * follow the intro's paths: a normal connect to ActivityMain, permission requests, Bluetooth off,
 * no aid, two headsets and a link lost mid-setup. They also cover BluetoothLEHandler's pause,
 * resume and destroy and its chunked writes.
 */
package lanvivex.hearingaid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import HearingAid.HearingAidProtocol;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import bluetoothle.BluetoothLEHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import standin.Phone;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    /**
     * Returns the action of the most recently started intent; it throws if nothing was started.
     */
    private static String lastStarted(Phone phone) {
        return phone.started.get(phone.started.size() - 1).getAction();
    }

    /** Whether the app still listens for the link's events or stays bound to the link's service. */
    private static boolean holdsTheLink() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Both kinds of hold have to be gone for this to return false: every bound service
        // connection and every receiver for the data action.
        return !app.getBoundServiceConnections().isEmpty()
                || !app.getReceiversForIntent(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")).isEmpty();
    }

    @Test
    public void connectsAndOpensTheMainScreen() {
        Phone phone = new Phone();
        phone.launch();
        // runUntil reports whether the condition held within 20000 ms. The first intent the intro
        // starts names ActivityMain.
        assertTrue(phone.runUntil(() -> phone.main != null, 20000));
        assertEquals(ActivityMain.class.getName(), phone.started.get(0).getComponent().getClassName());
    }

    @Test
    public void asksForMissingPermissionsThenConnects() {
        Phone phone = new Phone();
        phone.denyPermissions();
        ActivityIntro intro = phone.launch();
        // Exactly Phone.PERMISSIONS is requested, in order, and connecting still goes on
        // afterwards.
        assertArrayEquals(Phone.PERMISSIONS, shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        assertTrue(phone.runUntil(() -> phone.main != null, 20000));
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        Phone phone = new Phone();
        phone.bluetoothOff();
        ActivityIntro intro = phone.launch();
        View popup = Screen.top(intro);
        assertEquals("Bluetooth permission request", Screen.text(popup, R.id.title_txt_view));

        // Declining shows the loading image, and about 500 ms later the same request comes back on
        // top.
        Screen.click(popup, R.id.no_btn);
        phone.run(100);
        assertEquals(R.id.loading_img, Screen.top(intro).getId());
        phone.run(500);
        popup = Screen.top(intro);
        assertEquals("Bluetooth permission request", Screen.text(popup, R.id.title_txt_view));

        // Accepting opens the system Bluetooth settings.
        Screen.click(popup, R.id.yes_btn);
        phone.run(50);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, lastStarted(phone));
    }

    @Test
    public void noAidConnectedWhenTheScanEndsAsksToConnectIt() {
        Phone phone = new Phone();
        phone.headsets();
        ActivityIntro intro = phone.launch();
        // 10500 ms runs past the end of the scan with no aid connected, so a popup offers the
        // settings.
        phone.run(10500);
        View popup = Screen.top(intro);
        Screen.click(popup, R.id.go_settings_btn);
        phone.run(50);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, lastStarted(phone));
        // After it sends the user to settings, the intro goes back to the loading image.
        assertEquals(R.id.loading_img, Screen.top(intro).getId());
    }

    @Test
    public void twoHeadsetDevicesAskToLeaveOne() {
        Phone phone = new Phone();
        // The aid plus a second headset shows a popup whose ok goes to settings, and the main
        // screen never opens.
        phone.headsets(phone.aid.device, Phone.otherHeadset("Earbuds"));
        ActivityIntro intro = phone.launch();
        phone.run(300);
        Screen.click(Screen.top(intro), R.id.ok_btn);
        phone.run(50);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, lastStarted(phone));
        assertTrue(phone.main == null);
    }

    @Test
    public void linkLostDuringSetupEndsTheApp() {
        Phone phone = new Phone();
        ActivityIntro intro = phone.launch();
        // Waits until the aid's services are found, then drops the link mid-setup.
        assertTrue(phone.runUntil(phone.aid::servicesFound, 10000));
        phone.aid.dropLink();
        phone.run(300);
        View popup = Screen.top(intro);
        assertEquals("Notice", Screen.text(popup, R.id.title_txt_view));
        assertTrue(Screen.text(popup, R.id.info_txt_view).startsWith("Connection is not completed."));
        // The handler has already let go of its receiver and binding before the user taps ok.
        assertFalse(holdsTheLink());

        Screen.click(popup, R.id.ok_btn);
        // Ok finishes the intro, and 500 ms more confirms that ActivityMain was never started.
        assertTrue(intro.isFinishing());
        phone.run(500);
        assertTrue(phone.main == null);
    }

    @Test
    public void handlerPausedWhileConnectedHearsTheAidAgainOnResumeAndLetsGoOnDestroy() {
        Phone phone = new Phone();
        phone.launchToMain();
        BluetoothLEHandler handler = AppData.GetInstance().mBLEHandler;
        List<byte[]> replies = new ArrayList<byte[]>();
        handler.setOnReceivedDataListener(replies::add);

        // Pause then resume registers again, so the anti-lost query's reply still arrives within
        // 100 ms.
        handler.onPause();
        handler.onResume();
        handler.sendData(HearingAidProtocol.GetAntiLostAlarmState());
        phone.run(100);
        assertEquals(1, replies.size());

        handler.onPause();
        // Once onPause and onDestroy have run, no receiver or binding remains.
        handler.onDestroy();
        assertFalse(holdsTheLink());
    }

    @Test
    public void sendDataWritesOnlyOnceServicesAreFoundAndIn20ByteChunks() {
        Phone phone = new Phone();
        phone.launch();
        AppData.GetInstance().mBLEHandler.sendData(HearingAidProtocol.GetMode(1));
        // Before discovery completes, sendData has put nothing on the aid.
        assertEquals(0, phone.aid.received.size());

        phone.runUntil(() -> phone.main != null, 20000);
        // Byte values 100 to 144 mark this frame's chunks, since the app's own frames start with
        // 0x41.
        byte[] frame = new byte[45];
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) (100 + i);
        AppData.GetInstance().mBLEHandler.sendData(frame);

        List<byte[]> chunks = new ArrayList<byte[]>();
        // The received list is copied before it is filtered.
        for (byte[] r : new ArrayList<byte[]>(phone.aid.received)) {
            if ((r[0] & 0xff) >= 100) chunks.add(r);
        }
        // 45 bytes split into 20, 20 and 5: the second chunk starts at byte 20, value 120, and the
        // last chunk's fifth byte is byte 44, value 144.
        assertEquals(3, chunks.size());
        assertEquals(20, chunks.get(0).length);
        assertEquals(120, chunks.get(1)[0] & 0xff);
        assertEquals(5, chunks.get(2).length);
        assertEquals(144, chunks.get(2)[4] & 0xff);
    }
}
