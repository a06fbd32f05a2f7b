/*
 * Pins the byte layout of HearingAidProtocol frames: a 0x41 0x54 header, a size byte, 0x1c 0x10,
 * the header again, a payload count, the command byte at index 8, its arguments, then two zero
 * bytes. In every frame shown, byte 2 is the total length minus 4 (12 bytes gives 0x08). Byte 7
 * counts the command byte and its arguments (mode 2, treble 3, fitting 4).
 */
package HearingAid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HearingAidProtocolTest {

    private static final byte[] HEADER = {0x41, 0x54};

    @Test
    public void buildsTheCommandFrames() {
        // GetMode and GetReadData each carry one argument after the command byte, so their frames
        // are 12 bytes.
        assertArrayEquals(new byte[] {0x41, 0x54, 0x08, 0x1c, 0x10, 0x41, 0x54, 0x02, 0x02, 0x03, 0x00, 0x00}, HearingAidProtocol.GetMode(3));
        assertArrayEquals(new byte[] {0x41, 0x54, 0x08, 0x1c, 0x10, 0x41, 0x54, 0x02, 0x03, 0x02, 0x00, 0x00}, HearingAidProtocol.GetReadData(2));
        assertArrayEquals(new byte[] {0x41, 0x54, 0x09, 0x1c, 0x10, 0x41, 0x54, 0x03, 0x0f, 0x01, 0x04, 0x00, 0x00}, HearingAidProtocol.GetTreble(1, 4));
        assertArrayEquals(new byte[] {0x41, 0x54, 0x09, 0x1c, 0x10, 0x41, 0x54, 0x03, 0x0e, 0x00, 0x06, 0x00, 0x00}, HearingAidProtocol.GetBass(0, 6));
        assertArrayEquals(new byte[] {0x41, 0x54, 0x09, 0x1c, 0x10, 0x41, 0x54, 0x03, 0x06, 0x03, 0x08, 0x00, 0x00}, HearingAidProtocol.GetTone(6, 3, 8));
        // The method name is spelled GetAntiLostAlram as the class declares it.
        assertArrayEquals(new byte[] {0x41, 0x54, 0x08, 0x1c, 0x10, 0x41, 0x54, 0x02, 0x11, 0x01, 0x00, 0x00}, HearingAidProtocol.GetAntiLostAlram(1));
        assertEquals(0x13, HearingAidProtocol.GetAntiLostAlarmState()[8]);
        assertEquals(0x20, HearingAidProtocol.GetReset()[8]);
        assertEquals(0x12, HearingAidProtocol.SetDSPMode()[8]);
    }

    @Test
    public void volumeSelectsTheSideByItsCommandByte() {
        // Side 0 gives command 0x0c and any other side, 5 included, gives 0x0d. The level goes
        // unchanged into byte 9.
        byte[] left = HearingAidProtocol.GetVolume(0, 7).clone();
        assertEquals(0x0c, left[8]);
        assertEquals(7, left[9]);
        assertEquals(0x0d, HearingAidProtocol.GetVolume(1, 7)[8]);
        assertEquals(0x0d, HearingAidProtocol.GetVolume(5, 7)[8]);
    }

    @Test
    public void hearingTestFlagIsInverted() {
        // 0 gives 1 and 1 gives 0.
        assertEquals(1, HearingAidProtocol.GetHearingTest(0)[9]);
        assertEquals(0, HearingAidProtocol.GetHearingTest(1)[9]);
    }

    @Test
    public void hearingDataCarriesOneSideAndKeepsTheLowByteOfEachValue() {
        HearingDataContainer data = new HearingDataContainer();
        // The out-of-byte values show truncation: 300 keeps its low byte 300 - 256 = 44 = 0x2c,
        // and -1 becomes 0xff.
        data.mLeft250hz = 300; data.mLeft8khz = -1;
        data.mRight250hz = 15; data.mRight8khz = 100;

        byte[] left = HearingAidProtocol.GetHearingData(data, 0);
        // Byte 8 is 0x30 for left and 0x31 for right. Bytes 9 to 14 hold that ear's six values
        // from 250 Hz to 8 kHz.
        assertEquals(0x30, left[8]);
        assertEquals(0x2c, left[9]);
        assertEquals((byte) 0xff, left[14]);
        byte[] right = HearingAidProtocol.GetHearingData(data, 1);
        assertEquals(0x31, right[8]);
        assertEquals(15, right[9]);
        assertEquals(100, right[14]);
        // Another side leaves the template: 0xff in every value byte.
        byte[] other = HearingAidProtocol.GetHearingData(data, 2);
        for (int i = 9; i <= 14; i++) assertEquals((byte) 0xff, other[i]);
        // Side 2 changes nothing, yet the frame keeps its full 17 bytes and header.
        assertEquals(17, other.length);
        assertArrayEquals(HEADER, new byte[] {other[0], other[1]});
    }

    @Test
    public void fittingNamesSideAndChannelOrZeroOutOfRange() {
        byte[] frame = HearingAidProtocol.GetFitting(1, 3, 31, 28, 10);
        assertArrayEquals(new byte[] {0x41, 0x54, 0x0a, 0x1c, 0x10, 0x41, 0x54, 0x04, 0x53, 31, 28, 10, 0x00, 0x00}, frame);
        // The examples follow 0x40 plus channel for left and 0x50 plus channel for right. A
        // channel outside 1 to 5 or a side other than 0 or 1 leaves 0 in byte 8 and throws
        // nothing.
        assertEquals(0x45, HearingAidProtocol.GetFitting(0, 5, 0, 0, 0)[8]);
        assertEquals(0x55, HearingAidProtocol.GetFitting(1, 5, 0, 0, 0)[8]);
        assertEquals(0, HearingAidProtocol.GetFitting(0, 6, 0, 0, 0)[8]);
        assertEquals(0, HearingAidProtocol.GetFitting(2, 1, 0, 0, 0)[8]);
    }
}
