/*
 * Builds an audiogram. Six seek bars set one level per frequency for the ear picked with the left
 * or right button, and the levels for both ears live in one HearingDataContainer. Setting up the
 * screen takes transient audio focus and sends a hearing-test start message through the BLE
 * handler. Releasing a bar stores its level, sends a tone message for that ear, frequency and bar
 * position, and shows a short waiting popup. Apply opens a ViewDataGraph on the same container and
 * locks the bars until the graph's back button unlocks them. Close, or the graph reporting that it
 * sent its message, leaves test mode and removes this view.
 */
package lanvivex.hearingaid;

import HearingAid.HearingAidProtocol;
import HearingAid.HearingDataContainer;

import ToneGenerator.ToneGenerator_2;

import _Library._View._View;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import lanvivex.hearingaid.popup.Popup;
import lanvivex.hearingaid.popup.PopupWaiting;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the graph's listener, so it learns when the graph has sent its data or was left with its
 * back button.
 */
public class ViewAudiogram extends _View implements ViewDataGraph.Listener
{
    final String TAG = getClass().getName();
    ViewDataGraph mViewDataGraph;

	Button mLeftBtn;
	Button mRightBtn;

    TextView m250HzTxtView;
    TextView m500HzTxtView;
    TextView m1kHzTxtView;
    TextView m2kHzTxtView;
    TextView m4kHzTxtView;
    TextView m8kHzTxtView;

	SeekBar m250HzSkb;
	SeekBar m500HzSkb;
	SeekBar m1kHzSkb;
	SeekBar m2kHzSkb;
	SeekBar m4kHzSkb;
	SeekBar m8kHzSkb;

	Button mApplyBtn;
	Button mCloseBtn;
    ToneGenerator_2 mToneGen;

    StopTestTimer mStopTestTask;
    /**
     * Set only by didCompleteSendMessage. StopTestTimer cancels the timer through this field, so
     * the field must point at the Timer that runs the task.
     */
    Timer mStopTestTm;

	RelativeLayout mSliderControlFrmView;

	/**
	 * These are the values mSide can take. The side checks compare Integer references with ==,
	 * which match because mSide is only ever assigned one of these two objects; keep it that way
	 * when adding assignments.
	 */
	private final Integer SIDE_LEFT = 1;
	private final Integer SIDE_RIGHT = 2;

	/**
	 * Holds levels for both ears as bar position times 5. It is created afresh in initInterface,
	 * written by setOneHzSkb and handed to ViewDataGraph on Apply.
	 */
	private HearingDataContainer mDataContainer;
	private Integer mSide;
    Popup 			mPopup = null;

	/**
	 * All six bars share this one listener, and setOneHzSkb tells them apart by identity. Only the
	 * end of a drag also plays a tone.
	 */
	SeekBar.OnSeekBarChangeListener onListener_SetHzSkb = new SeekBar.OnSeekBarChangeListener(){
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			// This also fires for setProgress calls from initHzSkb, not only for user drags, so
			// programmatic moves are written into the container too.
			onProgressChange_SetHzSkb( seekBar );		
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			onStartTrackingTouch_SetHzSkb( seekBar );		
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
            onStopTrackingTouch_SetHzSkb(seekBar);



		}	
	};


	View.OnClickListener onClickListener_SideBtn = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			onClick_SideBtn( v );			
		}	
	};

	/**
	 * The bars stay disabled while the graph is open; only UnBlockAllBar, reached through
	 * didClickedBackButton, enables them again.
	 */
	View.OnClickListener onClickListener_ApplyBtn = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			onClick_ApplyBtn( v );
            BlockAllBar();
		}	
	};


	/**
	 * The casts need the button's context to be an ActivityMain. The side menu and other
	 * components are released only after this view has closed.
	 */
	View.OnClickListener onClickListener_CloseBtn = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			onClick_CloseBtn();
            ((ActivityMain) v.getContext()).enableSideMenu();
            ((ActivityMain)v.getContext()).UnBlockAllComponents();

		}	
	};

	public ViewAudiogram(Activity activity, String containerName) 
	{
		super(activity, containerName, "view_audiogram");
    }

	@Override
	public void initInterface()
	{
		// mSide must be set before initHzSkb and initSide read it, and the bars must be found
		// before initHzSkb moves them.
		super.initInterface();
		mSide = SIDE_LEFT;
		mLeftBtn 			= (Button)mContent.findViewById( R.id.left_btn );
		mRightBtn 			= (Button)mContent.findViewById( R.id.right_btn );
		m250HzTxtView 		= (TextView)mContent.findViewById( R.id._250hz_txt_view );
		m500HzTxtView 		= (TextView)mContent.findViewById( R.id._500hz_txt_view );
		m1kHzTxtView 		= (TextView)mContent.findViewById( R.id._1khz_txt_view );
		m2kHzTxtView 		= (TextView)mContent.findViewById( R.id._2khz_txt_view );
		m4kHzTxtView 		= (TextView)mContent.findViewById( R.id._4khz_txt_view );
		m8kHzTxtView 		= (TextView)mContent.findViewById( R.id._8khz_txt_view );
		m250HzSkb 			= (SeekBar)mContent.findViewById( R.id._250hz_skb );
		m500HzSkb 			= (SeekBar)mContent.findViewById( R.id._500hz_skb );
		m1kHzSkb 			= (SeekBar)mContent.findViewById( R.id._1khz_skb );
		m2kHzSkb 			= (SeekBar)mContent.findViewById( R.id._2khz_skb );
		m4kHzSkb 			= (SeekBar)mContent.findViewById( R.id._4khz_skb );
		m8kHzSkb 			= (SeekBar)mContent.findViewById( R.id._8khz_skb );
		mApplyBtn 			= (Button)mContent.findViewById( R.id.apply_btn );
		mCloseBtn           = (Button)mContent.findViewById( R.id.close_btn );

		mLeftBtn			.setOnClickListener( onClickListener_SideBtn );
		mRightBtn			.setOnClickListener( onClickListener_SideBtn );

		m250HzSkb			.setOnSeekBarChangeListener( onListener_SetHzSkb );
		m500HzSkb			.setOnSeekBarChangeListener( onListener_SetHzSkb );
		m1kHzSkb			.setOnSeekBarChangeListener( onListener_SetHzSkb );
		m2kHzSkb			.setOnSeekBarChangeListener( onListener_SetHzSkb );
		m4kHzSkb			.setOnSeekBarChangeListener( onListener_SetHzSkb );
		m8kHzSkb			.setOnSeekBarChangeListener( onListener_SetHzSkb );

		mApplyBtn           .setOnClickListener( onClickListener_ApplyBtn );
		mCloseBtn           .setOnClickListener( onClickListener_CloseBtn);

		// Each call starts from a new container, so levels from an earlier setup are not kept.
		mDataContainer 		= new HearingDataContainer();
		initHzSkb( mSide, mDataContainer );
		initSide( mSide );

		// Other playback is asked to pause before the start message goes out.
		stopAllMusic(mContent.getContext());
		startTestMode();
	}

    public void BlockAllBar(){
        Log.i("Test", "called BlockAllBar");
        m250HzSkb.setEnabled(false);
        m500HzSkb.setEnabled(false);
        m1kHzSkb.setEnabled(false);
        m2kHzSkb.setEnabled(false);
        m4kHzSkb.setEnabled(false);
        m8kHzSkb.setEnabled(false);
    }

    public void UnBlockAllBar(){
        Log.i("Test", "called UnBlockAllBar");
        m250HzSkb.setEnabled(true);
        m500HzSkb.setEnabled(true);
        m1kHzSkb.setEnabled(true);
        m2kHzSkb.setEnabled(true);
        m4kHzSkb.setEnabled(true);
        m8kHzSkb.setEnabled(true);
    }

    public void stopAllMusic(Context context){

        AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        // Requests transient focus with no change listener, so apps holding focus get a transient
        // loss. stopTestMode later abandons focus for this same null listener.
        manager.requestAudioFocus(null, 15,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public void  startTestMode(){
        // An argument of 1 turns test mode on; stopTestMode sends the same message with 0.
        byte[] mmSendMsg = HearingAidProtocol.GetHearingTest( 1 );
        AppData.GetInstance().mBLEHandler.sendData( mmSendMsg );
    }

    public void  stopTestMode(){
        byte[] mmSendMsg = HearingAidProtocol.GetHearingTest( 0 );
        AppData.GetInstance().mBLEHandler.sendData( mmSendMsg );
        // Gives back the focus stopAllMusic took, so other apps' playback can go on.
        ((AudioManager)mContent.getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
    }

	/**
	 * Moves each bar to value/5 for the given side and shows the value; any other side value
	 * changes nothing. setProgress fires onProgressChanged when the position changes, and that
	 * writes position*5 back for mSide (the side passed in every call here), so a stored 37
	 * becomes position 7 and then 35. The text is read after setProgress, so it shows the
	 * written-back value.
	 */
	public void initHzSkb( Integer side, HearingDataContainer container )
	{
		if( side == SIDE_LEFT ){
			m250HzSkb.setProgress( container.mLeft250hz/5 );
			m500HzSkb.setProgress( container.mLeft500hz/5 );
			m1kHzSkb.setProgress( container.mLeft1khz/5 );
			m2kHzSkb.setProgress( container.mLeft2khz/5 );
			m4kHzSkb.setProgress( container.mLeft4khz/5 );
			m8kHzSkb.setProgress( container.mLeft8khz/5 );

			m250HzTxtView.setText( container.mLeft250hz+"" );
			m500HzTxtView.setText( container.mLeft500hz+"" );
			m1kHzTxtView.setText( container.mLeft1khz+"" );
			m2kHzTxtView.setText( container.mLeft2khz+"" );
			m4kHzTxtView.setText( container.mLeft4khz+"" );
			m8kHzTxtView.setText( container.mLeft8khz+"" );
		}
		else if( side == SIDE_RIGHT ){
			m250HzSkb.setProgress( container.mRight250hz/5 );
			m500HzSkb.setProgress( container.mRight500hz/5 );
			m1kHzSkb.setProgress( container.mRight1khz/5 );
			m2kHzSkb.setProgress( container.mRight2khz/5 );
			m4kHzSkb.setProgress( container.mRight4khz/5 );
			m8kHzSkb.setProgress( container.mRight8khz/5 );

			m250HzTxtView.setText( container.mRight250hz+"" );
			m500HzTxtView.setText( container.mRight500hz+"" );
			m1kHzTxtView.setText( container.mRight1khz+"" );
			m2kHzTxtView.setText( container.mRight2khz+"" );
			m4kHzTxtView.setText( container.mRight4khz+"" );
			m8kHzTxtView.setText( container.mRight8khz+"" );
		}
	}

	/**
	 * Both buttons are reset to off first, so only the chosen side shows as on; any other value
	 * leaves both off.
	 */
	public void initSide( Integer side )
	{
 		mLeftBtn 	.setBackgroundResource( R.drawable.test_left_off );
		mRightBtn 	.setBackgroundResource( R.drawable.test_right_off);

		if( side == SIDE_LEFT ){
			mLeftBtn 	.setBackgroundResource( R.drawable.test_left_on );
		}
		else if( side == SIDE_RIGHT ){
			mRightBtn 	.setBackgroundResource( R.drawable.test_right_on );
		}
	}


    /**
     * Does nothing when no popup is showing, so it can run before each new popup and from the
     * delayed removal alike.
     */
    public void removePopup(){
        if( mPopup != null ){

            mPopup.removeContentFromContainer();
            mPopup.setListener(null);
            mPopup = null;
        }
    }

    public void waitTobePlayedSoundPopup(){
        removePopup();

        // The popup attaches to the container named root_layout. At most one waiting popup exists
        // at a time because the previous one is removed first.
        mPopup			= new PopupWaiting((Activity)mContent.getContext(), "root_layout");
        mPopup			.initInterface();

        mPopup			.setTitle( "Play Sound" );
        mPopup			.setInfo( "Listen to being played sound." );
        mPopup			.addContentToContainer();
    }

	/**
	 * A view that is neither button keeps the current side. The bars are then reloaded from that
	 * side's stored levels.
	 */
	public void onClick_SideBtn( View v )
	{
		if( v.equals( mLeftBtn ) ){
			mSide = SIDE_LEFT;
		}
		else if( v.equals( mRightBtn ) ){
			mSide = SIDE_RIGHT;
		}

		initSide( mSide );
		initHzSkb( mSide, mDataContainer );
	}

	public void onStartTrackingTouch_SetHzSkb( SeekBar seekBar )
	{
		setOneHzSkb( seekBar );
	}

	public void onProgressChange_SetHzSkb( SeekBar seekBar )
	{
		setOneHzSkb( seekBar );
	}

	/**
	 * Only the end of a drag plays a tone, so one drag sends a single tone message rather than one
	 * per step.
	 */
	public void onStopTrackingTouch_SetHzSkb( SeekBar seekBar )
	{
		setOneHzSkb( seekBar );
        startToneGenerator( seekBar );
	}

	public void setOneHzSkb( SeekBar seekBar )
	{
        // Bar positions map to levels in steps of 5, so position 8 stores and shows 40.
        Integer mmProgress = seekBar.getProgress()* 5;

		if( mSide == SIDE_LEFT ){
			if( seekBar.equals( m250HzSkb ) ){
				mDataContainer.mLeft250hz = mmProgress;
				m250HzTxtView.setText( mmProgress+"" );
			}
			else if( seekBar.equals( m500HzSkb ) ){
				mDataContainer.mLeft500hz = mmProgress;
				m500HzTxtView.setText( mmProgress+"" );
			}
			else if( seekBar.equals( m1kHzSkb ) ){
				mDataContainer.mLeft1khz = mmProgress;
				m1kHzTxtView.setText( mmProgress+"" );
			}
			else if( seekBar.equals( m2kHzSkb ) ){
				mDataContainer.mLeft2khz = mmProgress;
				m2kHzTxtView.setText( mmProgress+"" );
			}
			else if( seekBar.equals( m4kHzSkb ) ){
				mDataContainer.mLeft4khz = mmProgress;
				m4kHzTxtView.setText( mmProgress+"" );
			}
			else if( seekBar.equals( m8kHzSkb ) ){
				mDataContainer.mLeft8khz = mmProgress;
				m8kHzTxtView.setText( mmProgress+"" );
			}
		}
		else if( mSide == SIDE_RIGHT ){
			if( seekBar.equals( m250HzSkb ) ){
				mDataContainer.mRight250hz = mmProgress;
				m250HzTxtView.setText( mmProgress+"" );
			}
			else if( seekBar.equals( m500HzSkb ) ){
				mDataContainer.mRight500hz = mmProgress;
				m500HzTxtView.setText( mmProgress+"" );
			}
			else if( seekBar.equals( m1kHzSkb ) ){
				mDataContainer.mRight1khz = mmProgress;
				m1kHzTxtView.setText( mmProgress+"" );
			}
			else if( seekBar.equals( m2kHzSkb ) ){
				mDataContainer.mRight2khz = mmProgress;
				m2kHzTxtView.setText( mmProgress+"" );
			}
			else if( seekBar.equals( m4kHzSkb ) ){
				mDataContainer.mRight4khz = mmProgress;
				m4kHzTxtView.setText( mmProgress+"" );
			}
			else if( seekBar.equals( m8kHzSkb ) ){
				mDataContainer.mRight8khz = mmProgress;
				m8kHzTxtView.setText( mmProgress+"" );
			}
		}
	}

    /**
     * The frequency index 0 to 5 follows the bars from 250 Hz to 8 kHz. Volume is the raw bar
     * position, not the stored level: position 8 sends 8 while the container holds 40. If mSide is
     * neither side, a side code of 0 is sent.
     */
    public void startToneGenerator( SeekBar seekBar )
    {

        Integer mmVolume =  seekBar.getProgress();
        Integer mmSide = 0;
        Integer mmFreq = 0;
        if( mSide == SIDE_LEFT ) mmSide = 6;
        else if( mSide == SIDE_RIGHT ) mmSide = 7;

        if( seekBar.equals( m250HzSkb ) ){ mmFreq = 0;}
        else if( seekBar.equals( m500HzSkb ) ) { mmFreq = 1;}
        else if( seekBar.equals( m1kHzSkb ) ){ mmFreq = 2;}
        else if( seekBar.equals( m2kHzSkb ) ){ mmFreq = 3;}
        else if( seekBar.equals( m4kHzSkb ) ){ mmFreq = 4;}
        else if( seekBar.equals( m8kHzSkb ) ){ mmFreq = 5;}

        waitTobePlayedSoundPopup();
        MakeTone( mmSide, mmFreq, mmVolume );
        // The Handler binds to the calling thread's looper, which is the UI thread here since this
        // runs from a bar listener. A newer tone does not cancel a pending removal, so that
        // removal takes down whichever popup is current 1200 ms after its own tone.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                removePopup();
            }
        }, 1200);
    }

    public void MakeTone( int side, int freq, int vol){

        byte[] mmSendMsg = HearingAidProtocol.GetTone( side, freq,vol );
        // GetTone may return null; then nothing is sent and only the popup appears.
        if( mmSendMsg != null) AppData.GetInstance().mBLEHandler.sendData( mmSendMsg );

    }

	/**
	 * The graph gets this same container object and this view as its listener, so it can report
	 * back through didCompleteSendMessage or didClickedBackButton.
	 */
	public void onClick_ApplyBtn( View v )
	{
        mViewDataGraph = new ViewDataGraph( (Activity)mContent.getContext(), "audiogram_root_view");
        mViewDataGraph.listener = this ;
        mViewDataGraph.addContentToContainer();
        mViewDataGraph.initInterface(mDataContainer);
        mViewDataGraph.initTitleInfo( R.drawable.icn_test, "Audiogram");

        AppData.GetInstance().pushSubViewStack( mViewDataGraph );
	}

    /**
     * Test mode is left first; then the view is removed and popped from the sub-view stack.
     */
    public void onClick_CloseBtn(){

        stopTestMode();
        removeContentFromContainer();

        AppData.GetInstance().popSubViewStack();
    }


    /**
     * Called by the graph once it has sent its message. Unlike Close, this path does not pop the
     * sub-view stack. The view is removed right away on the UI thread and the side menu is
     * enabled, while leaving test mode waits for the Timer.
     */
    @Override
    public void didCompleteSendMessage(ViewDataGraph view) {

        // stopTestMode runs one second later on the Timer's own thread, not the UI thread, and
        // then the Timer ends.
        mStopTestTask = new StopTestTimer();
        mStopTestTm = new Timer();
        mStopTestTm.schedule( mStopTestTask, 1000 );
        ((Activity)mContent.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeContentFromContainer();
            }
        });
        ((ActivityMain)mContent.getContext()).enableSideMenu();
    }

    /**
     * The graph's back button only re-enables the bars that Apply disabled.
     */
    @Override
    public void didClickedBackButton() {
        UnBlockAllBar();
    }


    /**
     * Cancelling its own Timer from run lets the timer thread end after the single scheduled run.
     * Each callback creates a new Timer.
     */
    class StopTestTimer extends TimerTask
    {
        @Override
        public void run() {
            stopTestMode();
            mStopTestTm.cancel();
        }
    }



}
