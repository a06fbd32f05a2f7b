/*
 * Shows a hearing test's left and right values as a six-point line chart and, once the user
 * confirms, stamps the data with the current date and time, hands it to AppData and sends it to
 * the device as a timed series of byte messages. initInterface keeps the container and draws the
 * chart. The apply button opens a yes/no popup. Confirming starts a Timer that sends one message
 * every 500 ms and shows a waiting popup. After the last message the timer stops, and 500 ms later
 * a posted task removes the popup and this view and notifies the listener.
 */
package lanvivex.hearingaid;

import HearingAid.HearingAidFitting;
import HearingAid.HearingDataContainer;

import _Library._View._View;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import lanvivex.hearingaid.popup.Popup;
import lanvivex.hearingaid.popup.PopupBinaryShortInfo;
import lanvivex.hearingaid.popup.PopupWaiting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ViewDataGraph extends _View{

    /**
     * didCompleteSendMessage fires from the delayed cleanup task after the last message is sent.
     * didClickedBackButton fires after the close button has already removed this view.
     */
    public interface Listener{
        void didCompleteSendMessage( ViewDataGraph dataGraph );
        void didClickedBackButton();
    }

    //Variable ----------------------------------------------------------------------------------------
    final String TAG = this.getClass().getName();
    /**
     * When null, both callbacks are skipped.
     */
    public Listener listener = null;
    /**
     * Set by initInterface. The chart shows it, and the apply button stamps and sends it.
     */
    HearingDataContainer mDataContainer;

    LineChart mLineChart;
    Button mApplyBtn;
    Button mCloseBtn;

    /**
     * A new Timer is made for each send and cancelled after the last message.
     */
    Timer mSendTimer;
    ArrayList<byte[]> mSendMsgList;
    /**
     * Index of the next message to send. It is reset to 0 when a send starts and after the last
     * message.
     */
    int mMsgIdx = 0;

    /**
     * The one popup currently on screen. removePopup clears it before another is shown.
     */
    Popup mPopup = null;

    //OnClick -----------------------------------------------------------------------------------------
    View.OnClickListener onClickListener_ApplyBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            askToApply( mDataContainer, v );
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that built this view. mDelayTask
     * therefore runs there and not on the Timer's background thread.
     */
    private Handler mDelayHandler = new Handler();
    /**
     * The popup and this view are removed before the listener is told, so the listener sees them
     * already gone.
     */
    private Runnable mDelayTask = new Runnable() {
        @Override
        public void run() {
            removePopup();
            removeContentFromContainer();
            didCompleteSendMessage();
        }
    };

    View.OnClickListener onClickListener_CloseBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClick_CloseBtn();
            if( ViewDataGraph.this.listener != null ){
                ViewDataGraph.this.listener.didClickedBackButton();
            }
        }
    };

    //Init --------------------------------------------------------------------------------------------
    public ViewDataGraph(Activity activity, String containerName ) {
        super(activity, containerName, "view_data_graph");
    }

    public void initInterface( HearingDataContainer dataContainer ) {
        super.initInterface();
        // setLineChart below reads mLineChart, so the views must be looked up before it is called.
        mDataContainer = new HearingDataContainer( dataContainer );

        mLineChart = (LineChart) mContent.findViewById(R.id.line_chart);
        mApplyBtn = (Button) mContent.findViewById(R.id.apply_btn);
        mCloseBtn = (Button) mContent.findViewById(R.id.close_btn);

        setLineChart( mDataContainer );

        mApplyBtn.setOnClickListener( onClickListener_ApplyBtn );
        mCloseBtn.setOnClickListener( onClickListener_CloseBtn );

    }

    public void initTitleInfo( Integer iconResId, String title ){
        // A resource id of 0 keeps the layout's default icon, and an empty title keeps the default
        // text. A null title throws on equals.
        if( iconResId != 0 ){
            ((RelativeLayout) mContent.findViewById(R.id.top_icon_view)).setBackgroundResource( iconResId );
        }
        if( !title.equals("") ){
            ((TextView) mContent.findViewById(R.id.top_title_txt_view)).setText( title );
        }
    }

    public void setLineChart( HearingDataContainer container ) {
        Description mmDesc = new Description();
        mmDesc.setText("");

        mLineChart.setDrawGridBackground(false);
        mLineChart.setDescription(mmDesc);

        mLineChart.setTouchEnabled(false);
        mLineChart.setDragEnabled(false);
        mLineChart.setScaleEnabled(false);
        mLineChart.setPinchZoom(false);

        // With the axis inverted, the range runs from -10 at the top to 110 at the bottom, so
        // larger values are drawn lower.
        mLineChart.getAxisLeft().setInverted(true);
        mLineChart.getAxisLeft().removeAllLimitLines();
        mLineChart.getAxisLeft().setAxisMaximum(110.0f);
        mLineChart.getAxisLeft().setAxisMinimum(-10);
        mLineChart.getAxisLeft().setDrawLimitLinesBehindData(true);
        mLineChart.getAxisLeft().setDrawGridLines(true);
        mLineChart.getAxisLeft().setGridLineWidth(1.0f);
        mLineChart.getAxisLeft().setAxisLineWidth(1.0f);
        mLineChart.getAxisLeft().setDrawLabels(false);
        mLineChart.getAxisLeft().setDrawAxisLine(false);
        mLineChart.getAxisRight().setEnabled(false);
        mLineChart.getAxisRight().setDrawZeroLine(false);
        mLineChart.getAxisRight().setDrawLabels(false);

        mLineChart.getXAxis().setDrawGridLines(true);
        // The points sit at x 0 to 50, so the range -5 to 55 leaves half a step of margin at each
        // edge.
        mLineChart.getXAxis().setAxisMinimum(-5);
        mLineChart.getXAxis().setAxisMaximum(55);
        mLineChart.getXAxis().setAxisLineWidth(1f);
        mLineChart.getXAxis().setGridLineWidth(1f);
        mLineChart.getXAxis().setDrawLabels(false);
        mLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mLineChart.getXAxis().setDrawAxisLine(false);

        //set data of line chart
        ArrayList<Entry> leftYVal = new ArrayList<Entry>(); //left
        // The six frequencies are placed 10 units apart whatever their Hz, so each band gets equal
        // width on the chart.
        leftYVal.add(new Entry(0, container.mLeft250hz));
        leftYVal.add(new Entry(10, container.mLeft500hz));
        leftYVal.add(new Entry(20, container.mLeft1khz));
        leftYVal.add(new Entry(30, container.mLeft2khz));
        leftYVal.add(new Entry(40, container.mLeft4khz));
        leftYVal.add(new Entry(50, container.mLeft8khz));

        ArrayList<Entry> rightYVal = new ArrayList<Entry>(); //right
        rightYVal.add(new Entry(0, container.mRight250hz));
        rightYVal.add(new Entry(10, container.mRight500hz));
        rightYVal.add(new Entry(20, container.mRight1khz));
        rightYVal.add(new Entry(30, container.mRight2khz));
        rightYVal.add(new Entry(40, container.mRight4khz));
        rightYVal.add(new Entry(50, container.mRight8khz));

        //set line chart style
        LineDataSet set1, set2;
        // The labels "L" and "R" name the two sets. The left set is drawn in teal and the right
        // set in purple.
        set1 = new LineDataSet( leftYVal, "L");
        set2 = new LineDataSet( rightYVal, "R");

        set1.setColor( Color.argb(255, 0, 169, 157) );
        set1.setCircleColor( Color.argb(255, 0, 169, 157) );
        set1.setLineWidth( 2f );
        set1.setDrawCircleHole( false );
        set1.setCircleRadius( 4f );
        set1.setFillAlpha( 65 );
        set1.setFillColor( Color.argb(255, 0, 169, 157) );

        set2.setColor( Color.argb(255, 161, 92, 162) );
        set2.setCircleColor( Color.argb(255, 161, 92, 162) );
        set2.setLineWidth( 2f );
        set2.setDrawCircleHole( false );
        set2.setCircleRadius( 4f );
        set2.setFillAlpha( 65 );
        set2.setFillColor( Color.argb(255, 161, 92, 162) );

        //set data
        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add( set1 );
        dataSets.add( set2 );
        LineData data = new LineData( dataSets );
        data.setDrawValues(false);

        // A duration of 0 shows the data at once without animating.
        mLineChart.animateX(0);
        mLineChart.setData( data );

    }

    //Function ----------------------------------------------------------------------------------------
    private void removePopup(){
        // The listener is detached as well, so a discarded popup cannot call back into this view.
        if( mPopup != null ){
            mPopup.removeContentFromContainer();
            mPopup.setListener( null );
            mPopup = null;
        }
    }

    private void askToApply( final HearingDataContainer container, final View v ) {
        removePopup();

        mPopup = new PopupBinaryShortInfo( (Activity) mContent.getContext(), "root_layout");
        mPopup.initInterface();
        mPopup.setListener(new Popup.Listener(){
            @Override
            public void didSelect( Popup popup, Boolean confirmed) {

                // This pops the stack entry pushed when the popup was shown, and it runs for both
                // answers.
                AppData.GetInstance().popSubViewStack();
                removePopup();

                if( confirmed ){
                    Date mmDate = new Date();
                    Calendar mmCalendar = Calendar.getInstance();

                    container.mDateStr = new SimpleDateFormat("yyyy/MM/dd").format(mmDate);
                    // Hour and minute are zero-padded to two digits, so 9:05 gives "09:05".
                    container.mTimeStr = String.format("%02d:%02d", mmCalendar.get( Calendar.HOUR_OF_DAY ), mmCalendar.get( Calendar.MINUTE ) );

                    AppData.AddNewHearingData( mContent.getContext(), container );
                    AppData.GetInstance().setHearingData( container );
                    // The first message goes out 500 ms after this call, so the waiting popup
                    // shown next is on screen before any data is sent.
                    sendHearingData( container );

                    // The flag stays true until the timer sends the last message.
                    AppData.GetInstance().mIsIgnoreBackKey = true;
                    waitToApply();

                    ((ActivityMain)v.getContext()).UnBlockAllComponents();
                }
            }
        });
        mPopup.addContentToContainer();
        AppData.GetInstance().pushSubViewStack( mPopup );
    }

    /**
     * The waiting popup is not pushed onto the stack; mDelayTask removes it.
     */
    private void waitToApply(){
        removePopup();

        mPopup = new PopupWaiting( (Activity) mContent.getContext(), "root_layout");
        mPopup.initInterface();
        mPopup.setTitle("Apply");
        mPopup.setInfo("Data is being transmitted.");
        mPopup.addContentToContainer();
    }

    private void sendHearingData( HearingDataContainer container ) {
        // Sending starts from index 0 of a fresh copy of the message list.
        mSendMsgList = new ArrayList<>( HearingAidFitting.GetHeairngDataByteList( container ) );
        mMsgIdx = 0;

        SendFittingDataTimer mmTimer = new SendFittingDataTimer();
        mSendTimer = new Timer();
        // Fixed-rate scheduling runs the first task at 500 ms and then every 500 ms. With three
        // messages, sends happen at 500, 1000 and 1500 ms.
        mSendTimer.scheduleAtFixedRate( mmTimer, 500, 500 );
    }

    private void didCompleteSendMessage(){
        if( this.listener != null ){
            this.listener.didCompleteSendMessage( this );
        }
    }

    //Delegater ---------------------------------------------------------------------------------------
    public void onClick_CloseBtn(){
        removeContentFromContainer();
        // This expects this view's entry to be the last one on mSubViewStack and removes that last
        // entry.
        AppData.GetInstance().mSubViewStack.remove( AppData.GetInstance().mSubViewStack.size() - 1);
    }

    //Timer -------------------------------------------------------------------------------------------
    class SendFittingDataTimer extends TimerTask{

        @Override
        public void run() {
            // Runs on the Timer's thread and needs mSendMsgList to hold at least one message.
            byte[] mmMsg = mSendMsgList.get( mMsgIdx );

            ArrayList<String> mmMsgList = new ArrayList<>();
            for( int i = 0 ; i<mmMsg.length ; i+=1 ){
                // Masking with 0xFF turns the signed byte into 0 to 255 before converting to hex.
                // A byte of -1 logs "ff" and a byte of 10 logs "a", with no zero padding.
                mmMsgList.add( Integer.toHexString( mmMsg[i] & 0xFF ) );
            }
            Log.i( "SendFittingDataTimer", mMsgIdx + " : " + mmMsgList.toString() );

            AppData.GetInstance().mBLEHandler.sendData( mmMsg );
            mMsgIdx += 1;

            // This is true only after the last message has been sent. The timer is then cancelled
            // so run is not called again.
            if( mMsgIdx == mSendMsgList.size() ){
                mSendTimer.cancel();
                mSendTimer = null;
                mMsgIdx = 0;

                // Back-key handling is restored and the sub-view stack is reset before the UI
                // cleanup is scheduled.
                AppData.GetInstance().mIsIgnoreBackKey = false;
                AppData.GetInstance().resetSubViewStack();

                // Handing the UI cleanup to mDelayHandler keeps it off the Timer thread, and the
                // extra 500 ms delay follows the final send.
                mDelayHandler.postDelayed( mDelayTask, 500 );
            }
        }
    }

}
