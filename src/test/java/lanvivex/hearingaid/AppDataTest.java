/*
 * Feeds AppData the hex-string token lists the aid replies with and reads back the parsed headset
 * and hearing containers, plus the history stored through a Context. AppData.GetInstance returns
 * one shared object, so later calls in a test see what earlier ones left. A reply whose length
 * does not match is ignored.
 */
package lanvivex.hearingaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import HearingAid.HeadsetDataContainer;
import HearingAid.HearingDataContainer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

    /**
     * Wraps the tokens in a mutable ArrayList, the type setHeadsetData and setHearingData take.
     */
    private static ArrayList<String> reply(String... hex) {
        return new ArrayList<String>(Arrays.asList(hex));
    }

    @Test
    public void headsetRepliesFillTheStoredHeadsetData() {
        AppData data = AppData.GetInstance();
        // 17 tokens. Tokens 4 to 14 fill, in order, mode, left treble, left bass, right treble,
        // right bass, left volume, right volume, model, two version parts and anti-lost. Tokens
        // are hex, so "1f" becomes 31.
        data.setHeadsetData(reply("41", "54", "c", "3", "2", "1f", "4", "5", "6", "7", "8", "1", "2", "3", "1", "0", "0"));
        HeadsetDataContainer headset = data.getHeadsetData();
        assertEquals(Arrays.asList(2, 31, 4, 5, 6, 7, 8, 1, 2, 3, 1), Arrays.asList(headset.mMode, headset.mLeftTreble,
                headset.mLeftBass, headset.mRightTreble, headset.mRightBass, headset.mLeftVolume, headset.mRightVolume,
                headset.mModel, headset.mVer01, headset.mVer02, headset.mAntiLost));

        // The 6-byte anti-lost reply changes only the anti-lost state.
        data.setHeadsetData(reply("41", "54", "2", "13", "0", "0"));
        // The 6-token reply's token 4 becomes mAntiLost, while the left treble keeps 31 from the
        // first reply.
        assertEquals(0, (int) data.getHeadsetData().mAntiLost);
        assertEquals(31, (int) data.getHeadsetData().mLeftTreble);

        // Any other length is ignored.
        data.setHeadsetData(reply("41", "54", "c", "3", "9"));
        // This 5-token reply is dropped, and the mode stays 2.
        assertEquals(2, (int) data.getHeadsetData().mMode);
    }

    @Test
    public void hearingReplyFillsBothEarsAndOtherLengthsAreIgnored() {
        AppData data = AppData.GetInstance();
        // 18 tokens; tokens 4 to 15 are the left ear's six values then the right's, in hex, so
        // "14" is 20 and "64" is 100.
        data.setHearingData(reply("41", "54", "d", "3", "14", "19", "1e", "23", "28", "2d", "f", "14", "19", "1e", "23", "64", "0", "0"));
        HearingDataContainer hearing = data.getHearingData();
        assertEquals(Arrays.asList(20, 25, 30, 35, 40, 45, 15, 20, 25, 30, 35, 100), Arrays.asList(hearing.mLeft250hz,
                hearing.mLeft500hz, hearing.mLeft1khz, hearing.mLeft2khz, hearing.mLeft4khz, hearing.mLeft8khz,
                hearing.mRight250hz, hearing.mRight500hz, hearing.mRight1khz, hearing.mRight2khz, hearing.mRight4khz,
                hearing.mRight8khz));
        // The parse also stamps the time of day as two-digit hours and minutes.
        assertTrue(hearing.mTimeStr.matches("\\d\\d:\\d\\d"));

        // Too short, so mLeft250hz keeps 20.
        data.setHearingData(reply("41", "54", "d", "3", "50"));
        assertEquals(20, data.getHearingData().mLeft250hz);
    }

    @Test
    public void historyIsStoredAndReadBackInOrder() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh Robolectric application starts with no history.
        assertEquals(0, AppData.GetHistorys(context).size());

        HearingDataContainer first = new HearingDataContainer();
        first.mDateStr = "2026/01/02";
        first.mTimeStr = "09:05";
        first.mLeft250hz = 35;
        first.mRight8khz = 60;
        HearingDataContainer second = new HearingDataContainer();
        second.mDateStr = "2026/02/03";
        second.mTimeStr = "10:00";
        // Entries come back in the order they were added, with date, time and ear values kept.
        AppData.AddNewHearingData(context, first);
        AppData.AddNewHearingData(context, second);

        ArrayList<HearingDataContainer> history = AppData.GetHistorys(context);
        assertEquals(2, history.size());
        assertEquals("2026/01/02", history.get(0).mDateStr);
        assertEquals("09:05", history.get(0).mTimeStr);
        assertEquals(35, history.get(0).mLeft250hz);
        assertEquals(60, history.get(0).mRight8khz);
        assertEquals("2026/02/03", history.get(1).mDateStr);
    }
}
