/*
 * The launch screen shows a loading animation, asks for missing Bluetooth, audio and location
 * permissions, and then starts Bluetooth LE setup through a BluetoothLEHandler that is shared via
 * AppData. initBluetoothLE registers listeners for profile, connection, received data and scan
 * events, then starts a scan. A scan hit triggers a connection, but only when exactly one
 * already-connected device has the expected name. Connection status codes and incoming data frames
 * decide when ActivityMain opens or a failure popup appears. All popups share the single mPopup
 * slot, and the flag fields carry state between the listener callbacks.
 */
package lanvivex.hearingaid;

import HearingAid.HearingAidProperty;
import HearingAid.HearingAidProtocol;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.ImageView;

import bluetoothle.BluetoothLEHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import lanvivex.hearingaid.popup.Popup;
import lanvivex.hearingaid.popup.PopupBinaryLongInfo;
import lanvivex.hearingaid.popup.PopupConfirmLongInfo;
import lanvivex.hearingaid.popup.PopupConnectRequest;
import lanvivex.hearingaid.popup.PopupNoticeLongInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityIntro extends Activity {

    final String TAG = getClass().getName();
    /**
     * Local alias of AppData's handler; initBluetoothLE replaces both with a new instance on every
     * call.
     */
    private BluetoothLEHandler mBLEHandler = null;
    /**
     * Permissions still ungranted at creation, filled only on API level 23 and above.
     */
    ArrayList<String> mPermList = new ArrayList<>();


    public Timer mHeadsetDataSendTimer = null;
    public TimerTask mHeadsetDataSendTimerTask = null;

    public Timer mHearingDataSendTimer = null;
    public TimerTask mHearingDataSendTimerTask = null;

    public Timer mCompleteSettingDataTimer = null;
    public TimerTask mCompleteSettingDataTask = null;

    /**
     * Shared by both read tasks: each one resets it to 0 and increments it per request sent.
     */
    public Integer mReadEndCt = 0;
    /**
     * With a cut line of 2, a read task sends at counts 0, 1 and 2 (ticks at 0, 500 and 1000 ms).
     * On the fourth tick the count is 3, so the task stops itself at 1500 ms.
     */
    public final Integer mReadEndCtCutLine = 2;




    /**
     * Keeps connectBluetoothLE from connecting more than once per attempt; failedToConnectDevice
     * clears it.
     */
    private boolean mIsCalledConnectFun = false;
    /**
     * Stays -1 until the first connection callback arrives. completeSettingData reads it to skip
     * navigation after status 2.
     */
    private int mConnectStatus = -1;
    /**
     * Set when headset polling gives up without an answer; onScanFinished checks it to report the
     * failure.
     */
    private boolean mIsGetHeadsetData = false;

    Popup mPopup = null;
    /**
     * Marks that the user left the app while the handler's own request popup was not showing, for
     * example to open Bluetooth settings. onResume then restarts the whole setup.
     */
    private boolean mIsOutOfAppTemp = false;

    /**
     * Holds the profile-connected devices whose name matches HearingAidProperty.DEVICE_NAME(); it
     * is rebuilt on each profile callback.
     */
    ArrayList<BluetoothDevice> mAbleDevices = new ArrayList<>();



    private Handler mDelayHandler = new Handler();
    /**
     * Re-shows the Bluetooth-on request. It is posted 500 ms after the user declines, so the
     * prompt keeps coming back until accepted.
     */
    private Runnable mDelayTask = new Runnable() {
        @Override
        public void run() {
            requestBluetoothOnPopup();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        ImageView loading_img = (ImageView) findViewById(R.id.loading_img);
        // The drawable target lets Glide play the loading resource as an animation, not a still
        // frame.
        GlideDrawableImageViewTarget gifImage = new GlideDrawableImageViewTarget(loading_img);
        Glide.with(this).load(R.drawable.load).into(gifImage);


        // Runtime permission checks apply only above API 22; older versions go straight to
        // Bluetooth setup.
        if (Build.VERSION.SDK_INT > 22) {

            if( ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                mPermList.add(Manifest.permission.BLUETOOTH);

            if( ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
                mPermList.add(Manifest.permission.BLUETOOTH_ADMIN);

            if( ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)
                mPermList.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);

            if( ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                mPermList.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            if( ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                mPermList.add(Manifest.permission.ACCESS_FINE_LOCATION);


            // Request code 1 is not checked in the result callback.
            if (mPermList.size() > 0) {
                mPerms = new String[mPermList.size()];
                // toArray fills the presized array, so mPerms ends up the same length as the list.
                mPerms = mPermList.toArray(mPerms);
                requestPermissions(mPerms, 1);
            }
            else
                initBluetoothLE();
        }
        else
            initBluetoothLE();
    }




    String[] mPerms;
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        // Setup continues whatever grantResults contain.
        initBluetoothLE();
    }


    @Override
    protected void onResume(){
        Log.i("Test","onReSUME");
        super.onResume();
        // The flag is cleared after setup, so one trip out of the app triggers only one restart.
        if(mIsOutOfAppTemp)
        {
            initBluetoothLE();
            mIsOutOfAppTemp = false;
        }
    }


    @Override
    protected void onPause(){
        super.onPause();
        Log.i("Test","onPause");
        // If the handler was never created, the flag keeps its previous value.
        if(mBLEHandler != null) {
            if ( mBLEHandler.is_showed_req_popup){
                mIsOutOfAppTemp = false;
            }else
                mIsOutOfAppTemp = true;
        }
    }


    /**
     * A new handler is built on every call. If Bluetooth is off, only the enable popup is shown
     * and the method returns before any listener or scan is set up.
     */
    public void initBluetoothLE(){

        AppData.GetInstance().mBLEHandler = new BluetoothLEHandler(this);
        mBLEHandler = AppData.GetInstance().mBLEHandler;

        if( mBLEHandler.checkBluetoothOnOff() == false ) {
            requestBluetoothOnPopup();
            return;
        }

        mBLEHandler.setOnProfileListener(new BluetoothLEHandler.OnProfileListener() {

            @Override
            public void onServiceConnected(List<BluetoothDevice> connectedDevices ) {
                // The list is replaced rather than cleared, so earlier callbacks cannot leave
                // stale entries.
                mAbleDevices = new ArrayList<BluetoothDevice>(); // reset

                for( Integer i = 0; i < connectedDevices.size( ); i++) {
                    BluetoothDevice mmBtDevice = connectedDevices.get(i);
                    if (HearingAidProperty.DEVICE_NAME().equals(mmBtDevice.getName()))
                        mAbleDevices.add(mmBtDevice);
                    Log.d("TEST", "Connected from proxy !" + mmBtDevice.getName( ) + ", " + mmBtDevice.getAddress( ) );
                }

                // Outcomes by count: 1 connected and 1 matching opens the profile link. 2
                // connected with 0, 1 or 2 matching shows the multi-device alert. Any other
                // combination, such as 1 connected with 0 matching or 3 connected, does nothing
                // here.
                if( connectedDevices.size() == 1 && mAbleDevices.size() == 1) {
                    mBLEHandler.openBluetoothLB();
                }
                else if( connectedDevices.size() == 2 && mAbleDevices.size() == 2 ) {
                    ableToConnectMultiDeviceAlert();
                }
                else if( connectedDevices.size() == 2 && mAbleDevices.size() == 1)
                    ableToConnectMultiDeviceAlert();

                else if( connectedDevices.size() == 2 && mAbleDevices.size() == 0)
                    ableToConnectMultiDeviceAlert();

            }

            @Override
            public void onServiceDisconnected() {
                mBLEHandler.onDestroy( );
            }
        });


        mBLEHandler.setOnConnectedListener(new BluetoothLEHandler.OnConnectedListener() {
            @Override
            public void onConnected(int status) {
                // All connection state handling runs through setConnectStatus.
                setConnectStatus(status);
        }
        });

        mBLEHandler.setOnReceivedDataListener(new BluetoothLEHandler.OnReceivedDataListener() {
            @Override
            public void onReceivedData(byte[] bytes) {

                ArrayList<String> msgList = new ArrayList<>();

                // Each byte becomes unsigned hex without zero padding: 0x0C gives "c", 0x05 gives
                // "5", 0xAB gives "ab". The index-2 checks below therefore test whether the third
                // byte is 0x0C or 0x0D.
                for( int i = 0 ; i < bytes.length ; i++ ){
                    msgList.add(Integer.toHexString(bytes[i] & 0xFF));
                }

                // A 17-byte frame with 0x0C is headset data and stops its polling timer. Any other
                // length or marker is ignored.
                if( msgList.size() == 17 ){
                    if(msgList.get(2).equals("c")){
                        Log.i("Headset Data", msgList.toString());
                        if(mHeadsetDataSendTimer != null){
                            mHeadsetDataSendTimer.cancel();
                            mHeadsetDataSendTimer = null;
                        }
                        AppData.GetInstance().setHeadsetData(msgList);
                    }
                }
                else if( msgList.size() == 18 && msgList.get(2).equals("d")){
                    Log.i("Hearing Data", msgList.toString());
                    if(mHearingDataSendTimer != null){
                        mHearingDataSendTimer.cancel();
                        mHearingDataSendTimer = null;
                    }
                    AppData.GetInstance().setHearingData(msgList);
                    completeSettingData();
                }
            }
        });


        mBLEHandler.setOnScanListener(new BluetoothLEHandler.OnScanListener() {
            @Override
            public void onScanFinished() {
                // Runs when the scan ends. With no matching device, the connect-request popup
                // appears. With one device, status 0 and headset polling having given up, the
                // failure popup is shown and the flag is cleared so it appears once.
                if( mAbleDevices.size() == 0 ) {
                    unableToConnectDeviceAlert();
                }else if(mIsGetHeadsetData == true && mAbleDevices.size() == 1 && mConnectStatus == 0 ){
                    Log.i("Test","FAILED DEVICE CONNECTED CANT NOT GET HEADSET DATA!!!");
                    failedToConnectDevice();
                    mIsGetHeadsetData = false;
                }
            }

            @Override
            public void onScan(BluetoothDevice device, int rssi) {
                // Every scan hit is stored in AppData. The connection, however, always uses
                // mAbleDevices.get(0), not this scanned device.
                AppData.GetInstance().mBLEDevice = device;
                Log.i("TEST", device.getAddress() + " on Scan!!");
                connectBluetoothLE();
            }
        });

        scanLeDevice( );
    }

    public void connectBluetoothLE() {

        // Scanning is stopped first, and the connect call runs 200 ms later on a Handler bound to
        // the calling thread's looper.
        if( mAbleDevices != null && mAbleDevices.size() == 1 && !mIsCalledConnectFun ) {
            mIsCalledConnectFun = true;

            final BluetoothDevice mmBtDevice = mAbleDevices.get(0);
            mBLEHandler.scanLeDevice(false);
            final ActivityIntro intro = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBLEHandler.connect(intro, mmBtDevice);
                }
            }, 200); // delay 200 ms

        }
    }

    private void scanLeDevice( ) {

        Log.i("TEST", "scanLeDevice is called at ActivityIntro");
        // Before initBluetoothLE has run, the handler is null and no scan starts.
        if( mBLEHandler != null ) {
            Log.i("TEST", "scanLeDevice is called mBLEHandelr is not null at ActivityIntro");
            mBLEHandler.scanLeDevice(true);
        }
    }


    /**
     * Polls for headset data every 500 ms on a Timer thread by sending GetReadData(1) requests. A
     * 17-byte reply in the data listener cancels the timer early.
     */
    private void readHeadsetData(){
        Log.i("TEST","READHEADSET DATA CELLEAD");
        mReadEndCt = 0;
        mHeadsetDataSendTimerTask = new TimerTask( ){
            @Override
            public void run( ) {

                    if ( mReadEndCt > mReadEndCtCutLine ){
                        if( mHeadsetDataSendTimer != null ) {
                            mHeadsetDataSendTimer.cancel();
                            mHeadsetDataSendTimer = null;
                            Log.i("TEST","CAN NOT READ DATA");
                            // Set only if the timer was still live, so a reply that cancelled it
                            // first prevents the failure flag.
                            mIsGetHeadsetData = true;
                        }
                    }else{
                        byte[] sendMsg = HearingAidProtocol.GetReadData(1);
                        mBLEHandler.sendData(sendMsg);
                        mReadEndCt++;
                    }

            }};

        mHeadsetDataSendTimer = new Timer( );
        mHeadsetDataSendTimer.schedule(mHeadsetDataSendTimerTask, 0, 500);

    }

    /**
     * Same polling scheme with GetReadData(2), ended by an 18-byte reply. Giving up here sets no
     * flag and shows no popup.
     */
    private void readHearingData(){
        mReadEndCt = 0;
        mHearingDataSendTimerTask = new TimerTask( ){
            @Override
            public void run( ) {
                if ( mReadEndCt > mReadEndCtCutLine ){
                    if( mHearingDataSendTimer != null ) {
                        mHearingDataSendTimer.cancel();
                        mHearingDataSendTimer = null;
                    }
                }else {
                    byte[] sendMsg = HearingAidProtocol.GetReadData(2);
                    mBLEHandler.sendData(sendMsg);
                    mReadEndCt++;
                }
            }};

        mHearingDataSendTimer = new Timer( );
        mHearingDataSendTimer.schedule(mHearingDataSendTimerTask, 0, 500);
    }

    public void setConnectStatus(int status){
        // The status is stored before the switch, so completeSettingData, called later by a timer
        // or delayed task, sees the newest value.
        mConnectStatus = status;
        switch( status ) {
            // Status 0 only stops scanning; any failure is reported later by onScanFinished.
            case 0:
                Log.i("TEST","setConnectStatus+  "+ status);
                mBLEHandler.scanLeDevice(false);
                break;
            case 1:
                mBLEHandler.scanLeDevice(false);
                // Status 1 arms a 12-second fallback that opens ActivityMain even if no hearing
                // data frame arrives.
                mCompleteSettingDataTask = new TimerTask( ){
                    @Override
                    public void run( ) {
                        completeSettingData();
                    }
                };
                mCompleteSettingDataTimer = new Timer( );
                mCompleteSettingDataTimer.schedule(mCompleteSettingDataTask, 12000);
                break;
            case 2:
                // Status 2 tears down the handler. Because mConnectStatus is now 2, every later
                // completeSettingData call does nothing.
                mBLEHandler.onDestroy();
                failedToConnectDevice();
                break;
            case 3:
                // Status 3 opens ActivityMain after 200 ms.
                new Handler().postDelayed(new Runnable( ) {
                    @Override
                    public void run( ) {
                        completeSettingData();
                    }
                }, 200);
                break;
            case 4:
                // Status 4 cancels the 12-second fallback if it is still pending.
                if( mCompleteSettingDataTimer != null ){
                    mCompleteSettingDataTimer.cancel();
                    mCompleteSettingDataTimer = null;
                }
                break;
            default:
                break;
        }
    }
    private void removePopup( )
    {
        // Runs at once when called on the UI thread and is queued otherwise. The listener is
        // detached before the reference is dropped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mPopup != null ) {
                    mPopup.removeContentFromContainer();
                    mPopup.setListener(null);
                    mPopup = null;
                }
            }
        });
    }
    /**
     * Confirming opens Bluetooth settings, and onResume then reruns setup. Declining re-posts this
     * popup after 500 ms.
     */
    private void requestBluetoothOnPopup(){

        removePopup();
        // The popup is built here, but its content is set up and attached on the UI thread below.
        mPopup = new PopupBinaryLongInfo(this, "root_layout");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPopup.initInterface();
                mPopup.setTitle("Bluetooth permission request");
                mPopup.setInfo("CLEAN VOICE App wants to turn on Bluetooth. Would you like to turn on?");

                mPopup.setListener(new Popup.Listener() {
                    @Override
                    public void didSelect(Popup popup, Boolean confirmed) {
                        removePopup();
                        if( confirmed ) openBluetoothSettings( );
                        else mDelayHandler.postDelayed(mDelayTask, 500);
                    }
                });
                mPopup.addContentToContainer();
            }
        });
    }

    /**
     * Either button opens Bluetooth settings, because the confirmed flag is not examined.
     */
    private void unableToConnectDeviceAlert() {

        removePopup();
        mPopup = new PopupConnectRequest(this, "root_layout");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPopup.initInterface();

                mPopup.setListener(new Popup.Listener() {
                    @Override
                    public void didSelect(Popup popup, Boolean confirmed) {
                        removePopup();
                        openBluetoothSettings( );
                    }
                });
                mPopup.addContentToContainer();
            }
        });

    }


    /**
     * Shown when two devices are profile-connected; like the connect request, any choice leads to
     * Bluetooth settings.
     */
    private void ableToConnectMultiDeviceAlert() {

        removePopup();
        mPopup = new PopupConfirmLongInfo(this, "root_layout");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPopup.initInterface();

                mPopup.setListener(new Popup.Listener() {
                    @Override
                    public void didSelect(Popup popup, Boolean confirmed) {
                        removePopup();
                        openBluetoothSettings( );
                    }
                });
                mPopup.addContentToContainer();
            }
        });

    }

    /**
     * Reached from a hearing data frame, the status 1 fallback and the status 3 delay. Nothing
     * stops more than one of these from starting ActivityMain, and this activity is not finished.
     */
    private void completeSettingData(){
        if(mConnectStatus != 2) {

            Intent intent = new Intent(ActivityIntro.this, ActivityMain.class);
            startActivity(intent);
        }
    }

    private void failedToConnectDevice() {

        removePopup();
        mPopup = new PopupNoticeLongInfo(this, "root_layout");
        // Clearing the guard lets a later scan hit start a new connection attempt.
        mIsCalledConnectFun = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPopup.initInterface();
                mPopup.setTitle("Notice");
                mPopup.setInfo("Connection is not completed.\nPlease press the jog key twice then rerun CLEAN VOICE App.");

                mPopup.setListener(new Popup.Listener() {
                    @Override
                    public void didSelect(Popup popup, Boolean confirmed) {
                        removePopup();
                        // Dismissing the notice sends the task back, finishes the activity and
                        // ends the whole process.
                        moveTaskToBack(true);
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                mPopup.addContentToContainer();
            }
        });

    }

    private void openBluetoothSettings( ) {
        // Opens the system Bluetooth settings screen. Coming back triggers onResume, which
        // restarts setup when mIsOutOfAppTemp is set.
        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
        mBLEHandler.onDestroy();
        finish();
        android.os.Process.killProcess(android.os.Process.myPid()) ;

    }
}
