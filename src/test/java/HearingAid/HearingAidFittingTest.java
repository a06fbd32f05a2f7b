/*
 * Checks how HearingAidFitting turns an audiogram into aid frames: GetHeairngDataByteList gives
 * two hearing-data frames, then five fitting frames per ear. Each GetChNN maps a loss value to a
 * three-byte triple taken from per-channel tables.
 */
package HearingAid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class HearingAidFittingTest {

    /**
     * Casts each int to byte, so expected arrays can be written with plain numbers such as 127.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void oneAudiogramGivesTwelveMessages() {
        HearingDataContainer data = new HearingDataContainer();
        data.mLeft250hz = 40; data.mLeft500hz = 45; data.mLeft1khz = 50;
        data.mLeft2khz = 40; data.mLeft4khz = 50; data.mLeft8khz = 50;
        data.mRight250hz = 85; data.mRight500hz = 85; data.mRight1khz = 20;
        data.mRight2khz = 40; data.mRight4khz = 30; data.mRight8khz = 20;

        // The expected order is index 0 left hearing data, 1 right hearing data, 2 to 6 left
        // channels 1 to 5, and 7 to 11 right channels 1 to 5.
        ArrayList<byte[]> list = HearingAidFitting.GetHeairngDataByteList(data);

        assertEquals(12, list.size());
        assertArrayEquals(HearingAidProtocol.GetHearingData(data, 0), list.get(0));
        assertArrayEquals(HearingAidProtocol.GetHearingData(data, 1), list.get(1));
        // Each row is the triple its channel table gives for these losses. For example, left
        // channel 1 from 40 and 45 is 23, 23, 4, the same as GetCh01(40, 45) below.
        int[][] left = {{23, 23, 4}, {31, 28, 10}, {23, 23, 8}, {95, 47, 15}, {95, 39, 31}};
        int[][] right = {{127, 23, 10}, {10, 5, 5}, {23, 23, 8}, {47, 47, 15}, {47, 7, 31}};
        for (int ch = 0; ch < 5; ch++) {
            assertArrayEquals(HearingAidProtocol.GetFitting(0, ch + 1, left[ch][0], left[ch][1], left[ch][2]), list.get(2 + ch));
            assertArrayEquals(HearingAidProtocol.GetFitting(1, ch + 1, right[ch][0], right[ch][1], right[ch][2]), list.get(7 + ch));
        }
        // Byte 8 is the side and channel code, so the first fitting frame is left channel 1 and
        // the last is right channel 5.
        assertEquals(0x41, list.get(2)[8]);
        assertEquals(0x55, list.get(11)[8]);
    }

    @Test
    public void channelOneAveragesItsBandsAndRoundsUpToTheNextBreakPoint() {
        // 40 and 45 average 42.5, which moves up to 45; 40 and 40 stay at 40, below the 45 break.
        assertArrayEquals(bytes(23, 23, 4), HearingAidFitting.GetCh01(40, 45));
        assertArrayEquals(bytes(7, 4, 3), HearingAidFitting.GetCh01(40, 40));
        // 41.5 moves only to 44, still below 45.
        assertArrayEquals(bytes(7, 4, 3), HearingAidFitting.GetCh01(41, 42));
        // Higher loss picks a larger first byte: 65 gives 95 and 85 gives 127.
        assertArrayEquals(bytes(95, 23, 5), HearingAidFitting.GetCh01(65, 65));
        assertArrayEquals(bytes(127, 23, 10), HearingAidFitting.GetCh01(85, 85));
    }

    @Test
    public void eachChannelPicksItsSamplesByLossBand() {
        // The same 85 gives different triples on channels 2 and 3, so each channel keeps its own
        // table.
        assertArrayEquals(bytes(95, 31, 10), HearingAidFitting.GetCh02(85));
        assertArrayEquals(bytes(28, 10, 8), HearingAidFitting.GetCh02(35));
        assertArrayEquals(bytes(127, 47, 15), HearingAidFitting.GetCh03(85));
        assertArrayEquals(bytes(47, 31, 10), HearingAidFitting.GetCh03(50));
        // A loss of 0 lands in the lowest band and still returns a triple, not an error.
        assertArrayEquals(bytes(15, 28, 5), HearingAidFitting.GetCh03(0));
        assertArrayEquals(bytes(127, 47, 15), HearingAidFitting.GetCh04(65));
        assertArrayEquals(bytes(39, 47, 15), HearingAidFitting.GetCh04(0));
        assertArrayEquals(bytes(127, 47, 31), HearingAidFitting.GetCh05(65));
        assertArrayEquals(bytes(63, 15, 31), HearingAidFitting.GetCh05(30));
    }

    /**
     * Both asserts pin the order in which the tables are searched when a difference is missing
     * from the line it started on.
     */
    @Test
    public void aDifferenceWithNoCaseOnItsLineFallsThroughToTheLaterTables() {
        // Channel 2, LINE_80 below 35: 90 - 80 = 10 has no LINE_80 case and is read from LINE_95.
        assertEquals(5, HearingAidFitting.GetCh02(20)[1]);
        // Channel 1, LINE_50 below 45: 65 - 50 = 15 is LINE_50's own case 7, not LINE_95's.
        assertEquals(7, HearingAidFitting.GetCh01(0, 0)[0]);
    }
}
