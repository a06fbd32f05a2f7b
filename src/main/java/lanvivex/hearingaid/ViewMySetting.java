/*
 * Shows a line chart of hearing data next to a list of stored history entries, and runs the device
 * exchanges that reset or re-apply a setting. initInterface wires the buttons, draws the chart
 * from AppData's current hearing data, fills the history list in reverse order and installs the
 * BLE receive listener. Reset and apply each go through a confirm popup. On confirmation, bytes
 * are sent over BLE, a waiting popup appears, and Timer tasks poll the device for data. Replies
 * reaching mBLEHandlerReceivedListener stop the matching poll timer and store the data in AppData;
 * hearing-data replies also redraw the chart and drop the popup.
 */
package lanvivex.hearingaid;

import HearingAid.HearingAidFitting;
import HearingAid.HearingAidProtocol;
import HearingAid.HearingDataContainer;

import _Library._View._View;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bluetoothle.BluetoothLEHandler;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import lanvivex.hearingaid.popup.Popup;
import lanvivex.hearingaid.popup.PopupBinaryLongInfo;
import lanvivex.hearingaid.popup.PopupBinaryShortInfo;
import lanvivex.hearingaid.popup.PopupWaiting;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ViewMySetting extends _View {
    final String TAG = this.getClass().getName();

    /**
     * Display position of the history row whose checkbox and apply button are shown; -1 means no
     * row is focused. It is compared with the adapter's display position, not with the index in
     * the stored list.
     */
    Integer mFocusedIdx                 = -1;
    /**
     * Counts read requests sent by whichever read timer is running. readHeadsetData and
     * readHearingData both reset and share it, so starting one restarts the count for both.
     */
    public Integer mReadEndCt               = 0;
    /**
     * Number of read requests a read timer sends before it stops. With a 500 ms delay and period,
     * requests go out at 500 and 1000 ms, and the timer cancels itself on the 1500 ms tick.
     */
    public final Integer mReadEndCtCutLine  = 2;

    LineChart mLineChart;
    Button mResetBtn;
    Button mCloseBtn;

    RelativeLayout mGraphFrmView;
    RelativeLayout mListFrmView;
    ListView mHistoryLstView;
    HistoryListAdapter mHistoryListAdapter;
    RelativeLayout mNoneHistoryView;
    /**
     * Messages of the apply sequence, sent one per tick by SendFittingDataTimer at index mMsgIdx.
     */
    ArrayList<byte[]> mSendMsgList;
    Timer mSendTimer;
    // Popups
    Popup mPopup = null;

    /**
     * Each timer field is set to null once cancelled, so the timer task and the receive listener
     * can both test whether that poll is still running.
     */
    public Timer mHeadsetDataSendTimer = null;
    public TimerTask mHeadsetDataSendTimerTask = null;
    public Timer mHearingDataSendTimer = null;
    public TimerTask mHearingDataSendTimerTask = null;
    public Timer mResetDataSendTimer = null;
    public TimerTask mResetDataSendTimerTask = null;


    ViewDataGraph mViewDataGraph;

    View.OnClickListener onClickListener_ResetBtn = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onClick_ResetBtn();
        }
    };

    /**
     * view.getContext() is cast to ActivityMain, so the button's context must be that activity.
     * Headset data there is re-initialised before this view is removed and the side menu is
     * re-enabled.
     */
    View.OnClickListener onClickListener_CloseBtn = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((ActivityMain)view.getContext()).initHeadsetData();
            onClick_CloseBtn();
            ((ActivityMain)view.getContext()).enableSideMenu();
            ((ActivityMain)view.getContext()).UnBlockAllComponents();
        }
    };


    // For Reset
    BluetoothLEHandler.OnReceivedDataListener mBLEHandlerReceivedListener = new BluetoothLEHandler.OnReceivedDataListener() {
        @Override
        public void onReceivedData(byte[] value) {
            // Each byte becomes unpadded lowercase hex, so 0x0C becomes "c" rather than "0c"; the
            // command-byte tests below depend on this form.
            ArrayList<String> msgList = new ArrayList<String>();
            for(int i=0; i<value.length; ++i) {
                msgList.add(Integer.toHexString(value[i]&0xff));
            }
            // Length and the byte at index 2 together pick the reply type: 17 bytes with "c" there
            // is headset data, 18 bytes with "d" is hearing data. Anything else is ignored.
            if(msgList.size() == 17) {
                if(msgList.get(2).equals("c")) {
                    Log.i("Reset Headset Data", msgList.toString());
                    // A reply stops the headset poll early, so fewer than mReadEndCtCutLine
                    // requests may be sent.
                    if(mHeadsetDataSendTimer != null) {
                        mHeadsetDataSendTimer.cancel();
                        mHeadsetDataSendTimer = null;
                    }
                    AppData.GetInstance().setHeadsetData(msgList);
                }
            }
            else if(msgList.size() == 18) {
                if(msgList.get(2).equals("d")) {
                    Log.i("Hearing Data", msgList.toString());
                    if(mHearingDataSendTimer != null) {
                        mHearingDataSendTimer.cancel();
                        mHearingDataSendTimer = null;
                    }
                    AppData.GetInstance().setHearingData(msgList);
                    // Back key handling is restored once hearing data arrives, ending the lock set
                    // in askToApply.
                    AppData.GetInstance().mIsIgnoreBackKey = false;
                    setLineChart(AppData.GetInstance().getHearingData());
                    // Dismisses the waiting popup shown by waitToApply. If no reply comes, the
                    // hearing read timer removes it on its last tick instead.
                    removePopup();
                }
            }
        }
    };

    public ViewMySetting(Activity activity, String containerName) {
        super(activity, containerName, "view_my_setting");
    }

    public void initInterface() {
        super.initInterface();

        mLineChart          = (LineChart)mContent.findViewById(R.id.line_chart);

        mResetBtn           = (Button)mContent.findViewById(R.id.reset_btn);
        mCloseBtn           = (Button)mContent.findViewById(R.id.close_btn);

        mGraphFrmView       = (RelativeLayout)mContent.findViewById(R.id.graph_frm_view);
        mListFrmView        = (RelativeLayout)mContent.findViewById(R.id.list_frm_view);

        mHistoryLstView     = (ListView)mContent.findViewById(R.id.history_lst_view);

        mResetBtn.setOnClickListener(onClickListener_ResetBtn);
        mCloseBtn.setOnClickListener(onClickListener_CloseBtn);

        // The chart is drawn from AppData's current hearing data before the list is built, so the
        // view opens showing the active setting.
        setLineChart(AppData.GetInstance().getHearingData());

        // The history is copied here and copied again inside the adapter, so later changes to this
        // list reach the rows only through setHistorys.
        ArrayList<HearingDataContainer> mmList = new ArrayList<HearingDataContainer>(AppData.GetHistorys(mContent.getContext()));
        mHistoryListAdapter = new HistoryListAdapter(mContent.getContext(), mmList, this);
        mHistoryLstView.setAdapter(mHistoryListAdapter);
        // Registers this view's receive listener with the shared BLE handler, so replies to the
        // reset and apply reads are handled here.
        AppData.GetInstance().mBLEHandler.setOnReceivedDataListener(mBLEHandlerReceivedListener);

        // The placeholder is looked up only when there is no history, so mNoneHistoryView
        // stays null otherwise.
        if(mmList.size() == 0) {
            mNoneHistoryView = (RelativeLayout)mContent.findViewById(R.id.none_history);
            mNoneHistoryView.setVisibility(View.VISIBLE);
        }

    }

    public void onClick_ResetBtn() {
        // Focus is cleared before the prompt, so no row keeps its apply button visible while the
        // reset question is open.
        setInvisibleCheckBox();
        askToReset();
    }
    public void setInvisibleCheckBox() {
        // -1 matches no display position, so notifyDataSetChanged makes getView hide every
        // checkbox and apply button.
        mFocusedIdx = -1;
        mHistoryListAdapter.notifyDataSetChanged();
    }


    public void onClick_CloseBtn() {
        removeContentFromContainer();
        // Drops the top entry of the shared sub-view stack. The stack must not be empty here,
        // since remove(size()-1) on an empty list throws.
        AppData.GetInstance().mSubViewStack.remove(AppData.GetInstance().mSubViewStack.size()-1);
    }

    /**
     * Rebuilds the whole chart setup and data from one container on each call. The same method
     * therefore serves the current setting, a tapped history entry and a fresh device reply.
     */
    public void setLineChart(HearingDataContainer container) {


        Description mmDesc = new Description();
        mmDesc.setText("");
        mLineChart.setDrawGridBackground(false);
        mLineChart.setDescription(mmDesc);

        mLineChart.setTouchEnabled(false);
        mLineChart.setDragEnabled(false);
        mLineChart.setScaleEnabled(false);
        mLineChart.setPinchZoom(false);

        // The left axis is inverted and runs from -10 at the top to 110 at the bottom, so larger
        // values plot lower.
        mLineChart.getAxisLeft().setInverted(true);
        mLineChart.getAxisLeft().removeAllLimitLines();
        mLineChart.getAxisLeft().setAxisMaximum(110);
        mLineChart.getAxisLeft().setAxisMinimum(-10);
        mLineChart.getAxisLeft().setDrawLimitLinesBehindData(true);
        mLineChart.getAxisLeft().setDrawGridLines(true);
        mLineChart.getAxisLeft().setGridLineWidth(1);
        mLineChart.getAxisLeft().setAxisLineWidth(2);
        mLineChart.getAxisLeft().setDrawLabels(false);
        mLineChart.getAxisLeft().setDrawAxisLine(false);

        mLineChart.getAxisRight().setEnabled(false);
        mLineChart.getAxisRight().setDrawZeroLine(false);
        mLineChart.getAxisRight().setDrawLabels(false);

        mLineChart.getXAxis().setDrawGridLines(true);
        // The six points sit at x = 0, 10, ..., 50; the range -5 to 55 leaves half a step of
        // margin at each end.
        mLineChart.getXAxis().setAxisMinimum(-5);
        mLineChart.getXAxis().setAxisMaximum(55);
        mLineChart.getXAxis().setAxisLineWidth(2);
        mLineChart.getXAxis().setGridLineWidth(1);
        mLineChart.getXAxis().setDrawLabels(false);
        mLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mLineChart.getXAxis().setDrawAxisLine(false);

        ArrayList<Entry> leftYVal = new ArrayList<Entry>();
        // The fields mLeft250hz to mLeft8khz map to evenly spaced x positions in that order, and
        // the right-ear set below uses the same positions.
        leftYVal.add(new Entry(0, container.mLeft250hz));
        leftYVal.add(new Entry(10, container.mLeft500hz));
        leftYVal.add(new Entry(20, container.mLeft1khz));
        leftYVal.add(new Entry(30, container.mLeft2khz));
        leftYVal.add(new Entry(40, container.mLeft4khz));
        leftYVal.add(new Entry(50, container.mLeft8khz));

        ArrayList<Entry> rightYVal = new ArrayList<Entry>();
        rightYVal.add(new Entry(0, container.mRight250hz));
        rightYVal.add(new Entry(10, container.mRight500hz));
        rightYVal.add(new Entry(20, container.mRight1khz));
        rightYVal.add(new Entry(30, container.mRight2khz));
        rightYVal.add(new Entry(40, container.mRight4khz));
        rightYVal.add(new Entry(50, container.mRight8khz));


        LineDataSet set1;
        LineDataSet set2;

        // one dataset per ear
        set1 = new LineDataSet(leftYVal, "L");
        set2 = new LineDataSet(rightYVal, "R");

        set1.setColor(Color.argb(255, 0, 169, 157));
        set1.setCircleColor(Color.argb(255, 0, 169, 157));
        set1.setLineWidth(2f);
        set1.setDrawCircleHole(false);
        set1.setCircleRadius(4f);
        set1.setFillAlpha(65);
        set1.setFillColor(Color.argb(255, 0, 169, 157));

        set2.setColor(Color.argb(255, 161, 92, 162));
        set2.setCircleColor(Color.argb(255, 161, 92, 162));
        set2.setLineWidth(2f);
        set2.setDrawCircleHole(false);
        set2.setCircleRadius(4f);
        set2.setFillAlpha(65);
        set2.setFillColor(Color.argb(255, 161, 92, 162));

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set1);
        dataSets.add(set2);

        LineData data = new LineData(dataSets);
        data.setDrawValues(false);
        // A zero-length animation shows the new data without an animated sweep.
        mLineChart.animateX(0);
        mLineChart.setData(data);
    }


    /**
     * Does nothing when no popup is held. Otherwise it detaches the popup from the layout and
     * clears its listener before dropping the reference.
     */
    private void removePopup() {
        if(mPopup != null) {
            mPopup.removeContentFromContainer();
            mPopup.setListener(null);
            mPopup = null;
        }
    }

    private void askToReset() {
        removePopup();
        mPopup = new PopupBinaryLongInfo((Activity)mContent.getContext(), "root_layout");
        mPopup.initInterface();
        mPopup.setTitle("RESET");
        mPopup.setInfo("All setting data will be initialized.\nWould you like to reset?");
        mPopup.setListener(new Popup.Listener() {
            @Override
            public void didSelect(Popup popup, Boolean confirmed) {
                // The confirm popup was pushed on the sub-view stack when shown, so it is popped
                // here whichever button is chosen.
                AppData.GetInstance().popSubViewStack();
                removePopup();
                if(confirmed) {
                    // The reset is followed at once by a headset read and 2000 ms later by a
                    // hearing read. With 500 ms ticks and a cut line of 2, the headset poll ends
                    // by 1500 ms, before the hearing poll resets the shared counter.
                    byte[] sendMsg = HearingAidProtocol.GetReset();
                    AppData.GetInstance().mBLEHandler.sendData(sendMsg);
                    readHeadsetData();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readHearingData();
                        }
                    }, 2000);
                    // The waiting popup is shown right after the requests are queued. It stays
                    // until a hearing-data reply or the end of the hearing read timer removes it.
                    waitToApply();
                }
            }
        });
        mPopup.addContentToContainer();
        // Pushed so that the sub-view stack tracks the open prompt; didSelect pops it again.
        AppData.GetInstance().pushSubViewStack(mPopup);
    }

    /**
     * Sends read request 1 every 500 ms after a 500 ms delay until mReadEndCtCutLine requests have
     * gone out, then cancels on the following tick. A 17-byte reply cancels it sooner through the
     * receive listener.
     */
    private void readHeadsetData() {
        mReadEndCt = 0;
        mHeadsetDataSendTimerTask = new TimerTask() {
            @Override
            public void run() {
                if(mReadEndCt >= mReadEndCtCutLine) {
                    if(mHeadsetDataSendTimer != null) {
                        mHeadsetDataSendTimer.cancel();
                        mHeadsetDataSendTimer = null;
                    }
                }
                else {
                    byte[] sendMsg = HearingAidProtocol.GetReadData(1);
                    AppData.GetInstance().mBLEHandler.sendData(sendMsg);
                    ++mReadEndCt;
                }
            }
        };
        mHeadsetDataSendTimer = new Timer();
        mHeadsetDataSendTimer.schedule(mHeadsetDataSendTimerTask, 500, 500);
    }
    /**
     * Polls the same way as readHeadsetData but with read request 2. Its final tick also removes
     * the waiting popup, so the popup closes about 1500 ms after the start even without a reply.
     */
    private void readHearingData() {
        mReadEndCt = 0;
        mHearingDataSendTimerTask = new TimerTask() {
            @Override
            public void run() {
                if(mReadEndCt >= mReadEndCtCutLine) {
                    if(mHearingDataSendTimer != null) {
                        mHearingDataSendTimer.cancel();
                        mHearingDataSendTimer = null;
                        removePopup();
                    }
                }
                else {
                    byte[] sendMsg = HearingAidProtocol.GetReadData(2);
                    AppData.GetInstance().mBLEHandler.sendData(sendMsg);
                    ++mReadEndCt;
                }
            }
        };
        mHearingDataSendTimer = new Timer();
        mHearingDataSendTimer.schedule(mHearingDataSendTimerTask, 500, 500);
    }

    /**
     * Asks for confirmation before sending a history entry. On yes, the fitting messages are sent,
     * the back key is ignored while they go out, and the waiting popup is shown.
     */
    private void askToApply(final HearingDataContainer container) {
        removePopup();
        mPopup = new PopupBinaryShortInfo((Activity)mContent.getContext(), "root_layout");
        mPopup.initInterface();
        mPopup.setListener(new Popup.Listener() {
            @Override
            public void didSelect(Popup popup, Boolean confirmed) {
                AppData.GetInstance().popSubViewStack();
                removePopup();
                if(confirmed) {
                    sendHearingData(container);
                    // The back key stays ignored until SendFittingDataTimer sends its last message
                    // or a hearing-data reply arrives.
                    AppData.GetInstance().mIsIgnoreBackKey = true;
                    waitToApply();
                }
            }
        });
        mPopup.addContentToContainer();
        AppData.GetInstance().pushSubViewStack(mPopup);
    }

    /**
     * Unlike the confirm popups, the waiting popup is not pushed on the sub-view stack and gets no
     * listener; this class removes it only through removePopup.
     */
    private void waitToApply() {
        removePopup();
        mPopup = new PopupWaiting((Activity)mContent.getContext(), "root_layout");
        mPopup.initInterface();
        mPopup.setTitle("Apply");
        mPopup.setInfo("Data is being transmitted.");
        mPopup.addContentToContainer();

    }

    /**
     * Called by the adapter with the row's display position. It redraws the chart from that entry
     * and marks the row, so its checkbox and apply button appear.
     */
    public void didSelectHistoryCell(Integer index, HearingDataContainer container) {
        setLineChart(container);
        mFocusedIdx = index;
        mHistoryListAdapter.notifyDataSetChanged();
    }

    /**
     * Leads to the apply confirmation for the chosen entry.
     */
    public void didApplySelectHistoryCell(Integer index, HearingDataContainer container) {
        askToApply(container);
    }


    /**
     * Builds the message list from the container and sends it on a fixed-rate timer, first after
     * 100 ms and then every 500 ms. For example, four messages go out at 100, 600, 1100 and 1600
     * ms.
     */
    private void sendHearingData(final HearingDataContainer container) {
        mSendMsgList = new ArrayList<byte[]>(HearingAidFitting.GetHeairngDataByteList(container));
        SendFittingDataTimer mmTimer = new SendFittingDataTimer();
        mSendTimer = new Timer();
        mSendTimer.scheduleAtFixedRate(mmTimer, 100, 500);
    }

    /**
     * Index of the next message to send. It persists across ticks and is reset to 0 only after the
     * last message has gone out.
     */
    int mMsgIdx = 0;
    class SendFittingDataTimer extends TimerTask {
        @Override
        public void run() {
            // Each tick sends one message, logs it as unpadded hex and advances the index.
            byte[] mmMsg = mSendMsgList.get(mMsgIdx);

            ArrayList<String> mmMsgList = new ArrayList<String>();
            for(int i=0; i<mmMsg.length; ++i) {
                mmMsgList.add(Integer.toHexString(mmMsg[i]&0xff));
            }

            Log.i("SendFittingDataTimer", mMsgIdx+" : "+mmMsgList.toString());

            AppData.GetInstance().mBLEHandler.sendData(mmMsg);
            ++mMsgIdx;
            // After the last message, the timer stops itself and a hearing read fetches the
            // applied data. The back key is re-enabled through runOnUiThread because this task
            // runs on the Timer's own thread.
            if(mMsgIdx == mSendMsgList.size()) {
                mSendTimer.cancel();
                mSendTimer = null;
                mMsgIdx = 0;

                readHearingData();
                ((Activity)mContent.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppData.GetInstance().mIsIgnoreBackKey = false;
                    }
                });
            }
        }
    }

    /**
     * Lists history entries in the reverse of their stored order and forwards row taps and apply
     * clicks to the owning view.
     */
    class HistoryListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<HearingDataContainer> mHistorys;
        private ViewMySetting mViewHistory = null;
        private int mLayout;

        public HistoryListAdapter(Context context, ArrayList<HearingDataContainer> historys, ViewMySetting view) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Keeps its own copy, so changes to the caller's list do not affect the rows.
            mHistorys = new ArrayList<HearingDataContainer>(historys);
            mLayout = R.layout.cell_history;
            mViewHistory = view;
        }

        /**
         * Replaces the copy but does not call notifyDataSetChanged; the caller must do that for
         * the list to redraw.
         */
        public void setHistorys(ArrayList<HearingDataContainer> historys) {
            mHistorys = new ArrayList<HearingDataContainer>(historys);
        }

        @Override
        public int getCount() {
            return mHistorys.size();
        }

        @Override
        public Object getItem(int position) {
            return mHistorys.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are display positions, so an entry's id changes when entries are added.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = mInflater.inflate(mLayout, parent, false);
            }

            // Display position 0 shows the last stored entry. With 3 entries, positions 0, 1 and 2
            // show indexes 2, 1 and 0.
            final HearingDataContainer mmData = mHistorys.get((mHistorys.size()-1)-position);

            RelativeLayout innerFrmView = (RelativeLayout)convertView.findViewById(R.id.cell_inner_frm_view);
            // Listeners are attached again on every call because a recycled row view still holds
            // the listeners of the row it last showed.
            innerFrmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mViewHistory != null)
                        mViewHistory.didSelectHistoryCell(position, mmData);
                }
            });

            TextView dateLb = (TextView)convertView.findViewById(R.id.date_info_txt_view);
            dateLb.setText(mmData.mDateStr+" "+mmData.mTimeStr);

            Button applyBtn = (Button)convertView.findViewById(R.id.apply_btn);
            // Visibility is reset on every call so a recycled view does not keep the apply button
            // of an earlier focused row.
            applyBtn.setVisibility(View.INVISIBLE);
            applyBtn.setTag(position);
            applyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calls the enclosing view's setInvisibleCheckBox, which clears focus before
                    // the apply confirmation opens.
                    setInvisibleCheckBox();
                    if(mViewHistory != null) {
                        mViewHistory.didApplySelectHistoryCell(position, mmData);
                    }
                }
            });

            CheckBox chbox = (CheckBox)convertView.findViewById(R.id.check_box);
            chbox.setVisibility(View.INVISIBLE);

            // Only the row whose position equals mFocusedIdx shows a checked box and its apply
            // button. Every other row, including all rows when mFocusedIdx is -1, gets a hidden,
            // unchecked box.
            if(mFocusedIdx == position) {
                applyBtn.setVisibility(View.VISIBLE);
                chbox.setVisibility(View.VISIBLE);
                chbox.setChecked(true);
            }
            else if(mFocusedIdx == -1) {
                chbox.setVisibility(View.INVISIBLE);
                chbox.setChecked(false);
            }
            else {
                chbox.setVisibility(View.INVISIBLE);
                chbox.setChecked(false);
            }

            return convertView;
        }
    }
}
