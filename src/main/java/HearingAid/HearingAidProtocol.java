/*
 * Builds byte command frames from fixed static templates, one template per command. Each method
 * returns a frame with its parameter bytes filled from its arguments, and every int argument is
 * cast to byte, so only its low 8 bits are kept. GetHearingData and GetFitting fill a clone of
 * their template. The other methods that take arguments write into the shared static template and
 * return that same array, so each frame must be used before the next call to the same method
 * overwrites it.
 */
package HearingAid;

public class HearingAidProtocol {
    
    /**
     * Template for GetHearingData: index 8 takes the side byte and indexes 9 to 14 the six
     * per-frequency values; the 0xff bytes stay only when the side matches neither branch.
     */
    private static byte[] hearing_data = {0x41,0x54, 0x0d,0x1c,0x10,0x41,0x54, 0x07, 0x30,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff, 0x00,0x00};
    /**
     * Template for GetFitting: index 8 takes the side-and-channel byte and indexes 9 to 11 the
     * three level arguments.
     */
    private static byte[] fitting = {0x41,0x54, 0x0a,0x1c,0x10,0x41,0x54, 0x04, 0x00,0x00,0x00,0x00,0x00,0x00};
    private static byte[] mode    = {0x41,0x54, 0x08,0x1c,0x10,0x41,0x54, 0x02, 0x02,0x00,0x00,0x00};
    private static byte[] read_data = {0x41,0x54, 0x08,0x1c,0x10,0x41,0x54, 0x02, 0x03,0x00,0x00,0x00};
   private static byte[] read_anti_lost_alarm_state = {0x41,0x54, 0x08,0x1c,0x10,0x41,0x54, 0x02, 0x13,0x00,0x00,0x00};
    
    private static byte[] bass = {0x41,0x54, 0x09, 0x1c, 0x10, 0x41, 0x54, 0x03, 0x0e,0x00,0x00,0x00,0x00};
    private static byte[] treble = {0x41,0x54, 0x09, 0x1c, 0x10, 0x41, 0x54, 0x03, 0x0f,0x00,0x00,0x00,0x00};
    private static byte[] save    = {0x41,0x54, 0x08,0x1c,0x10,0x41,0x54, 0x02, 0x03,0x04,0x00,0x00};
    private static byte[] volume  = {0x41,0x54, 0x08,0x1c,0x10,0x41,0x54, 0x02, 0x08,0x00,0x00,0x00};
   
    private static byte[] hearing_test  = {0x41,0x54, 0x08,0x1c,0x10,0x41,0x54, 0x02, 0x0a,0x00,0x00,0x00};
    private static byte[] anti_lost_alarm  = {0x41,0x54, 0x08,0x1c,0x10,0x41,0x54, 0x02, 0x11,0x00,0x00,0x00};
    
    /**
     * These four frames are shorter than the others and are returned unchanged by GetHA, GetPower,
     * GetGain and GetCall.
     */
    private static byte[] ha        = {0x41,0x54, 0x02, 0x07,0x00,0x00};
    private static byte[] power     = {0x41,0x54, 0x02, 0x11,0x00,0x00};
    private static byte[] gain      = {0x41,0x54, 0x02, 0x15,0x00,0x00};
    private static byte[] call      = {0x41,0x54, 0x02, 0x16,0x00,0x00};
    private static byte[] reset = {0x41,0x54, 0x08,0x1c,0x10,0x41,0x54, 0x02, 0x20,0x00,0x00,0x00};
    
    private static byte[] dsp_certi_mode = {0x41,0x54, 0x08,0x1c,0x10,0x41,0x54, 0x02, 0x12,0x00,0x00,0x00};
    private static byte[] dsp_tone       = {0x41,0x54, 0x09,0x1c,0x10,0x41,0x54, 0x03, 0x06,0x00,0x00,0x00,0x00};
    /**
     * Clones the template, so each returned frame is independent of earlier ones. _side 0 copies
     * the left values and 1 the right values; any other side returns the template unchanged, and a
     * null _side throws on unboxing. Example: mLeft1khz 40 lands at index 11 as 0x28.
     */
    public static byte[] GetHearingData(HearingDataContainer _hearing_data, Integer _side){
        byte[] mmTemp = hearing_data.clone();
        if(_side == 0){
            mmTemp[8] = 0x30;
            mmTemp[9] = (byte)_hearing_data.mLeft250hz;
            mmTemp[10] = (byte)_hearing_data.mLeft500hz;
            mmTemp[11] = (byte)_hearing_data.mLeft1khz;
            mmTemp[12] = (byte)_hearing_data.mLeft2khz;
            mmTemp[13] = (byte)_hearing_data.mLeft4khz;
            mmTemp[14] = (byte)_hearing_data.mLeft8khz;
        }
        else if(_side == 1){
            mmTemp[8] = 0x31;
            mmTemp[9] = (byte)_hearing_data.mRight250hz;
            mmTemp[10] = (byte)_hearing_data.mRight500hz;
            mmTemp[11] = (byte)_hearing_data.mRight1khz;
            mmTemp[12] = (byte)_hearing_data.mRight2khz;
            mmTemp[13] = (byte)_hearing_data.mRight4khz;
            mmTemp[14] = (byte)_hearing_data.mRight8khz;
            
        }
        return mmTemp;
    }
    /**
     * Channels 1 to 5 map to 0x41..0x45 on side 0 and to 0x51..0x55 on side 1, so side 1 with ch 3
     * gives 0x53. Any other side or channel leaves byte 8 at 0.
     */
    public static byte[] GetFitting(int _side, int _ch, int _50, int _80, int _95){
        byte[] mmTemp = fitting.clone();
        byte mmSideNch = 0;
        if(_side == 0){
            switch (_ch){
                case 1:
                    mmSideNch = 0x41;
                    break;
                case 2:
                    mmSideNch = 0x42;
                    break;
                case 3:
                    mmSideNch = 0x43;
                    break;
                case 4:
                    mmSideNch = 0x44;
                    break;
                case 5:
                    mmSideNch = 0x45;  
                default:
                    break;
            }
        }
        else if(_side == 1){
            switch (_ch){
                case 1:
                    mmSideNch = 0x51;
                    break;
                case 2:
                    mmSideNch = 0x52;
                    break;
                case 3:
                    mmSideNch = 0x53;
                    break;
                case 4:
                    mmSideNch = 0x54;
                    break;
                case 5:
                    mmSideNch = 0x55;  
                default:
                    break;
            }
        }
        mmTemp[8] = mmSideNch;
        // The casts keep only the low 8 bits, so 300 becomes 44 and 200 is stored as 0xC8.
        mmTemp[9] = (byte)_50;
        mmTemp[10] = (byte)_80;
        mmTemp[11] = (byte)_95;
        return mmTemp;
    }
    /**
     * Writes into the shared mode template itself, not into a copy.
     */
    public static byte[] GetMode(int _mode){
        mode[9] = (byte)_mode;
        return mode;
    }
    
    public static byte[] GetReadData(int _mode) {
        read_data[9] = ((byte)_mode);
        return read_data; 
    }
    public static byte[] GetAntiLostAlarmState() {
        return read_anti_lost_alarm_state;
    }
    /**
     * The side goes to index 9 and the level to index 10, while index 8 keeps the template's fixed
     * byte.
     */
    public static byte[] GetTreble(int _side, int _treble){
        treble[9] = (byte)_side;
        treble[10] = (byte)_treble;
        return treble;
    }
    public static byte[] GetBass(int _side, int _bass){
       bass[9] = (byte)_side;
       bass[10] = (byte)_bass;
       return bass;
    }
    public static byte[] GetSave(){
        return save;
    }
    
    public static byte[] SetDSPMode(){
        return dsp_certi_mode;
    }
    /**
     * Side 0 puts 0x0c at index 8 and every other value puts 0x0d, so side 1 and side 2 both give
     * 0x0d.
     */
    public static byte[] GetVolume(int _side, int _volume){
        byte mmSide;
        if(_side == 0)
            mmSide = 0xc;
        else
            mmSide = 0xd;
        volume[8] = mmSide;
        volume[9] = (byte)_volume;
        return volume;
    }
    /**
     * Inverts the flag: mode 0 stores 1 at index 9, and any nonzero mode stores 0.
     */
    public static byte[] GetHearingTest(int _mode){
        int mmI;
        if(_mode == 0)
            mmI = 1;
        else 
            mmI = 0;
        hearing_test[9] = (byte)mmI; 
        return hearing_test;
    }
    public static byte[] GetAntiLostAlram(int _mode){
        anti_lost_alarm[9] = (byte)_mode;
        return anti_lost_alarm;
    }
    /**
     * Unlike GetBass and GetTreble, this puts the side at index 8, replacing the template's fixed
     * byte there, with hz at 9 and level at 10.
     */
    public static byte[] GetTone(int side, int hz, int level){
        dsp_tone[8] = (byte)side;
        dsp_tone[9] = (byte)hz;
        dsp_tone[10] = (byte)level;
        return dsp_tone;
    }
    
    
    public static byte[] GetHA(){
        return ha;
    }
    public static byte[] GetPower(){
        return power;
    }
    public static byte[] GetGain(){
        return gain;
    }
    public static byte[] GetCall(){
        return call;
    }
    public static byte[] GetReset(){
        return reset;
    }
}
