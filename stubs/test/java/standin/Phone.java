// The phone's part (not the app's): what a phone does for the app that Robolectric does not. It
// grants the permissions the app asks for, turns Bluetooth on, shows the devices connected
// through the HEADSET profile and takes that proxy back, hands the app's BluetoothLEService binder
// to bindService, reports the aid's advertisement to active LE scans, pairs the aid after its
// services are found, and launches the activities the app starts. Its run loop runs Timer threads
// in real time and the main looper alongside them.
package standin;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import bluetoothle.BluetoothLEService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import lanvivex.hearingaid.ActivityIntro;
import lanvivex.hearingaid.ActivityMain;
import lanvivex.hearingaid.AppData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothHeadset;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    public static final String[] PERMISSIONS = {"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"};

    public final Emc110 aid;
    /** Every activity the app started, in order. */
    public final List<Intent> started = new ArrayList<Intent>();
    public ActivityController<ActivityIntro> intro;
    public ActivityController<ActivityMain> main;

    private static BluetoothHeadset headset;
    private Object answeredRequest;
    private int pairing;

    /** A phone with Bluetooth on, the app's permissions granted and the aid connected as a headset. */
    public Phone() {
        AppData data = AppData.GetInstance(); // a new process: no screens, no stored headset data
        data.resetSubViewStack();
        data.mIsIgnoreBackKey = false;
        data.setHeadsetData(new HearingAid.HeadsetDataContainer());
        data.setHearingData(new HearingAid.HearingDataContainer());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        aid = new Emc110();
        headsets(aid.device);
        BluetoothLEService service = Robolectric.setupService(BluetoothLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLEService.class), service.onBind(null));
    }

    /** The devices connected through the HEADSET profile. */
    public void headsets(BluetoothDevice... devices) {
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        ShadowBluetoothHeadset shadow = Shadow.extract(headset);
        for (BluetoothDevice device : devices) {
            shadow.addConnectedDevice(device);
        }
    }

    /** The app's permissions not granted yet: the user allows them when asked. */
    public void denyPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
    }

    public void bluetoothOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    }

    /** A headset device that is not the aid. */
    public static BluetoothDevice otherHeadset(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:20");
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        return device;
    }

    /** The user taps the app's icon. */
    public ActivityIntro launch() {
        intro = Robolectric.buildActivity(ActivityIntro.class).setup();
        return intro.get();
    }

    /** Launches the app and runs it until the main screen has shown the aid's data. */
    public ActivityMain launchToMain() {
        launch();
        runUntil(() -> main != null, 20000);
        run(2000);
        return main.get();
    }

    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs the phone until the condition holds or the time is up; returns the condition. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis; t += 10) {
            if (condition.getAsBoolean()) {
                return true;
            }
            step();
        }
        return condition.getAsBoolean();
    }

    private void step() {
        ActivityIntro activity = intro.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            for (ScanCallback callback : new ArrayList<ScanCallback>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(aid.device, null, -60, 0));
            }
        }
        if (pairing < 2 && aid.servicesFound()) {
            pairing++;
            ShadowBluetoothDevice shadow = Shadow.extract(aid.device);
            shadow.setBondState(pairing == 1 ? BluetoothDevice.BOND_BONDING : BluetoothDevice.BOND_BONDED);
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }
        launchStarted(activity);
        if (main != null) {
            launchStarted(main.get());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void launchStarted(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            started.add(intent);
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ActivityMain.class.getName())) {
                main = Robolectric.buildActivity(ActivityMain.class, intent).setup();
            }
        }
    }

    /** The phone's adapter hands the HEADSET proxy over later, on the main thread, as a phone does. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
            if (profile != BluetoothProfile.HEADSET || headset == null) {
                return false;
            }
            new Handler(Looper.getMainLooper()).post(() -> listener.onServiceConnected(profile, headset));
            return true;
        }

        /** The phone takes the proxy back; as on a phone, the app's listener is not called for it. */
        @Implementation
        protected void closeProfileProxy(int profile, BluetoothProfile proxy) {
        }
    }
}
