/*
 * Side menu that turns taps on its three navigation buttons into named events for an optional
 * listener, while either of its two close buttons removes the menu from its container.
 * initInterface must run before any click can arrive, because it looks up the buttons and attaches
 * the shared listeners. onClick_Btn identifies the tapped button by comparing it with each stored
 * field.
 */
package lanvivex.hearingaid;

import _Library._View._View;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;

public class ViewSideMenu extends _View {
    final String TAG = this.getClass().getName();
    public Listener listener = null;

    Button mMySettingBtn;
    Button mAudiogramBtn;
    Button mDataSheetBtn;
    Button mCloseBtn;
    Button mCloseBldBtn;

    /**
     * Event names that a Listener compares against; each call returns the same literal.
     */
    public static String EVENT_MY_SETTING() {
        return "event_my_setting";
    }
    public static String EVENT_AUDIOGRAM() {
        return "event_audiogram";
    }
    public static String EVENT_DATA_SHEET() {
        return "event_data_sheet";
    }

    View.OnClickListener onClick_CloseBtn = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            removeContentFromContainer();
        }
    };

    /**
     * One listener serves all three navigation buttons and picks the event by which button was
     * tapped; taps from any other view are ignored.
     */
    View.OnClickListener onClick_Btn = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.equals(mMySettingBtn)) {
                didOccurEvent_Btn(EVENT_MY_SETTING(), null);
            }
            else if(view.equals(mAudiogramBtn)) {
                didOccurEvent_Btn(EVENT_AUDIOGRAM(), null);
            }
            else if(view.equals(mDataSheetBtn)) {
                didOccurEvent_Btn(EVENT_DATA_SHEET(), null);
            }
        }
    };

    public ViewSideMenu(Activity activity, String containerName) {
        super(activity, containerName, "view_side_menu");
    }

    public void initInterface() {
        super.initInterface();
        mCloseBtn = (Button)mContent.findViewById(R.id.close_btn);
        mCloseBldBtn = (Button)mContent.findViewById(R.id.close_blind_btn);
        mMySettingBtn = (Button)mContent.findViewById(R.id.my_setting_btn);
        mAudiogramBtn = (Button)mContent.findViewById(R.id.audiogram_btn);
        mDataSheetBtn = (Button)mContent.findViewById(R.id.data_sheet_btn);
        mCloseBtn.setOnClickListener(onClick_CloseBtn);
        // Both close buttons share one listener and so behave the same.
        mCloseBldBtn.setOnClickListener(onClick_CloseBtn);
        mMySettingBtn.setOnClickListener(onClick_Btn);
        mAudiogramBtn.setOnClickListener(onClick_Btn);
        mDataSheetBtn.setOnClickListener(onClick_Btn);
    }
    /**
     * Forwards the event only when a listener is set; without one, the tap is dropped. The
     * navigation buttons always pass null for info.
     */
    public void didOccurEvent_Btn(String event, HashMap<String, String> info) {
        if(listener != null) {
            listener.didOccurEvent(this, event, info);
        }
    }


    public interface Listener {
        public abstract void didOccurEvent(_View view, String event, HashMap<String, String> info);
    }
}
