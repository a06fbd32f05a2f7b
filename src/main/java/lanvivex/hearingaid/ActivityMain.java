/*
 * Runs the main control screen for a headset that is reached over Bluetooth LE through the shared
 * handler held in AppData. Each user action builds a command with HearingAidProtocol, sends it,
 * and re-registers mBLEHandlerReceivedListener. That listener sorts replies by length and marker
 * byte, stores them in AppData, and redraws the mode, alarm and sound controls from the stored
 * container. Timers poll the headset until a reply arrives, and short Handler delays lock controls
 * while a change settles. onCreate binds the views and starts the first read; 1500 ms later it
 * draws whatever data AppData holds by then.
 */
package lanvivex.hearingaid;

import HearingAid.HeadsetDataContainer;
import HearingAid.HearingAidProtocol;

import _Library._View._View;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import bluetoothle.BluetoothLEHandler;

import lanvivex.hearingaid.popup.Popup;
import lanvivex.hearingaid.popup.PopupBinaryShortInfo;
import lanvivex.hearingaid.popup.PopupWaiting;
import lanvivex.hearingaid.popup.PopupNoticeLongInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ViewSideMenu.Listener so that side-menu picks arrive in didOccurEvent, which opens
 * the chosen page and pushes it onto AppData's sub-view stack for onBackPressed to close.
 */
public class ActivityMain extends Activity implements ViewSideMenu.Listener {

	final String TAG = getClass().getName();
	
	/**
	 * Mode codes 0 to 3 are passed both to HearingAidProtocol.GetMode and to initMode, so each
	 * button's command and its highlight use the same value.
	 */
	public final Integer MODE_INDOOR = 0;
	public final Integer MODE_OUTDOOR = 1;
	public final Integer MODE_TRAFFIC = 2;
	public final Integer MODE_PRESET01 = 3;
	
	/**
	 * Side codes are passed to the protocol builders, and are the only values ever assigned to
	 * mSetSide, so the == checks against these fields compare the same objects.
	 */
	private final Integer SET_SIDE_LEFT = 0;
	private final Integer SET_SIDE_RIGHT = 1;
	
	/**
	 * Set up by readHeadsetData. A matching reply or the send limit cancels it and sets both
	 * fields back to null.
	 */
	public Timer mHeadsetDataSendTimer = null;
	public TimerTask mHeadsetDataSendTimerTask = null;
	
	/**
	 * Set up by readHearingData. It is stopped by an 18-byte reply or by the send limit.
	 */
	public Timer mHearingDataSendTimer = null;
	public TimerTask mHearingDataSendTimerTask = null;
		
	/**
	 * Holds the timer of the latest long press on the traffic or outdoor button.
	 */
	public Timer mDSPTestTimer = null;
	public TimerTask enterDSPTestModeTask = null;
	public TimerTask closePopupTask = null;
	
	/**
	 * Counts sends for whichever polling loop is running; both loops reset it to 0 when they
	 * start. With a cut line of 1, each loop sends twice and stops on its third tick, because the
	 * check is a strict greater-than.
	 */
	public Integer mReadEndCt = 0;
	public Integer mReadEndCtCutLine = 1; 
	
	/*******************************************************************************************
	 * Component Declaration
	 *******************************************************************************************/	
	ViewSideMenu			mViewSideMenu;
	ViewMySetting			mViewMySetting;
	ViewAudiogram			mViewAudiogram;
	ViewDataSheet			mViewDataSheet;
	
	Button					mSideMenuBtn;
	Button					mAntiLostSetBtn;
	Button					mInDoorModeBtn;
	Button					mTrafficModeBtn;
	Button					mOutDoorModeBtn;
	Button					mPreset01ModeBtn;
	
	Button					mSetLeftControlBtn;
	Button					mSetRightControlBtn;
	
	SeekBar					mVolumeSkb;
	SeekBar					mTrebleSkb;	
	SeekBar					mBassSkb;
	
	/**********************************************************
	 * Connect State Notice Component
	 **********************************************************/
	RelativeLayout		mConnectStateImgView;
	TextView			mConnectStateInfoTxtView;
	
	/**********************************************************
	 * Control Ear Volume Info Component
	 **********************************************************/	
	RelativeLayout			mToastInfoFrmView;
	TextView				mToastInfoTypeTxtView;
	TextView				mToastInfoSideTxtView;
	TextView				mToastInfoValueTxtView;
	
	/**********************************************************
	 * Variable Declaration
	 **********************************************************/	
	private Integer			mSetSide;

	/*******************************************************************************************
	 * Onclick Listener
	 *******************************************************************************************/
	Popup			mPopup = null;

	/**
	 * Both long-press flags must be true when check_headset_certi_mode runs. check_first_load is
	 * true only between initInterface and the first full headset reply, so hearing data is
	 * requested once.
	 */
	boolean			is_pressed_traffic_btn = false;
	boolean			is_pressed_outdoor_btn =false;
	boolean			is_called_check_test_mode = false;
	boolean 		check_first_load = false;
	
	View.OnClickListener onClickListener_MenuBtn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onClick_MenuBtn(v);
		}
	};	
	
	View.OnClickListener onClickListener_AntiLostSetBtn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onClick_AntiLostSetBtn(v);
			// Locks the switch for 1000 ms so one tap sends one command; the posted runnable turns
			// it back on.
			mAntiLostSetBtn.setEnabled(false);
			mAntiLostSetBtn.setClickable(false);
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run() 
				{
					mAntiLostSetBtn.setEnabled(true);
					mAntiLostSetBtn.setClickable(true);
				}
			}, 1000);
		}
	};	
	
	View.OnClickListener onClickListener_SetModeBtn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onClick_SetModeBtn(v);
		}
	};		
	
	View.OnClickListener onClickListener_SetSoundSideBtn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onClick_SetSoundSideBtn(v);
		}
	};	
	
	SeekBar.OnSeekBarChangeListener onListener_SetSoundSkb = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			onProgressChange_SetSoundSkb(seekBar);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
			onStartTrackingTouch_SetSoundSkb(seekBar);
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) 
		{
			// Controls are locked before the value is sent and unlocked 1000 ms later, which keeps
			// mode and alarm commands from going out alongside the sound command.
			setDisableSeekbar(seekBar, true);
			onStopTrackingTouch_SetSoundSkb(seekBar);
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run() 
				{
					setDisableSeekbar(seekBar, false);
				}
			}, 1000);
		}		
	};
	
	/*******************************************************************************************
	 * Onclick Function
	 *******************************************************************************************/
	public void onClick_MenuBtn(View v)
	{
		// A new side menu is built on every tap. This activity receives its events through
		// didOccurEvent.
		mViewSideMenu = new ViewSideMenu(this, "root_layout");
		// The listener is set before the menu is built and shown, so events from its first
		// interaction reach didOccurEvent.
		mViewSideMenu.listener = this;
		mViewSideMenu.initInterface();
		mViewSideMenu.addContentToContainer();
	}
	
	public void onClick_AntiLostSetBtn(View v)
	{
		byte mmSendMsg[];
		// isSelected is set only by initAntiLostAlarm, so a switch that shows on sends 0 and one
		// that shows off sends 1. The switch image is not changed here; it changes when the
		// alarm-state reply or full data arrives.
		if(mAntiLostSetBtn.isSelected() == true)
		{
			mmSendMsg = HearingAidProtocol.GetAntiLostAlram(0);
		}
		else
		{
			mmSendMsg = HearingAidProtocol.GetAntiLostAlram(1);
		}
		
		if(mmSendMsg != null)
		{
			AppData.GetInstance().mBLEHandler.sendData(mmSendMsg);
			AppData.GetInstance().mBLEHandler.setOnReceivedDataListener(mBLEHandlerReceivedListener);
			// Polls for the alarm state until the 6-byte reply cancels the loop.
			readHeadsetData(1);
		}
	}
	
	public void onClick_SetModeBtn(View v)
	{
		byte[] mmSendMsg = null;
		
		// The tapped button is highlighted at once through initMode, before the headset replies. A
		// view that matches no button leaves the message null, but the controls still lock below.
		if(v.equals(mInDoorModeBtn) == true)
		{
			mmSendMsg = HearingAidProtocol.GetMode(MODE_INDOOR);
			initMode(MODE_INDOOR);
		}
		else if(v.equals(mOutDoorModeBtn) == true)
		{
			mmSendMsg = HearingAidProtocol.GetMode(MODE_OUTDOOR);
			initMode(MODE_OUTDOOR);
		}
		else if(v.equals(mTrafficModeBtn) == true)
		{
			mmSendMsg = HearingAidProtocol.GetMode(MODE_TRAFFIC);
			initMode(MODE_TRAFFIC);
		}
		else if(v.equals(mPreset01ModeBtn) == true)
		{
			mmSendMsg = HearingAidProtocol.GetMode(MODE_PRESET01);
			initMode(MODE_PRESET01);
		}
		
		if(mmSendMsg != null)
		{
			// The waiting popup goes up before sending. The full-data reply removes it, or the
			// polling loop removes it once it reaches its send limit.
			waitToSetMode();
			AppData.GetInstance().mBLEHandler.sendData(mmSendMsg);
			AppData.GetInstance().mBLEHandler.setOnReceivedDataListener(mBLEHandlerReceivedListener);
			readHeadsetData(0);
		}
		
		// Mode buttons, the side menu and the alarm switch stay locked for 2000 ms. The seekbars
		// are not part of this set.
		setControlMenu_Enablity(false);
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				setControlMenu_Enablity(true);	
			}
		}, 2000);
	}
	
	public void onClick_SetSoundSideBtn(View v)
	{
		// Redraws the side buttons and loads that side's stored values into the seekbars.
		// setProgress also fires onProgressChanged, which only refreshes the toast texts while the
		// toast is hidden.
		if(v.equals(mSetLeftControlBtn) == true)
		{
			mSetSide = SET_SIDE_LEFT;
			initSide(mSetSide);
		}
		else if(v.equals(mSetRightControlBtn) == true)
		{
			mSetSide = SET_SIDE_RIGHT;
			initSide(mSetSide);
		}
		initSoundControl(mSetSide, AppData.GetInstance().getHeadsetData());
	}
	
	/**
	 * When check is true, the controls are locked, and the bar passed in only decides which two
	 * other bars get full alpha. When check is false, the controls are unlocked and alpha is left
	 * as it is.
	 */
	public void setDisableSeekbar(SeekBar seekBar, boolean check)
	{
		if(check == true)
		{
			mTrebleSkb.setEnabled(false);
			mBassSkb.setEnabled(false);
			mVolumeSkb.setEnabled(false);
			mAntiLostSetBtn.setEnabled(false);	
			
			mOutDoorModeBtn.setClickable(false);
			mInDoorModeBtn.setClickable(false);
			mTrafficModeBtn.setClickable(false);
			mPreset01ModeBtn.setClickable(false);
			
			mOutDoorModeBtn.setEnabled(false);
			mInDoorModeBtn.setEnabled(false);
			mTrafficModeBtn.setEnabled(false);
			mPreset01ModeBtn.setEnabled(false);
			
			if(seekBar.equals(mVolumeSkb) == true)
			{
				mTrebleSkb.getProgressDrawable().setAlpha(255);
				mBassSkb.getProgressDrawable().setAlpha(255);
			}
			else if(seekBar.equals(mBassSkb) == true)
			{
				mTrebleSkb.getProgressDrawable().setAlpha(255);
				mVolumeSkb.getProgressDrawable().setAlpha(255);
			}
			else if(seekBar.equals(mTrebleSkb) == true)
			{
				mVolumeSkb.getProgressDrawable().setAlpha(255);
				mBassSkb.getProgressDrawable().setAlpha(255);
			}
		}
		else
		{
			mAntiLostSetBtn.setEnabled(true);
			mTrebleSkb.setEnabled(true);
			mBassSkb.setEnabled(true);
			mVolumeSkb.setEnabled(true);
			
			mOutDoorModeBtn.setClickable(true);
			mInDoorModeBtn.setClickable(true);
			mTrafficModeBtn.setClickable(true);
			mPreset01ModeBtn.setClickable(true);
			
			mOutDoorModeBtn.setEnabled(true);
			mInDoorModeBtn.setEnabled(true);
			mTrafficModeBtn.setEnabled(true);
			mPreset01ModeBtn.setEnabled(true);
		}
	}
	
	/**
	 * Locks the same controls as setDisableSeekbar(true) but leaves alpha alone. It runs when a
	 * side-menu page opens, and onBackPressed undoes it through UnBlockAllComponents.
	 */
	void BlockAllComponents(){
		Log.i("test", "called BlockAllComponents");
		mTrebleSkb.setEnabled(false);
		mBassSkb.setEnabled(false);
		mVolumeSkb.setEnabled(false);
		mAntiLostSetBtn.setEnabled(false);
		
		mOutDoorModeBtn.setClickable(false);
		mInDoorModeBtn.setClickable(false);
		mTrafficModeBtn.setClickable(false);
		mPreset01ModeBtn.setClickable(false);
		
		mOutDoorModeBtn.setEnabled(false);
		mInDoorModeBtn.setEnabled(false);
		mTrafficModeBtn.setEnabled(false);
		mPreset01ModeBtn.setEnabled(false);
	}
	
	void UnBlockAllComponents(){
		Log.i("test", "called UnBlockAllComponents");
		mTrebleSkb.setEnabled(true);
		mBassSkb.setEnabled(true);
		mVolumeSkb.setEnabled(true);
		mAntiLostSetBtn.setEnabled(true);
		
		mOutDoorModeBtn.setClickable(true);
		mInDoorModeBtn.setClickable(true);
		mTrafficModeBtn.setClickable(true);
		mPreset01ModeBtn.setClickable(true);
		
		mOutDoorModeBtn.setEnabled(true);
		mInDoorModeBtn.setEnabled(true);
		mTrafficModeBtn.setEnabled(true);
		mPreset01ModeBtn.setEnabled(true);
	}
	
	public void onStartTrackingTouch_SetSoundSkb(SeekBar seekBar)
	{
		initToastInfo(seekBar);
		// The toast texts are filled before the toast is shown, so it never appears with stale
		// values.
		mToastInfoFrmView.setVisibility(View.VISIBLE);
	}
	
	public void onProgressChange_SetSoundSkb(SeekBar seekBar)
	{
		initToastInfo(seekBar);
	}
	
	public void onStopTrackingTouch_SetSoundSkb(SeekBar seekBar)
	{
		mToastInfoFrmView.setVisibility(View.GONE);

		// The shared container is changed in place and then written back, so the change is kept
		// even when no reply comes. For example, releasing the treble bar at 7 on the right side
		// sets mRightTreble to 7 and sends GetTreble(1, 7).
		HeadsetDataContainer mmDataCont = AppData.GetInstance().getHeadsetData();
		Integer mmValue = seekBar.getProgress();
		
		if(mSetSide == SET_SIDE_LEFT)
		{
			if(seekBar.equals(mVolumeSkb) == true)
			{
				mmDataCont.mLeftVolume = mmValue;
				
				byte[] mmSendMsg = HearingAidProtocol.GetVolume(SET_SIDE_LEFT, mmValue);
				AppData.GetInstance().mBLEHandler.sendData(mmSendMsg);
				AppData.GetInstance().mBLEHandler.setOnReceivedDataListener(mBLEHandlerReceivedListener);
			}
			else if(seekBar.equals(mTrebleSkb) == true)
			{
				mmDataCont.mLeftTreble = mmValue;
				
				byte[] mmSendMsg = HearingAidProtocol.GetTreble(SET_SIDE_LEFT, mmValue);
				AppData.GetInstance().mBLEHandler.sendData(mmSendMsg);
				AppData.GetInstance().mBLEHandler.setOnReceivedDataListener(mBLEHandlerReceivedListener);
			}
			else if(seekBar.equals(mBassSkb) == true)
			{
				mmDataCont.mLeftBass = mmValue;
				
				byte[] mmSendMsg = HearingAidProtocol.GetBass(SET_SIDE_LEFT, mmValue);
				AppData.GetInstance().mBLEHandler.sendData(mmSendMsg);
				AppData.GetInstance().mBLEHandler.setOnReceivedDataListener(mBLEHandlerReceivedListener);
			}
		}
		else if(mSetSide == SET_SIDE_RIGHT)
		{
			if(seekBar.equals(mVolumeSkb) == true)
			{
				mmDataCont.mRightVolume = mmValue;
				
				byte[] mmSendMsg = HearingAidProtocol.GetVolume(SET_SIDE_RIGHT, mmValue);
				AppData.GetInstance().mBLEHandler.sendData(mmSendMsg);
				AppData.GetInstance().mBLEHandler.setOnReceivedDataListener(mBLEHandlerReceivedListener);
			}
			else if(seekBar.equals(mTrebleSkb) == true)
			{
				mmDataCont.mRightTreble = mmValue;
				
				byte[] mmSendMsg = HearingAidProtocol.GetTreble(SET_SIDE_RIGHT, mmValue);
				AppData.GetInstance().mBLEHandler.sendData(mmSendMsg);
				AppData.GetInstance().mBLEHandler.setOnReceivedDataListener(mBLEHandlerReceivedListener);
			}
			else if(seekBar.equals(mBassSkb) == true)
			{
				mmDataCont.mRightBass = mmValue;
				
				byte[] mmSendMsg = HearingAidProtocol.GetBass(SET_SIDE_RIGHT, mmValue);
				AppData.GetInstance().mBLEHandler.sendData(mmSendMsg);
				AppData.GetInstance().mBLEHandler.setOnReceivedDataListener(mBLEHandlerReceivedListener);
			}
		}
		
		// This also runs when mSetSide matches neither side, in which case nothing is sent and the
		// container is written back unchanged.
		AppData.GetInstance().setHeadsetData(mmDataCont);	
	}
	
	/**
	 * Left and right are shown in different text colours. For the right side with the treble bar
	 * at 7, this gives "TREBLE", "RIGHT" and "7". A side or bar that matches nothing leaves that
	 * text empty.
	 */
	public void initToastInfo(SeekBar seekBar)
	{
		String mmSide = "";
		String mmType = "";
		if(mSetSide == SET_SIDE_LEFT)
		{
			mmSide = "LEFT";
			mToastInfoSideTxtView.setTextColor(Color.argb(255, 0, 169, 157));
		}
		else if(mSetSide == SET_SIDE_RIGHT)
		{
			mmSide = "RIGHT";
			mToastInfoSideTxtView.setTextColor(Color.argb(255, 161, 92, 162));
		}
		
		if(seekBar.equals(mVolumeSkb) == true)
		{
			mmType = "VOLUME";
		}
		else if(seekBar.equals(mTrebleSkb) == true)
		{
			mmType = "TREBLE";
		}
		else if(seekBar.equals(mBassSkb) == true)
		{
			mmType = "BASS";
		}
		
		String mmValue = "" + seekBar.getProgress();
		
		mToastInfoTypeTxtView.setText(mmType);
		mToastInfoSideTxtView.setText(mmSide);
		mToastInfoValueTxtView.setText(mmValue);
	}
	
	/*******************************************************************************************
	 * Override Function
	 *******************************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Resets the send counter before initInterface starts the first polling loop.
		mReadEndCt = 0;
		initInterface();
		
		// Draws the controls from whatever AppData holds 1500 ms after start. The full-data reply
		// calls initHeadsetData again with fresh values.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				initHeadsetData();
			}
		}, 1500);
	}	
	
	/*******************************************************************************************
	 * Init Function
	 *******************************************************************************************/
	public void initInterface()
	{
		// The side has to be set before any method that reads mSetSide runs.
		mSetSide = SET_SIDE_LEFT;
		// The first send comes after 500 ms. By then the findViewById calls below in this same
		// call have already bound the views.
		readHeadsetData(0);
		check_first_load = true;
		mSideMenuBtn					= (Button) 					findViewById(R.id.side_menu_btn);
		mConnectStateImgView			= (RelativeLayout) 			findViewById(R.id.connect_state_img_view);
		mConnectStateInfoTxtView		= (TextView) 				findViewById(R.id.connect_state_info_txt_view);
		
		mAntiLostSetBtn 				= (Button) 					findViewById(R.id.anti_lost_set_btn);
		mInDoorModeBtn 					= (Button) 					findViewById(R.id.in_door_mode_btn);
		mOutDoorModeBtn 				= (Button) 					findViewById(R.id.out_door_mode_btn);
		mTrafficModeBtn 				= (Button) 					findViewById(R.id.traffic_mode_btn);
		mPreset01ModeBtn 				= (Button) 					findViewById(R.id.preset_01_mode_btn);
		
		mSetLeftControlBtn				= (Button) 					findViewById(R.id.set_left_control_btn);
		mSetRightControlBtn 			= (Button) 					findViewById(R.id.set_right_control_btn);
		
		mVolumeSkb 						= (SeekBar) 				findViewById(R.id.volume_skb);
		mTrebleSkb 						= (SeekBar) 				findViewById(R.id.treble_skb);
		mBassSkb 						= (SeekBar) 				findViewById(R.id.base_skb);
		
		mToastInfoFrmView				= (RelativeLayout)			findViewById(R.id.toast_info_frm_view);	
		mToastInfoTypeTxtView			= (TextView)				findViewById(R.id.toast_info_type_txt_view);	
		mToastInfoSideTxtView			= (TextView)				findViewById(R.id.toast_info_side_txt_view);
		mToastInfoValueTxtView			= (TextView)				findViewById(R.id.toast_info_value_txt_view);
		
		mSideMenuBtn.setOnClickListener(onClickListener_MenuBtn);
		// Shows "Connected" until the first connection callback says otherwise.
		mConnectStateInfoTxtView.setText("Connected");
		
		mAntiLostSetBtn.setOnClickListener(onClickListener_AntiLostSetBtn);
		mInDoorModeBtn.setOnClickListener(onClickListener_SetModeBtn);
		mOutDoorModeBtn.setOnClickListener(onClickListener_SetModeBtn);
		mPreset01ModeBtn.setOnClickListener(onClickListener_SetModeBtn);
		mTrafficModeBtn.setOnClickListener(onClickListener_SetModeBtn);
		
		mSetLeftControlBtn.setOnClickListener(onClickListener_SetSoundSideBtn);
		mSetRightControlBtn.setOnClickListener(onClickListener_SetSoundSideBtn);
		
		mVolumeSkb.setOnSeekBarChangeListener(onListener_SetSoundSkb);
		mTrebleSkb.setOnSeekBarChangeListener(onListener_SetSoundSkb);
		mBassSkb.setOnSeekBarChangeListener(onListener_SetSoundSkb);
		
		// These listeners replace any listeners left on the shared handler.
		AppData.GetInstance().mBLEHandler.setOnConnectedListener(mBLEHandlerConnectedListener);
		AppData.GetInstance().mBLEHandler.setOnReceivedDataListener(mBLEHandlerReceivedListener);
		
		// Long presses on traffic and outdoor buttons are part of the DSP test mode entry check
		mTrafficModeBtn.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning false lets the normal click follow, so the traffic mode command is
				// sent too. The check runs at 1000 ms, and the popup is closed at 2000 ms.
				is_pressed_traffic_btn = true;
				// Each long press replaces mDSPTestTimer. ClosePopupTask cancels whichever timer
				// the field holds when it runs at 2000 ms.
				mDSPTestTimer = new Timer();
	            enterDSPTestModeTask = new EnterDSPTestModeTask();
	            mDSPTestTimer.schedule(enterDSPTestModeTask,1000);
	            closePopupTask = new ClosePopupTask();
	            mDSPTestTimer.schedule(closePopupTask,2000);
				return false;
			}
		});
		
		
		
		mOutDoorModeBtn.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The check runs at 550 ms. Because each check clears both flags, both buttons
				// must be held before the first check fires. For example, outdoor at 0 ms and
				// traffic at 300 ms meet at the 550 ms check. This path schedules no popup-close
				// task.
				is_pressed_outdoor_btn = true;
				mDSPTestTimer = new Timer();
	            enterDSPTestModeTask = new EnterDSPTestModeTask();
	            mDSPTestTimer.schedule(enterDSPTestModeTask,550);	
				return false;
			}
		});
	}
	
	public void initHeadsetData()
	{
		// The controls are drawn only when a container exists. The seekbars and the alarm switch
		// are always locked for 500 ms, with full alpha, so a redraw is not taken for a user
		// change.
		Log.i("Test","initHeadsetData called");
		HeadsetDataContainer mmHeadsetDataCont = AppData.GetInstance().getHeadsetData();
		if(mmHeadsetDataCont != null)
		{
			Integer mmAntiLostAlarmState = mmHeadsetDataCont.mAntiLost;
			Integer mmMode = mmHeadsetDataCont.mMode;
			initAntiLostAlarm(mmAntiLostAlarmState);
			initMode(mmMode);
			initSoundControl(mSetSide, mmHeadsetDataCont);
			initSide(mSetSide);		
		}
		mVolumeSkb.setEnabled(false);
		mTrebleSkb.setEnabled(false);
		mBassSkb.setEnabled(false);
		mAntiLostSetBtn.setEnabled(false);
		
		mTrebleSkb.getProgressDrawable().setAlpha(255);
		mVolumeSkb.getProgressDrawable().setAlpha(255);
		mBassSkb.getProgressDrawable().setAlpha(255);
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				mVolumeSkb.setEnabled(true);
				mTrebleSkb.setEnabled(true);
				mBassSkb.setEnabled(true);
				mAntiLostSetBtn.setEnabled(true);
			}
		}, 500);
	}
	
	public void initAntiLostAlarm(Integer isOnState)
	{
		// The Integer is unboxed for the comparison, so any value other than 1 shows the switch as
		// off.
		if(isOnState == 1)
		{
			mAntiLostSetBtn.setSelected(true);
			mAntiLostSetBtn.setBackgroundResource(R.drawable.switch_on);
		}
		else
		{
			mAntiLostSetBtn.setSelected(false);
			mAntiLostSetBtn.setBackgroundResource(R.drawable.switch_off);
		}
	}
	
	public void initSide(Integer side)
	{
		// Both buttons are reset to off, then the chosen one is turned on; an unknown side leaves
		// both off.
		mSetLeftControlBtn.setBackgroundResource(R.drawable.left_off);
		mSetRightControlBtn.setBackgroundResource(R.drawable.right_off);
		
		if (side == SET_SIDE_LEFT)
		{
			mSetLeftControlBtn.setBackgroundResource(R.drawable.left_on);
			
		}
		else if (side == SET_SIDE_RIGHT)
		{
			mSetRightControlBtn.setBackgroundResource(R.drawable.right_on);
		}
	}
	
	/**
	 * Runs on the thread of mDSPTestTimer, not the UI thread. The stored container is dereferenced
	 * without a null check.
	 */
	public void check_headset_certi_mode(){
		// Runs on the timer thread of mDSPTestTimer. It reads the seven stored values once per
		// check.
		HeadsetDataContainer mmDataCont = AppData.GetInstance().getHeadsetData();	
		int lost = mmDataCont.mAntiLost;
		int left_vol = mmDataCont.mLeftVolume;
		int left_treble = mmDataCont.mLeftTreble;
		int left_bass = mmDataCont.mLeftBass;
		int right_vol = mmDataCont.mRightVolume;
		int right_treble = mmDataCont.mRightTreble;
		int right_bass = mmDataCont.mRightBass;
		
		Log.i("TEST", "is_pressed_outdoor_btn : "+is_pressed_outdoor_btn);
		Log.i("TEST", "is_pressed_traffic_btn : "+is_pressed_traffic_btn);
		
		// The DSP command is sent only when the stored values are exactly anti-lost 1, both
		// volumes 1, both trebles 2 and both basses 5, and both long-press flags are set.
		if(lost == 1 && left_vol == 1 && left_treble == 2 && left_bass == 5 && right_vol == 1 && right_treble == 2 && right_bass ==5 && is_pressed_outdoor_btn && is_pressed_traffic_btn)
		{
			is_called_check_test_mode = true;
		}
		// Both branches clear the press flags, so each check uses up the presses whether or not
		// the command was sent.
		if(is_called_check_test_mode)
		{
			byte[] mmSendMsg = HearingAidProtocol.SetDSPMode();
			AppData.GetInstance().mBLEHandler.sendData(mmSendMsg);
			ArrayList<String> msgList = new ArrayList<String>();
			// Builds an unpadded hex list for the log only; the bytes already went out above.
			for(int i = 0; i < mmSendMsg.length ; i++){
				msgList.add(Integer.toHexString(mmSendMsg[i] & 0xff));
			}
			Log.i("TEST", "Enter DSP CMD :  "+msgList.toString());
			is_pressed_traffic_btn = false;
			is_pressed_outdoor_btn = false;
			is_called_check_test_mode = false;
		}
		else
		{
			is_pressed_outdoor_btn = false;
			is_pressed_traffic_btn = false;
		}		
	}
	
	public void initMode(Integer mode)
	{
		// Same pattern as initSide: all four buttons are reset, then the matching one is turned
		// on; an unknown mode leaves all four off.
		mInDoorModeBtn.setBackgroundResource(R.drawable.indoor_off);
		mOutDoorModeBtn.setBackgroundResource(R.drawable.outdoor_off);
		mTrafficModeBtn.setBackgroundResource(R.drawable.traffic_off);
		mPreset01ModeBtn.setBackgroundResource(R.drawable.preset_off);			
		
		if(mode == MODE_INDOOR)
		{
			mInDoorModeBtn.setBackgroundResource(R.drawable.indoor_on);
		}
		else if(mode == MODE_OUTDOOR)
		{
			mOutDoorModeBtn.setBackgroundResource(R.drawable.outdoor_on);
		}
		else if(mode == MODE_TRAFFIC)
		{
			mTrafficModeBtn.setBackgroundResource(R.drawable.traffic_on);
		}
		else if(mode == MODE_PRESET01)
		{
			mPreset01ModeBtn.setBackgroundResource(R.drawable.preset_on);
		}
	}
	
	/**
	 * The bars show only the chosen side, but all six values are unboxed first, so a null field
	 * fails even for the side that is not shown. SeekBar.setProgress clamps each value to the
	 * bar's range.
	 */
	public void initSoundControl(Integer side, HeadsetDataContainer dataCont)
	{
		Integer mmLeftVolume = dataCont.mLeftVolume;
		Integer mmLeftTreble = dataCont.mLeftTreble;
		Integer mmLeftBass	 = dataCont.mLeftBass;
		
		Integer mmRightVolume = dataCont.mRightVolume;
		Integer mmRightTreble = dataCont.mRightTreble;
		Integer mmRightBass   = dataCont.mRightBass;

		if(side == SET_SIDE_LEFT)
		{
			if(mVolumeSkb != null)
			{
				mVolumeSkb.setProgress(mmLeftVolume);
			}
			
			if(mTrebleSkb != null)
			{
				mTrebleSkb.setProgress(mmLeftTreble);
			}
			
			if(mBassSkb != null)
			{				
				mBassSkb.setProgress(mmLeftBass);
			}
		}
		else if(side == SET_SIDE_RIGHT)
		{
			if(mVolumeSkb != null)
			{
				mVolumeSkb.setProgress(mmRightVolume);
			}
			
			if(mTrebleSkb != null)
			{
				mTrebleSkb.setProgress(mmRightTreble);
			}
			
			if(mBassSkb != null)
			{
				mBassSkb.setProgress(mmRightBass);
			}
		}
	}
	
	/*******************************************************************************************
	 * View Operational Eventset Function
	 *******************************************************************************************/	
	private void removePopup()
	{
		// runOnUiThread runs at once when called on the UI thread and is posted otherwise, so from
		// timer threads the popup is cleared later, not before this method returns.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				if(mPopup != null)
				{
					mPopup.removeContentFromContainer();
					mPopup.setListener(null);
					mPopup = null;
				}
			}
		});
	}	
	
	/*******************************************************************************************
	 * Custom Popup
	 *******************************************************************************************/
	private void waitToSetMode()
	{
		removePopup();
		// The popup object is built on the calling thread, while its views are set up and attached
		// inside runOnUiThread.
		mPopup = new PopupWaiting(this, "root_layout");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				mPopup.initInterface();
				mPopup.setTitle("Setting");
				mPopup.setInfo("Please wait for setting device.");
				mPopup.addContentToContainer();
			}
		});
	}
	
	private void askToExitApp()
	{
		removePopup();
		// This popup is pushed onto the sub-view stack, so back closes it through the stack like a
		// page. Cancel only pops and removes it.
		mPopup = new PopupBinaryShortInfo(this, "root_layout");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				mPopup.initInterface();
				mPopup.setTitle("HEARING AID");
				mPopup.setInfo("Do you want to end App?");
				mPopup.setListener(new Popup.Listener() {
					
					@Override
					public void didSelect(Popup popup, Boolean confirmed) {
			        	AppData.GetInstance().popSubViewStack();	
			        	removePopup();
			        	
						if(confirmed)
						{
							// On confirm, the task goes to the back, the BLE handler is shut down,
							// and then the activity finishes and the process is killed.
							ActivityMain.this.moveTaskToBack(true);
							AppData.GetInstance().mBLEHandler.onDestroy();
				        	finish();
				        	android.os.Process.killProcess(android.os.Process.myPid());
						}
					}
				});
				mPopup.addContentToContainer();
				AppData.GetInstance().pushSubViewStack(mPopup);
			}
		});
	}
	
	/*******************************************************************************************
	 * Interface Implement
	 *******************************************************************************************/
	public void enableSideMenu(){
		Log.i("test ui", "enableSide Menu");
		// Called from onBackPressed after a page closes, because didOccurEvent disabled the
		// side-menu button when it opened the page.
		mSideMenuBtn.setEnabled(true);
		mSideMenuBtn.setClickable(true);
	}
	
	@Override
	public void didOccurEvent(_View view, String event, HashMap<String, String> info) 
	{	
		
		// Only events from the current side menu are handled. The menu is removed and the controls
		// are blocked before the event is matched, and each matched page disables the side-menu
		// button until back closes it.
		if(view.equals(mViewSideMenu))
		{		
			mViewSideMenu.removeContentFromContainer();
			
			BlockAllComponents();
			if(event.equals(ViewSideMenu.EVENT_MY_SETTING()) == true)
			{					
				mSideMenuBtn.setEnabled(false);
				mSideMenuBtn.setClickable(false);
				mViewMySetting = new ViewMySetting(this, "root_layout");
				mViewMySetting.initInterface();
				mViewMySetting.addContentToContainer();
				AppData.GetInstance().pushSubViewStack(mViewMySetting);
			}
			else if(event.equals(ViewSideMenu.EVENT_AUDIOGRAM()) == true)
			{
				mSideMenuBtn.setEnabled(false);
				mSideMenuBtn.setClickable(false);
				mViewAudiogram = new ViewAudiogram(this, "root_layout");
				mViewAudiogram.initInterface();
				mViewAudiogram.addContentToContainer();
				AppData.GetInstance().pushSubViewStack(mViewAudiogram);
			}
			else if(event.equals(ViewSideMenu.EVENT_DATA_SHEET()) == true)
			{
				mSideMenuBtn.setEnabled(false);
				mSideMenuBtn.setClickable(false);
				mViewDataSheet = new ViewDataSheet(this, "root_layout");
				mViewDataSheet.initInterface();
				mViewDataSheet.addContentToContainer();
				AppData.GetInstance().pushSubViewStack(mViewDataSheet);
			}
			
		}
	}

	/*******************************************************************************************
	 * Custom Listener
	 *******************************************************************************************/
	private void readHearingData(){
		// Clearing check_first_load here keeps later full-data replies from starting this read
		// again.
		mReadEndCt = 0;
		check_first_load = false;
		mHearingDataSendTimerTask = new TimerTask(){
			
			@Override
			public void run(){
				if(mReadEndCt > mReadEndCtCutLine){
					if(mHearingDataSendTimer != null)
					{
						mHearingDataSendTimer.cancel();
						mHearingDataSendTimer = null;
					}			
					
				}
				else{
					byte[] sendMsg = HearingAidProtocol.GetReadData(2);
					AppData.GetInstance().mBLEHandler.sendData(sendMsg);
					mReadEndCt++;
				}
			}
		};
		mHearingDataSendTimer = new Timer();
		// The first send is immediate, so requests go out at 0 and 500 ms and the loop stops at
		// 1000 ms unless an 18-byte reply cancels it sooner.
		mHearingDataSendTimer.schedule(mHearingDataSendTimerTask, 0, 500);
	}
	
	/**
	 * Polls the headset until a reply arrives. Mode 0 asks for the full data, mode 1 for the
	 * anti-lost state, and any other mode sends an empty array. With mReadEndCtCutLine at 1, the
	 * task sends at 500 ms and 1000 ms. The tick at 1500 ms sees the count at 2, removes the popup
	 * and stops. A matching reply in mBLEHandlerReceivedListener cancels the loop sooner, and a new
	 * read cancels the one still running.
	 */
	private void readHeadsetData(final int mode)
	{
		mReadEndCt = 0;
		mHeadsetDataSendTimerTask = new TimerTask(){
			
			@Override
			public void run(){
				if(mReadEndCt > mReadEndCtCutLine){
					removePopup();
					
					if(mHeadsetDataSendTimer != null)
					{
						mHeadsetDataSendTimer.cancel();
						mHeadsetDataSendTimer = null;
					}			
					
				}
				else{
					// Starts as an empty array, so a mode other than 0 or 1 still makes a send
					// call, with no bytes.
					byte[] sendMsg = new byte[0];
					switch (mode) {
					case 0:					
						sendMsg = HearingAidProtocol.GetReadData(1);
						break;
					case 1:
						sendMsg = HearingAidProtocol.GetAntiLostAlarmState();
						break;
					default:
						break;
					}
					AppData.GetInstance().mBLEHandler.sendData(sendMsg);
					AppData.GetInstance().mBLEHandler.setOnReceivedDataListener(mBLEHandlerReceivedListener);
					mReadEndCt++;
				}
			}
		};		
		// Cancels the earlier loop before replacing the field, so only one headset poll runs at a
		// time.
		if(mHeadsetDataSendTimer != null) mHeadsetDataSendTimer.cancel();
		mHeadsetDataSendTimer = new Timer();
		mHeadsetDataSendTimer.schedule(mHeadsetDataSendTimerTask, 500, 500);
	}
	
	/**
	 * Each byte becomes an unpadded lowercase hex string; for example 0x0C gives "c", 0x13 gives
	 * "13" and 0x00 gives "0". Replies are recognised by their length and one marker string, and
	 * any other reply is ignored.
	 */
	BluetoothLEHandler.OnReceivedDataListener mBLEHandlerReceivedListener = new BluetoothLEHandler.OnReceivedDataListener()
	{
		@Override
		public void onReceivedData(byte[] data) {
			ArrayList<String> msgList = new ArrayList<String>();
			for(int i = 0 ; i < data.length ; i++)
			{
				msgList.add(Integer.toHexString(data[i] & 0xFF));
			}
			
			// 0x11 is 17 bytes, with "c" at index 2 for the full headset data.
			if(msgList.size() == 0x11)
			{
				if(msgList.get(2).equals("c"))
				{
					Log.i("Headset Data", msgList.toString());
					if(mHeadsetDataSendTimer != null)
					{
						mHeadsetDataSendTimer.cancel();
						mHeadsetDataSendTimer = null;
					}
					
					// The data is stored first so that initHeadsetData draws from it. The popup is
					// removed next, and on the first load only, the hearing-data read starts.
					AppData.GetInstance().setHeadsetData(msgList);
					initHeadsetData();
					
					removePopup();
					if(check_first_load){
						readHearingData();
					}
				}
			}
			else if(msgList.size() == 6)
			{
				// A 6-byte reply with "13" at index 3 carries the alarm state at index 4. Any
				// value other than 0 or 1 still stops polling but stores nothing.
				if(msgList.get(3).equals("13"))
				{
					if(mHeadsetDataSendTimer != null)
					{
						mHeadsetDataSendTimer.cancel();
						mHeadsetDataSendTimer = null;
					}				
					
					if(msgList.get(4).equals("0"))
					{
						Log.i("Alarm state Data", msgList.toString());
						AppData.GetInstance().setHeadsetData(msgList);
						
						initAntiLostAlarm(0);
					}
					else if(msgList.get(4).equals("1"))
					{
						Log.i("Alarm state Data", msgList.toString());
						AppData.GetInstance().setHeadsetData(msgList);
						
						initAntiLostAlarm(1);
					}
				}
			}
			else if(msgList.size() == 0x12){
				if(msgList.get(2).equals("d")){
					Log.i("Hearing Data", msgList.toString());
					if(mHearingDataSendTimer != null)
					{
						mHearingDataSendTimer.cancel();
						mHearingDataSendTimer = null;
					}
					
					AppData.GetInstance().setHearingData(msgList);	
				}
				
			}
		}
	};
	
	/**
	 * Covers the mode buttons, the side menu and the alarm switch, but not the seekbars.
	 */
	public void setControlMenu_Enablity(boolean ch)
	{
		if(ch == true)
		{
			mOutDoorModeBtn.setClickable(true);
			mInDoorModeBtn.setClickable(true);
			mTrafficModeBtn.setClickable(true);
			mPreset01ModeBtn.setClickable(true);
			
			mOutDoorModeBtn.setEnabled(true);
			mInDoorModeBtn.setEnabled(true);
			mTrafficModeBtn.setEnabled(true);
			mPreset01ModeBtn.setEnabled(true);	
			
			mSideMenuBtn.setClickable(true);
			mSideMenuBtn.setEnabled(true);
			
			mAntiLostSetBtn.setClickable(true);
			mAntiLostSetBtn.setEnabled(true);
		}
		else		{
			mInDoorModeBtn.setClickable(false);
			mOutDoorModeBtn.setClickable(false);
			mTrafficModeBtn.setClickable(false);
			mPreset01ModeBtn.setClickable(false);
			
			mOutDoorModeBtn.setEnabled(false);
			mInDoorModeBtn.setEnabled(false);
			mTrafficModeBtn.setEnabled(false);
			mPreset01ModeBtn.setEnabled(false);
			
			mSideMenuBtn.setClickable(false);
			mSideMenuBtn.setEnabled(false);
			
			mAntiLostSetBtn.setClickable(false);
			mAntiLostSetBtn.setEnabled(false);
		}
	}
	
	BluetoothLEHandler.OnConnectedListener mBLEHandlerConnectedListener = new BluetoothLEHandler.OnConnectedListener() {
		@Override
		public void onConnected(final int status) {
			// The raw status is passed on to setConnectState.
			Log.i(TAG, ""+status);
			setConnectState(status);
		}
	};
	
	public void setConnectState(final int status)
	{
		// The UI changes are wrapped in runOnUiThread, so this method can be called from any
		// thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// Status 0 means connected. Any other value counts as disconnected: it
				// disables the controls and shows the exit notice.
				if(status == 0)
				{
					mConnectStateImgView.setBackgroundResource(R.drawable.ear_icn_on);
					mConnectStateInfoTxtView.setText("Connected");
					setControlMenu_Enablity(true);
				}
				else
				{
					mConnectStateImgView.setBackgroundResource(R.drawable.ear_icn_off);
					mConnectStateInfoTxtView.setText("Disconnected");
					
					setControlMenu_Enablity(false);
					disconnected_notification();
				}
			}
		});
	}

	private void disconnected_notification() {
		// Back presses are ignored from now on, and this popup is not pushed onto the stack. Its
		// button closes the app whatever the confirmed value is.
		AppData.GetInstance().mIsIgnoreBackKey = true;
		
		removePopup();
		mPopup = new PopupNoticeLongInfo(this, "root_layout");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				mPopup.initInterface();
				mPopup.setTitle("Notice");
				mPopup.setInfo("The connection between EM-C110 and CLEAN VOICE App has been lost.\nIf you press OK Button, CLEAN VOICE App will be closed.");
				mPopup.setListener(new Popup.Listener() {
					
					@Override
					public void didSelect(Popup popup, Boolean confirmed) {
			        	removePopup();		        
			        	moveTaskToBack(true);
			        	finish();
			        	android.os.Process.killProcess(android.os.Process.myPid());						
					}
				});
				mPopup.addContentToContainer();
			}
		});
	}
	
	@Override
	public void onBackPressed() 
	{
		if(AppData.GetInstance().mIsIgnoreBackKey)
		{
			Log.i(TAG, "mIsIgnoreBackKey");
		}
		else
		{	
			// The top of the stack is its last element.
			if(AppData.GetInstance().mSubViewStack.size() != 0)
			{	
				_View mmView = AppData.GetInstance().mSubViewStack.get(AppData.GetInstance().mSubViewStack.size() - 1);
				Log.i("Test","mmView.getClass() : " + mmView.getClass().getSimpleName());
				// Pages are matched by simple class name, so renaming one of these classes stops
				// back from unblocking the controls for it.
				if(mmView.getClass().getSimpleName().equals("ViewAudiogram") || mmView.getClass().getSimpleName().equals("ViewDataSheet") || mmView.getClass().getSimpleName().equals("ViewMySetting") )
				{
					UnBlockAllComponents();
					enableSideMenu();	
					if(mmView.getClass().getSimpleName().equals("ViewAudiogram")){
						((ViewAudiogram) mmView).stopTestMode();
					}
					
				}
				// Back on the graph tells the screen it came from, as its Close does.
				if(mmView.getClass().getSimpleName().equals("ViewDataGraph")){
					((ViewDataGraph) mmView).listener.didClickedBackButton();
				}
				mmView.removeContentFromContainer();
				
					// The view is popped only after it has been removed from its container.
					AppData.GetInstance().popSubViewStack();
			}
			else
			{
				// With nothing open, back asks whether to end the app instead of finishing the
				// activity.
				askToExitApp();
			}
		}
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		// Leaving the screen sends GetHearingTest(0) and, 2500 ms later, shuts down BLE and kills
		// the process. Nothing in this class removes that posted runnable.
		stopTestMode();
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				AppData.GetInstance().mBLEHandler.onDestroy();
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}, 2500);
	}
	
	public void stopTestMode(){
		Log.i("test", "stopTestMode SEND");
		byte[] mmSendMsg = HearingAidProtocol.GetHearingTest(0);
		AppData.GetInstance().mBLEHandler.sendData(mmSendMsg);
	}


	/**
	 * Runs on the timer thread. It cancels whichever timer mDSPTestTimer holds at that moment, and
	 * removePopup hands the view work to the UI thread.
	 */
	class ClosePopupTask extends TimerTask{
		@Override
		public void run() {
			removePopup();
			mDSPTestTimer.cancel();
			mDSPTestTimer = null;
		}
	}
	

	/**
	 * Defers the DSP check to the timer thread, after the long-press delay set in initInterface.
	 */
	class EnterDSPTestModeTask extends TimerTask{
		@Override
		public void run() {
			check_headset_certi_mode();
		}
	}
}
