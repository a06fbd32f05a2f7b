/*
 * Drives the app's side-menu sub screens through Robolectric against a simulated phone and hearing
 * aid, checking both what each screen shows and which frames reach the aid. Each test builds a new
 * Phone, launches to the main screen, opens a screen with open, then clicks, drags and runs the
 * phone's clock so timers and the main looper advance. The helpers read the aid's received frames,
 * the chart's data sets and the main screen's lock state, which the closing tests check is
 * restored. Long waits such as run(7500) give the app's timed sends and dialogs time to finish.
 */
package lanvivex.hearingaid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import HearingAid.HearingAidFitting;
import HearingAid.HearingAidProtocol;
import HearingAid.HearingDataContainer;

import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class SubScreenTest {

    /**
     * The side menu must be opened first so the item exists on the top view; 50 ms of the phone's
     * clock then run before the new top view is read.
     */
    private static View open(Phone phone, ActivityMain main, int item) {
        main.findViewById(R.id.side_menu_btn).performClick();
        Screen.click(Screen.top(main), item);
        phone.run(50);
        return Screen.top(main);
    }

    /**
     * Only the date, a fixed 08:30 time and two thresholds are set, so expected frames built from
     * the same call match what the app sends for that row.
     */
    private static HearingDataContainer hearing(String date, int left250, int right8k) {
        HearingDataContainer data = new HearingDataContainer();
        data.mDateStr = date;
        data.mTimeStr = "08:30";
        data.mLeft250hz = left250;
        data.mRight8khz = right8k;
        return data;
    }

    /** The chart's left and right lines at 250 Hz and 8 kHz. */
    private static void assertCharted(View screen, int left250, int right8k) {
        // Each data set holds one ear's points in frequency order, 250 Hz first; index 5 of the
        // second set is 8 kHz, the sixth of the six thresholds the aid keeps per ear.
        List<ILineDataSet> lines = ((LineChart) screen.findViewById(R.id.line_chart)).getData().getDataSets();
        assertEquals(2, lines.size());
        // A delta of 0 demands the exact value, which works because the thresholds are whole
        // numbers held as floats.
        assertEquals(left250, lines.get(0).getEntries().get(0).getY(), 0);
        assertEquals(right8k, lines.get(1).getEntries().get(5).getY(), 0);
    }

    /** The fitting frames the aid received (thresholds and channels), in order. */
    private static List<byte[]> fittingFrames(Phone phone) {
        List<byte[]> out = new ArrayList<byte[]>();
        // Iterates a copy, since the aid's list can be appended to while this loop runs.
        for (byte[] r : new ArrayList<byte[]>(phone.aid.received)) {
            // Byte 8 is the command; masking with 0xff turns a negative byte into 0 to 255, for
            // example -80 into 176.
            int command = r[8] & 0xff;
            // Keeps 0x30, 0x31 and any command whose high nibble is 4 or 5, so 0x4a & 0xf0 = 0x40
            // is kept while 0x13 is dropped, leaving other commands sent in between out of the
            // comparison.
            if (command == 0x30 || command == 0x31 || (command & 0xf0) == 0x40 || (command & 0xf0) == 0x50) out.add(r);
        }
        return out;
    }

    /**
     * Checks the count first, then each frame byte for byte in order, so a reordered, missing or
     * extra frame fails.
     */
    private static void assertSent(List<byte[]> expected, List<byte[]> sent) {
        assertEquals(expected.size(), sent.size());
        for (int i = 0; i < expected.size(); i++) assertArrayEquals(expected.get(i), sent.get(i));
    }

    /**
     * The closing tests use this to check that a sub screen re-enabled the main screen's menu,
     * volume bar and indoor-mode button when it closed.
     */
    private static boolean unlocked(ActivityMain main) {
        return main.findViewById(R.id.side_menu_btn).isEnabled() && main.findViewById(R.id.volume_skb).isEnabled()
                && main.findViewById(R.id.in_door_mode_btn).isEnabled();
    }

    @Test
    public void mySettingListsTheHistoryNewestFirstAndAppliesARow() {
        Phone phone = new Phone();
        // History is stored before launch so the screen finds both rows when it opens.
        AppData.AddNewHearingData(RuntimeEnvironment.getApplication(), hearing("2026/01/01", 10, 20));
        AppData.AddNewHearingData(RuntimeEnvironment.getApplication(), hearing("2026/02/02", 55, 70));
        ActivityMain main = phone.launchToMain();
        View screen = open(phone, main, R.id.my_setting_btn);

        // Before a row is chosen, the chart shows the aid's current thresholds: left 250 Hz at
        // index 0 and right 8 kHz at index 11 of the aid's array.
        assertCharted(screen, phone.aid.hearing[0], phone.aid.hearing[11]);
        ListView list = screen.findViewById(R.id.history_lst_view);
        // The list shows the later date first, with date and time joined by a space.
        assertEquals("2026/02/02 08:30", Screen.text(list.getChildAt(0), R.id.date_info_txt_view));
        assertEquals("2026/01/01 08:30", Screen.text(list.getChildAt(1), R.id.date_info_txt_view));
        assertEquals(View.GONE, screen.findViewById(R.id.none_history).getVisibility());

        // Tapping the row's inner frame selects it: the chart switches to that row's 55 and 70,
        // and only that row shows its check box.
        list.getChildAt(0).findViewById(R.id.cell_inner_frm_view).performClick();
        phone.run(50);
        assertCharted(screen, 55, 70);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.check_box).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.check_box).getVisibility());

        Screen.click(list.getChildAt(0), R.id.apply_btn);
        Screen.click(Screen.top(main), R.id.yes_btn);
        assertEquals("Apply", Screen.text(Screen.top(main), R.id.title_txt_view));
        // 7.5 s lets the timed sends finish; the fitting frames must then equal exactly those
        // built from the same hearing data, and the stored data must hold the row's 70.
        phone.run(7500);
        assertSent(HearingAidFitting.GetHeairngDataByteList(hearing("2026/02/02", 55, 70)), fittingFrames(phone));
        assertEquals(70, AppData.GetInstance().getHearingData().mRight8khz);
        assertNull(Screen.top(main).findViewById(R.id.title_txt_view));
    }

    @Test
    public void mySettingWithoutHistoryShowsThePlaceholder() {
        Phone phone = new Phone();
        ActivityMain main = phone.launchToMain();
        View screen = open(phone, main, R.id.my_setting_btn);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.none_history).getVisibility());
    }

    @Test
    public void mySettingResetsTheAidAndCloses() {
        Phone phone = new Phone();
        ActivityMain main = phone.launchToMain();
        // The aid's left volume and left 250 Hz threshold are changed only after launch, so the
        // reset has to bring the aid back to its first values, 5 and 20.
        phone.aid.headset[5] = 9;
        phone.aid.hearing[0] = 80;
        View screen = open(phone, main, R.id.my_setting_btn);

        Screen.click(screen, R.id.reset_btn);
        assertEquals("RESET", Screen.text(Screen.top(main), R.id.title_txt_view));
        Screen.click(Screen.top(main), R.id.yes_btn);
        // The reset frame makes the aid copy back its first state; 3.5 s lets the app read it
        // back, so its headset and hearing data match the aid again.
        phone.run(3500);
        assertEquals(5, phone.aid.headset[5]);
        assertEquals(5, (int) AppData.GetInstance().getHeadsetData().mLeftVolume);
        assertEquals(20, AppData.GetInstance().getHearingData().mLeft250hz);
        assertCharted(screen, 20, phone.aid.hearing[11]);

        // After 600 ms the screen is gone, the sub view stack is empty and the volume bar shows
        // the restored volume of 5.
        Screen.click(screen, R.id.close_btn);
        phone.run(600);
        assertNull(Screen.top(main).findViewById(R.id.reset_btn));
        assertEquals(0, AppData.GetInstance().mSubViewStack.size());
        assertEquals(5, ((SeekBar) main.findViewById(R.id.volume_skb)).getProgress());
        assertTrue(unlocked(main));
    }

    @Test
    public void audiogramPlaysTonesForEachEar() {
        Phone phone = new Phone();
        ActivityMain main = phone.launchToMain();
        View screen = open(phone, main, R.id.audiogram_btn);
        // Opening the audiogram sends the hearing-test frame built with 1; closing it sends the
        // one built with 0.
        assertTrue(phone.aid.got(HearingAidProtocol.GetHearingTest(1)));

        // Step 8 on the 250 Hz bar shows 40 (8 steps of 5) and sends a tone frame, while a Play
        // Sound dialog shows for under 1.3 s.
        Screen.drag((SeekBar) screen.findViewById(R.id._250hz_skb), 8);
        assertEquals("40", Screen.text(screen, R.id._250hz_txt_view));
        assertTrue(phone.aid.got(HearingAidProtocol.GetTone(6, 0, 8)));
        assertEquals("Play Sound", Screen.text(Screen.top(main), R.id.title_txt_view));
        phone.run(1300);
        assertNull(Screen.top(main).findViewById(R.id.title_txt_view));

        // Switching to the right ear swaps both buttons' images and shows that ear's own values, 0
        // here, while the left ear's 40 is kept and returns when left is chosen again.
        Screen.click(screen, R.id.right_btn);
        assertEquals(R.drawable.test_right_on, Screen.art(screen.findViewById(R.id.right_btn)));
        assertEquals(R.drawable.test_left_off, Screen.art(screen.findViewById(R.id.left_btn)));
        assertEquals("0", Screen.text(screen, R.id._250hz_txt_view));
        Screen.drag((SeekBar) screen.findViewById(R.id._1khz_skb), 4);
        // This tone frame differs from the first in all three arguments: the right ear, the 1 kHz
        // bar and step 4.
        assertTrue(phone.aid.got(HearingAidProtocol.GetTone(7, 2, 4)));
        Screen.click(screen, R.id.left_btn);
        assertEquals("40", Screen.text(screen, R.id._250hz_txt_view));

        Screen.click(screen, R.id.close_btn);
        assertTrue(phone.aid.got(HearingAidProtocol.GetHearingTest(0)));
        assertNull(Screen.top(main).findViewById(R.id._250hz_skb));
        assertEquals(0, AppData.GetInstance().mSubViewStack.size());
        assertTrue(unlocked(main));
    }

    @Test
    public void dataSheetPicksAValueForAButton() {
        Phone phone = new Phone();
        ActivityMain main = phone.launchToMain();
        View screen = open(phone, main, R.id.data_sheet_btn);
        NumberPicker picker = screen.findViewById(R.id.number_picker);

        // Each data sheet button opens the picker at that button's step; 7 applied shows 35 (7
        // steps of 5), and reopening the picker returns to 7.
        Screen.click(screen, R.id.left_500hz_btn);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.number_picker_frm_view).getVisibility());
        assertEquals(0, picker.getValue());
        picker.setValue(7);
        Screen.click(screen, R.id.number_apply_btn);
        assertEquals("35", Screen.text(screen, R.id.left_500hz_btn));
        assertEquals(View.GONE, screen.findViewById(R.id.number_picker_frm_view).getVisibility());
        Screen.click(screen, R.id.left_500hz_btn);
        assertEquals(7, picker.getValue());

        Screen.click(screen, R.id.close_btn);
        phone.run(50);
        assertNull(Screen.top(main).findViewById(R.id.left_500hz_btn));
        assertTrue(unlocked(main));
        // With the sheet closed, back reaches the main screen's own handling and asks whether to
        // end the app.
        main.onBackPressed();
        assertEquals("Do you want to end App?", Screen.text(Screen.top(main), R.id.info_txt_view));
    }

    @Test
    public void graphStoresAndSendsTheDataSheet() {
        Phone phone = new Phone();
        ActivityMain main = phone.launchToMain();
        View sheet = open(phone, main, R.id.data_sheet_btn);
        // Step 9 on the left 250 Hz button gives 45, which the graph charts; the right 8 kHz value
        // was never set, so it charts 0.
        Screen.click(sheet, R.id.left_250hz_btn);
        ((NumberPicker) sheet.findViewById(R.id.number_picker)).setValue(9);
        Screen.click(sheet, R.id.number_apply_btn);

        Screen.click(sheet, R.id.apply_btn);
        // The graph is added as the sheet's last child, not as a new top view, so closing it
        // leaves the sheet on top.
        View graph = Screen.last(sheet);
        assertCharted(graph, 45, 0);
        Screen.click(graph, R.id.close_btn);
        assertEquals(sheet, Screen.top(main));
        assertNull(sheet.findViewById(R.id.top_title_txt_view));

        Screen.click(sheet, R.id.apply_btn);
        // Back removes only the graph, just as its close button does.
        main.onBackPressed();
        assertNull(sheet.findViewById(R.id.top_title_txt_view));

        Screen.click(sheet, R.id.apply_btn);
        graph = Screen.last(sheet);
        Screen.click(graph, R.id.apply_btn);
        Screen.click(Screen.top(main), R.id.yes_btn);
        // Confirming saves one history row at once, stamped with the current date as yyyy/MM/dd
        // and the time as HH:mm.
        List<HearingDataContainer> history = AppData.GetHistorys(main);
        assertEquals(1, history.size());
        assertEquals(45, history.get(0).mLeft250hz);
        assertTrue(history.get(0).mDateStr.matches("\\d{4}/\\d\\d/\\d\\d"));
        assertTrue(history.get(0).mTimeStr.matches("\\d\\d:\\d\\d"));

        // After 2.6 s the apply is still running, with more than none but fewer than twelve
        // fitting frames sent, so the frames go out over time.
        phone.run(2600);
        assertEquals("Apply", Screen.text(Screen.top(main), R.id.title_txt_view));
        int sent = fittingFrames(phone).size();
        assertTrue(sent > 0 && sent < 12);
        // 4 more seconds complete the set, which must match the frames built from the saved row;
        // the apply then closes the sheet and re-enables the main screen.
        phone.run(4000);
        assertSent(HearingAidFitting.GetHeairngDataByteList(history.get(0)), fittingFrames(phone));
        assertNull(Screen.top(main).findViewById(R.id.title_txt_view));
        assertNull(Screen.top(main).findViewById(R.id.left_250hz_btn));
        assertEquals(0, AppData.GetInstance().mSubViewStack.size());
        assertTrue(unlocked(main));
    }

    @Test
    public void graphFromTheAudiogramGoesBackAndUnlocksItsBars() {
        Phone phone = new Phone();
        ActivityMain main = phone.launchToMain();
        View audiogram = open(phone, main, R.id.audiogram_btn);
        SeekBar bar = audiogram.findViewById(R.id._2khz_skb);

        // Applying from the audiogram disables its bars while the graph is up; back removes the
        // graph, enables them again and leaves the audiogram on top.
        Screen.click(audiogram, R.id.apply_btn);
        assertFalse(bar.isEnabled());
        main.onBackPressed();
        assertTrue(bar.isEnabled());
        assertNull(audiogram.findViewById(R.id.top_title_txt_view));
        assertEquals(audiogram, Screen.top(main));
    }
}
