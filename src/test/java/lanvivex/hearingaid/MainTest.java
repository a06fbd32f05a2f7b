/*
 * Exercises ActivityMain after Phone launches through to it. The screen mirrors the aid's headset
 * array, mode and anti-lost controls send commands and light what the aid reports, and seek bars
 * send the shown side's value on release. The side menu and back key open and close screens, a
 * lost link locks everything, and long presses may enter DSP mode. Screen reads art, text and the
 * topmost view.
 */
package lanvivex.hearingaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import HearingAid.HearingDataContainer;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * The two arrays run in parallel: index i is mode i, so mode 1 is outdoor and mode 3 is
     * preset.
     */
    private static final int[] MODE_BUTTONS = {R.id.in_door_mode_btn, R.id.out_door_mode_btn, R.id.traffic_mode_btn, R.id.preset_01_mode_btn};
    private static final int[] MODES_ON = {R.drawable.indoor_on, R.drawable.outdoor_on, R.drawable.traffic_on, R.drawable.preset_on};

    /**
     * Returns the index of the one button showing its on-art, -1 when none is lit, and fails the
     * test when two are lit.
     */
    private static int litMode(ActivityMain main) {
        int lit = -1;
        for (int i = 0; i < MODE_BUTTONS.length; i++) {
            if (Screen.art(main.findViewById(MODE_BUTTONS[i])) == MODES_ON[i]) {
                assertEquals(-1, lit);
                lit = i;
            }
        }
        return lit;
    }

    private static int bar(ActivityMain main, int id) {
        return ((SeekBar) main.findViewById(id)).getProgress();
    }

    /**
     * True only when a mode button, the volume bar and the anti-lost switch are all disabled.
     */
    private static boolean locked(ActivityMain main) {
        return !main.findViewById(R.id.in_door_mode_btn).isEnabled() && !main.findViewById(R.id.volume_skb).isEnabled()
                && !main.findViewById(R.id.anti_lost_set_btn).isEnabled();
    }

    @Test
    public void showsTheAidsHeadsetDataAndReadsItsHearingData() {
        Phone phone = new Phone();
        int[] state = phone.aid.headset;
        // The indices used here are 0 mode, 10 anti-lost, 5 left volume, 1 left treble and 2 left
        // bass. Right treble, bass and volume are 3, 4 and 6, as the side-button test shows.
        state[0] = 2; state[10] = 1; state[5] = 7; state[1] = 3; state[2] = 4;
        ActivityMain main = phone.launchToMain();

        // Mode 2 lights the traffic button and no other.
        assertEquals(2, litMode(main));
        assertEquals(R.drawable.switch_on, Screen.art(main.findViewById(R.id.anti_lost_set_btn)));
        assertEquals(7, bar(main, R.id.volume_skb));
        assertEquals(3, bar(main, R.id.treble_skb));
        assertEquals(4, bar(main, R.id.base_skb));
        // Launch also reads the aid's hearing data: hearing index 0 becomes left 250 Hz, and index
        // 11 becomes right 8 kHz.
        HearingDataContainer hearing = AppData.GetInstance().getHearingData();
        assertEquals(phone.aid.hearing[0], hearing.mLeft250hz);
        assertEquals(phone.aid.hearing[11], hearing.mRight8khz);
    }

    @Test
    public void modeButtonsSetTheModeAndLightWhatTheAidReports() {
        Phone phone = new Phone();
        ActivityMain main = phone.launchToMain();
        // Each click shows a Setting popup that is gone within 2 s. By then the aid holds the new
        // mode and only its button is lit; the 1000 ms pause separates the clicks.
        for (int mode : new int[] {1, 2, 3, 0}) {
            main.findViewById(MODE_BUTTONS[mode]).performClick();
            assertEquals("Setting", Screen.text(Screen.top(main), R.id.title_txt_view));
            assertTrue(phone.runUntil(() -> Screen.top(main).findViewById(R.id.title_txt_view) == null, 2000));
            assertEquals(mode, phone.aid.headset[0]);
            assertEquals(mode, litMode(main));
            phone.run(1000);
        }
    }

    @Test
    public void antiLostSwitchFollowsTheAid() {
        Phone phone = new Phone();
        ActivityMain main = phone.launchToMain();
        View alarm = main.findViewById(R.id.anti_lost_set_btn);

        // Each tap flips the aid's anti-lost state, and after 1200 ms the switch art matches what
        // the aid reports.
        alarm.performClick();
        phone.run(1200);
        assertEquals(1, phone.aid.headset[10]);
        assertEquals(R.drawable.switch_on, Screen.art(alarm));

        alarm.performClick();
        phone.run(1200);
        assertEquals(0, phone.aid.headset[10]);
        assertEquals(R.drawable.switch_off, Screen.art(alarm));

        // A mode tap while the switch's read still runs leaves no read behind that takes popups down.
        alarm.performClick();
        main.findViewById(R.id.in_door_mode_btn).performClick();
        phone.run(2500);
        // Back has to reach the exit question here, so no popup is left stuck above it.
        main.onBackPressed();
        phone.run(1000);
        assertEquals("Do you want to end App?", Screen.text(Screen.top(main), R.id.info_txt_view));
    }

    @Test
    public void sideButtonsShowThatSidesValues() {
        Phone phone = new Phone();
        int[] state = phone.aid.headset;
        state[3] = 8; state[4] = 9; state[6] = 2;
        ActivityMain main = phone.launchToMain();

        // The right button swaps the bars to state 6, 3 and 4, that is 2, 8 and 9. Back on the
        // left, the treble bar shows 5 again.
        main.findViewById(R.id.set_right_control_btn).performClick();
        assertEquals(R.drawable.right_on, Screen.art(main.findViewById(R.id.set_right_control_btn)));
        assertEquals(R.drawable.left_off, Screen.art(main.findViewById(R.id.set_left_control_btn)));
        assertEquals(2, bar(main, R.id.volume_skb));
        assertEquals(8, bar(main, R.id.treble_skb));
        assertEquals(9, bar(main, R.id.base_skb));

        main.findViewById(R.id.set_left_control_btn).performClick();
        assertEquals(5, bar(main, R.id.treble_skb));
    }

    @Test
    public void barsSendTheSidesValueOnRelease() {
        Phone phone = new Phone();
        ActivityMain main = phone.launchToMain();
        SeekBar volume = main.findViewById(R.id.volume_skb);

        // Holding the bar at 9 shows a toast naming the side, the kind and the value.
        Screen.hold(volume, 9);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toast_info_frm_view).getVisibility());
        assertEquals("LEFT", Screen.text(main.findViewById(R.id.root_layout), R.id.toast_info_side_txt_view));
        assertEquals("VOLUME", Screen.text(main.findViewById(R.id.root_layout), R.id.toast_info_type_txt_view));
        assertEquals("9", Screen.text(main.findViewById(R.id.root_layout), R.id.toast_info_value_txt_view));
        // Release hides the toast and locks the controls until the round trip ends, about 1100 ms
        // here. Then the aid and AppData both hold left volume 9.
        Screen.release(volume);
        assertEquals(View.GONE, main.findViewById(R.id.toast_info_frm_view).getVisibility());
        assertTrue(locked(main));
        phone.run(1100);
        assertFalse(locked(main));
        assertEquals(9, phone.aid.headset[5]);
        assertEquals(9, (int) AppData.GetInstance().getHeadsetData().mLeftVolume);

        main.findViewById(R.id.set_right_control_btn).performClick();
        // With the right side shown, only right bass changes; left bass stays 5.
        Screen.drag((SeekBar) main.findViewById(R.id.base_skb), 2);
        phone.run(1100);
        assertEquals(2, phone.aid.headset[4]);
        assertEquals(2, (int) AppData.GetInstance().getHeadsetData().mRightBass);
        assertEquals(5, phone.aid.headset[2]);
    }

    @Test
    public void sideMenuOpensClosesAndOpensEachScreen() {
        Phone phone = new Phone();
        ActivityMain main = phone.launchToMain();
        // The close button and the blind area both close the menu.
        for (int close : new int[] {R.id.close_btn, R.id.close_blind_btn}) {
            main.findViewById(R.id.side_menu_btn).performClick();
            Screen.click(Screen.top(main), close);
            assertEquals(null, Screen.top(main).findViewById(R.id.my_setting_btn));
        }
        // Each pair is a menu item and a view only its screen has. While a screen is open, the
        // controls and the menu button are disabled, and back closes it and unlocks them.
        int[][] items = {{R.id.my_setting_btn, R.id.reset_btn}, {R.id.audiogram_btn, R.id._250hz_skb}, {R.id.data_sheet_btn, R.id.left_250hz_btn}};
        for (int[] item : items) {
            main.findViewById(R.id.side_menu_btn).performClick();
            Screen.click(Screen.top(main), item[0]);
            assertTrue(Screen.top(main).findViewById(item[1]) != null);
            assertTrue(locked(main));
            assertFalse(main.findViewById(R.id.side_menu_btn).isEnabled());
            main.onBackPressed();
            assertFalse(locked(main));
        }
    }

    @Test
    public void backClosesTheTopScreenThenAsksToEndTheApp() {
        Phone phone = new Phone();
        ActivityMain main = phone.launchToMain();
        main.findViewById(R.id.side_menu_btn).performClick();
        Screen.click(Screen.top(main), R.id.data_sheet_btn);

        // The first back closes the data sheet, and the second asks whether to end the app. No
        // keeps the app running, and yes finishes it.
        main.onBackPressed();
        assertEquals(null, Screen.top(main).findViewById(R.id.left_250hz_btn));
        main.onBackPressed();
        assertEquals("Do you want to end App?", Screen.text(Screen.top(main), R.id.info_txt_view));
        Screen.click(Screen.top(main), R.id.no_btn);
        assertEquals(null, Screen.top(main).findViewById(R.id.info_txt_view));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        Screen.click(Screen.top(main), R.id.yes_btn);
        assertTrue(main.isFinishing());
    }

    @Test
    public void lostLinkLocksTheScreenAndEndsTheApp() {
        Phone phone = new Phone();
        ActivityMain main = phone.launchToMain();
        // Dropping the link shows Disconnected and disables the menu, the switch and the mode
        // buttons. It also shows a Notice that back cannot dismiss; its ok finishes the app.
        phone.aid.dropLink();
        phone.run(100);

        assertEquals("Disconnected", Screen.text(main.findViewById(R.id.root_layout), R.id.connect_state_info_txt_view));
        for (int id : new int[] {R.id.side_menu_btn, R.id.anti_lost_set_btn, R.id.in_door_mode_btn, R.id.preset_01_mode_btn}) {
            assertFalse(main.findViewById(id).isEnabled());
        }
        View popup = Screen.top(main);
        assertEquals("Notice", Screen.text(popup, R.id.title_txt_view));
        main.onBackPressed();
        assertEquals(popup, Screen.top(main));
        Screen.click(popup, R.id.ok_btn);
        assertTrue(main.isFinishing());
    }

    @Test
    public void longPressesOnOutdoorAndTrafficEnterDspModeOnlyWithTheTestValues() {
        Phone phone = new Phone();
        int[] state = phone.aid.headset;
        // The test values are anti-lost 1, both volumes 1, both trebles 2 and both basses 5. With
        // these, outdoor then traffic long presses send one SetDSPMode frame (command 0x12).
        state[10] = 1; state[5] = 1; state[6] = 1; state[1] = 2; state[3] = 2; state[2] = 5; state[4] = 5;
        ActivityMain main = phone.launchToMain();

        main.findViewById(R.id.out_door_mode_btn).performLongClick();
        main.findViewById(R.id.traffic_mode_btn).performLongClick();
        phone.run(1200);
        assertEquals(1, phone.aid.frames(0x12).size());

        // After left volume moves to 2, the same long presses add no 0x12 frame, and the count
        // stays 1.
        Screen.drag((SeekBar) main.findViewById(R.id.volume_skb), 2);
        phone.run(1100);
        main.findViewById(R.id.out_door_mode_btn).performLongClick();
        main.findViewById(R.id.traffic_mode_btn).performLongClick();
        phone.run(1200);
        assertEquals(1, phone.aid.frames(0x12).size());
    }
}
