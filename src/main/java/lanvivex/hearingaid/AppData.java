/*
 * Keeps app-wide state in one eagerly created instance: a stack of sub views, the connected
 * Bluetooth LE device and its handler, the latest headset settings, the latest hearing test and an
 * in-memory test history. Device replies arrive as lists of hex-string tokens, which the two
 * list-taking setters parse into fresh or existing containers. The static methods persist
 * hearing-test history separately, as a JSON array of string maps under one key in the default
 * SharedPreferences. Each save reads the whole stored list, appends one entry and writes
 * everything back, and GetHistorys rebuilds containers from that list.
 */
package lanvivex.hearingaid;

import HearingAid.HeadsetDataContainer;
import HearingAid.HearingDataContainer;

import _Library._View._View;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import bluetoothle.BluetoothLEHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppData
{
    final String TAG = getClass().getName();
    public boolean mIsIgnoreBackKey = false;

    /**
     * Views are appended in push order, so the last element is the top of the stack.
     */
    public ArrayList<_View> mSubViewStack = new ArrayList<_View>();

    public BluetoothDevice mBLEDevice = null;
    public BluetoothLEHandler mBLEHandler = null;

    private HeadsetDataContainer mHeadsetDataCont = null;
    private HearingDataContainer mHearingDataCont = null;
    private ArrayList<HearingDataContainer> mHearingDataHistorys = new ArrayList<HearingDataContainer>();


    //Singleton
    private static final AppData Instance = new AppData();
    /**
     * Private so that the only instance is the one created when the class loads and handed out by
     * GetInstance.
     */
    private AppData()
    {

    }
    public static AppData GetInstance()
    {
        return Instance;
    }

    /**
     * The field is public and can be set to null from outside, so the list is recreated before
     * adding.
     */
    public void pushSubViewStack(_View _view)
    {
        if (mSubViewStack == null)
        {
            mSubViewStack = new ArrayList<_View>();
        }
        mSubViewStack.add(_view);
    }

    public void popSubViewStack()
    {
        // Removes the most recently pushed view; the stack must hold at least one view, or
        // remove(-1) throws IndexOutOfBoundsException.
        mSubViewStack.remove(mSubViewStack.size() - 1);
    }

    public void resetSubViewStack()
    {
        // Replaces the list instead of clearing it, so any caller still holding the old list keeps
        // its contents.
        mSubViewStack = new ArrayList<_View>();
    }

    /**
     * Lazily creates a default container; every caller gets the same live object, so changes made
     * through it are shared.
     */
    public HeadsetDataContainer getHeadsetData()
    {
        if(mHeadsetDataCont == null)
        {
            mHeadsetDataCont = new HeadsetDataContainer();
        }
        return mHeadsetDataCont;
    }
    public void setHeadsetData(HeadsetDataContainer dataCont)
    {
        // Stores a newly constructed container built from the argument, so the stored object is
        // never the caller's instance.
        mHeadsetDataCont = new HeadsetDataContainer(dataCont);
    }

    /**
     * Token count selects the message kind: 17 tokens carry the full headset status in tokens 4 to
     * 14, 6 tokens carry only the anti-lost value in token 4, and any other size is ignored. Each
     * token is parsed as base 16, so "1A" becomes 26; a non-hex token throws
     * NumberFormatException.
     */
    public void setHeadsetData(ArrayList<String> msgList)
    {
        if(msgList.size() == 17)
        {

            // A fresh container means fields that the message does not carry, such as those beyond
            // token 14, keep their constructor defaults.
            mHeadsetDataCont  = new HeadsetDataContainer();

            mHeadsetDataCont.mMode = Integer.parseInt(msgList.get(4), 16);

            mHeadsetDataCont.mLeftTreble = Integer.parseInt(msgList.get(5), 16);

            mHeadsetDataCont.mLeftBass = Integer.parseInt(msgList.get(6), 16);

            mHeadsetDataCont.mRightTreble = Integer.parseInt(msgList.get(7), 16);

            mHeadsetDataCont.mRightBass = Integer.parseInt(msgList.get(8), 16);

            mHeadsetDataCont.mLeftVolume = Integer.parseInt(msgList.get(9), 16);

            mHeadsetDataCont.mRightVolume = Integer.parseInt(msgList.get(10), 16);

            mHeadsetDataCont.mModel = Integer.parseInt(msgList.get(11), 16);
            mHeadsetDataCont.mVer01 = Integer.parseInt(msgList.get(12), 16);

            mHeadsetDataCont.mVer02 = Integer.parseInt(msgList.get(13), 16);

            mHeadsetDataCont.mAntiLost = Integer.parseInt(msgList.get(14), 16);

            Log.i("Test container 2","mode: " + mHeadsetDataCont.mMode + " mLeftTreble : "+mHeadsetDataCont.mLeftTreble
                    + " LEFTBASS : "+mHeadsetDataCont.mLeftBass +  " LEFT VOL : "+mHeadsetDataCont.mLeftVolume
                    + " Right Treble : "+mHeadsetDataCont.mRightTreble +  " Right Bass : "+mHeadsetDataCont.mRightBass
                    + " Right vol : "+mHeadsetDataCont.mRightVolume + " anti lost : "+mHeadsetDataCont.mAntiLost
                    + "ver 1 : " + mHeadsetDataCont.mVer01+ " ver 2 :" + mHeadsetDataCont.mVer02);
        }
        else if(msgList.size() == 6)
        {
            // Updates the current container in place and leaves every other field as it was; it
            // relies on mHeadsetDataCont having been set before, for example by an earlier
            // 17-token message.
            mHeadsetDataCont.mAntiLost = Integer.parseInt(msgList.get(4), 16);

            Log.i("Test container 2","mode: " + mHeadsetDataCont.mMode + " mLeftTreble : "+mHeadsetDataCont.mLeftTreble
                    + " LEFTBASS : "+mHeadsetDataCont.mLeftBass +  " LEFT VOL : "+mHeadsetDataCont.mLeftVolume
                    + " Right Treble : "+mHeadsetDataCont.mRightTreble +  " Right Bass : "+mHeadsetDataCont.mRightBass
                    + " Right vol : "+mHeadsetDataCont.mRightVolume + " anti lost : "+mHeadsetDataCont.mAntiLost);
        }

    }

    public HearingDataContainer getHearingData()
    {
        if(mHearingDataCont == null)
        {
            mHearingDataCont = new HearingDataContainer();
        }
        return mHearingDataCont;
    }
    public void setHearingData(HearingDataContainer dataCont)
    {
        mHearingDataCont = new HearingDataContainer(dataCont);
    }
    /**
     * Only an 18-token message is parsed; tokens 4 to 9 give the left-ear values from 250 Hz to 8
     * kHz and tokens 10 to 15 the right-ear values, each read as hex. Other sizes leave the
     * previous result untouched.
     */
    public void setHearingData(ArrayList<String> msgList)
    {
        if(msgList.size() == 18)
        {
            mHearingDataCont = new HearingDataContainer();
            Date mmDate = new Date();
            Calendar mmCalendar = Calendar.getInstance();
            // The date is stamped when the message is parsed, not when the test ran, using the
            // device's default time zone.
            mHearingDataCont.mDateStr = new SimpleDateFormat("yyyy/MM/dd").format(mmDate);
            // Zero-padded 24-hour clock, so 9 hours and 5 minutes becomes "09:05".
            mHearingDataCont.mTimeStr = String.format("%02d:%02d", mmCalendar.get(Calendar.HOUR_OF_DAY), mmCalendar.get(Calendar.MINUTE));

            mHearingDataCont.mLeft250hz = Integer.parseInt(msgList.get(4), 16);
            mHearingDataCont.mLeft500hz = Integer.parseInt(msgList.get(5), 16);
            mHearingDataCont.mLeft1khz = Integer.parseInt(msgList.get(6), 16);
            mHearingDataCont.mLeft2khz = Integer.parseInt(msgList.get(7), 16);
            mHearingDataCont.mLeft4khz = Integer.parseInt(msgList.get(8), 16);
            mHearingDataCont.mLeft8khz = Integer.parseInt(msgList.get(9), 16);
            mHearingDataCont.mRight250hz = Integer.parseInt(msgList.get(10), 16);
            mHearingDataCont.mRight500hz = Integer.parseInt(msgList.get(11), 16);
            mHearingDataCont.mRight1khz = Integer.parseInt(msgList.get(12), 16);
            mHearingDataCont.mRight2khz = Integer.parseInt(msgList.get(13), 16);
            mHearingDataCont.mRight4khz = Integer.parseInt(msgList.get(14), 16);
            mHearingDataCont.mRight8khz = Integer.parseInt(msgList.get(15), 16);

        }
    }


    /**
     * Returns the live list, so changes by the caller alter the stored history.
     */
    public ArrayList<HearingDataContainer> getHearingDataHistorys()
    {
        return mHearingDataHistorys;
    }
    public void addNewHearingData(HearingDataContainer dataCont)
    {
        if(mHearingDataHistorys == null)
        {
            mHearingDataHistorys = new ArrayList<HearingDataContainer>();
        }
        mHearingDataHistorys.add(dataCont);
    }
    public void setHearingDataHistorys(ArrayList<HearingDataContainer> historys)
    {
        // Copies the list itself so later changes to the caller's list do not show here; the
        // containers inside are shared.
        mHearingDataHistorys = new ArrayList<HearingDataContainer>(historys);
    }

    public void loadData()
    {

    }
    public void saveData()
    {

    }

    /*******************************************************************************/
    /************************************** Storage *******************************/
    /*******************************************************************************/
    static final String DATE = "Date";
    static final String TIME = "Time";

    /**
     * These strings are the keys of each stored map; renaming one makes entries saved under the
     * old name unreadable by GetHistorys.
     */
    static final String LEFT_250HZ = "Left 250hz";
    static final String LEFT_500HZ = "Left 500hz";
    static final String LEFT_1KHZ = "Left 1Khz";
    static final String LEFT_2KHZ = "Left 2Khz";
    static final String LEFT_4KHZ = "Left 4Khz";
    static final String LEFT_8KHZ = "Left 8Khz";

    static final String RIGHT_250HZ = "Right 250hz";
    static final String RIGHT_500HZ = "Right 500hz";
    static final String RIGHT_1KHZ = "Right 1Khz";
    static final String RIGHT_2KHZ = "Right 2Khz";
    static final String RIGHT_4KHZ = "Right 4Khz";
    static final String RIGHT_8KHZ = "Right 8Khz";

    /**
     * Read-modify-write of the whole stored history: load all entries, append this test as a
     * string map, then save the full list back.
     */
    public static void AddNewHearingData(Context context, HearingDataContainer container)
    {
        ArrayList<HashMap<String, String>> mmList = GetHistorysMap(context);

        HashMap<String, String> mmMap = new HashMap<String, String>();
        mmMap.put(DATE, container.mDateStr);
        mmMap.put(TIME, container.mTimeStr);
        // Numbers are stored as decimal strings and turned back into ints by Integer.parseInt in
        // GetHistorys.
        mmMap.put(LEFT_250HZ, "" + container.mLeft250hz);
        mmMap.put(LEFT_500HZ, "" + container.mLeft500hz);
        mmMap.put(LEFT_1KHZ, "" + container.mLeft1khz);
        mmMap.put(LEFT_2KHZ, "" + container.mLeft2khz);
        mmMap.put(LEFT_4KHZ, "" + container.mLeft4khz);
        mmMap.put(LEFT_8KHZ, "" + container.mLeft8khz);

        mmMap.put(RIGHT_250HZ, "" + container.mRight250hz);
        mmMap.put(RIGHT_500HZ, "" + container.mRight500hz);
        mmMap.put(RIGHT_1KHZ, "" + container.mRight1khz);
        mmMap.put(RIGHT_2KHZ, "" + container.mRight2khz);
        mmMap.put(RIGHT_4KHZ, "" + container.mRight4khz);
        mmMap.put(RIGHT_8KHZ, "" + container.mRight8khz);

        // Both branches end with the new map appended, whether or not history already existed.
        if(mmList != null && mmList.size() > 0)
        {
            mmList.add(mmMap);
        }
        else
        {
            mmList = new ArrayList<HashMap<String, String>>();
            mmList.add(mmMap);
        }

        SetHistorys(context, mmList);
    }
    /**
     * Converts every stored map back into a container, in stored order; the result is a new list
     * each call.
     */
    public static ArrayList<HearingDataContainer> GetHistorys(Context context)
    {
        ArrayList<HashMap<String, String>> mmList = GetHistorysMap(context);
        ArrayList<HearingDataContainer> mmReturnList = new ArrayList<HearingDataContainer>();

        for(Integer i = 0 ; i < mmList.size() ; i++)
        {
            // Each stored map must hold every key above, because a missing key reaches new String
            // or parseInt as null and throws.
            HashMap<String,String> mmMap = new HashMap<String, String>(mmList.get(i));
            HearingDataContainer mmContainer = new HearingDataContainer();
            mmContainer.mDateStr = new String (mmMap.get(DATE));
            mmContainer.mTimeStr = new String (mmMap.get(TIME));

            mmContainer.mLeft250hz = Integer.parseInt(mmMap.get(LEFT_250HZ));
            mmContainer.mLeft500hz = Integer.parseInt(mmMap.get(LEFT_500HZ));
            mmContainer.mLeft1khz = Integer.parseInt(mmMap.get(LEFT_1KHZ));
            mmContainer.mLeft2khz = Integer.parseInt(mmMap.get(LEFT_2KHZ));
            mmContainer.mLeft4khz = Integer.parseInt(mmMap.get(LEFT_4KHZ));
            mmContainer.mLeft8khz = Integer.parseInt(mmMap.get(LEFT_8KHZ));

            mmContainer.mRight250hz = Integer.parseInt(mmMap.get(RIGHT_250HZ));
            mmContainer.mRight500hz = Integer.parseInt(mmMap.get(RIGHT_500HZ));
            mmContainer.mRight1khz = Integer.parseInt(mmMap.get(RIGHT_1KHZ));
            mmContainer.mRight2khz = Integer.parseInt(mmMap.get(RIGHT_2KHZ));
            mmContainer.mRight4khz = Integer.parseInt(mmMap.get(RIGHT_4KHZ));
            mmContainer.mRight8khz = Integer.parseInt(mmMap.get(RIGHT_8KHZ));

            mmReturnList.add(mmContainer);
        }

        return mmReturnList;
    }
    private static void SetHistorys(Context context, ArrayList<HashMap<String, String>> list)
    {
        // Uses the app's default preferences file, shared with any other code that reads it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        JSONArray a = new JSONArray();
        for (int i = 0; i < list.size(); i++)
        {
            HashMap<String, String> mmMap = list.get(i);
            // Each map becomes one JSON object whose values are all strings, matching the String
            // cast in GetHistorysMap.
            JSONObject obj = new JSONObject(mmMap);
            a.put(obj);
        }

        if (!list.isEmpty())
        {
            editor.putString("Hearing Data History", a.toString());
        }
        else{
            // Putting null for a string is treated by SharedPreferences as removing the key, so an
            // empty history reads back as absent.
            editor.putString("Hearing Data History", null);
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate GetHistorysMap already sees the new list.
        editor.apply();
    }
    private static ArrayList<HashMap<String, String>> GetHistorysMap(Context context)
    {
        String json;
        ArrayList<HashMap<String, String>> mmList = new ArrayList<HashMap<String, String>>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields null, which skips parsing and returns an empty list.
        json = prefs.getString("Hearing Data History", null);

        if (json != null)
        {
            try {
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject obj = a.getJSONObject(i);

                    Iterator<String> keys = obj.keys();
                    HashMap<String, String> item = new HashMap<String, String>();
                    while(keys.hasNext()){
                        String key = keys.next();
                        // The cast holds for data written by SetHistorys, where every value is a
                        // string; any other value type would throw ClassCastException.
                        item.put( key, (String)obj.get(key));
                    }
                    mmList.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mmList;
    }
}
