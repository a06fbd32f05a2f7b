/*
 * Holds one hearing-test result: a date string, a time string and six per-frequency integers for
 * each ear, all public for direct access. GetHearingData packs one ear's six values into a frame
 * and casts each of them to a byte.
 */
package HearingAid;

public class HearingDataContainer {
    public String mDateStr; // Date in String
    public String mTimeStr; // Time in String
    
    // Left Hearing Data
    public int mLeft250hz;
    public int mLeft500hz;
    public int mLeft1khz;
    public int mLeft2khz;
    public int mLeft4khz;
    public int mLeft8khz;
    
    // Right Hearing Data
    public int mRight250hz;
    public int mRight500hz;
    public int mRight1khz;
    public int mRight2khz;
    public int mRight4khz;
    public int mRight8khz;
    
    /**
     * Starts both strings as "None" and all twelve levels at 0.
     */
    public HearingDataContainer(){
        mDateStr = "None";
        mTimeStr = "None";
        
        mLeft250hz = 0;
        mLeft500hz = 0;
        mLeft1khz = 0;
        mLeft2khz = 0;
        mLeft4khz = 0;
        mLeft8khz = 0;
        
        mRight250hz = 0;
        mRight500hz = 0;
        mRight1khz = 0;
        mRight2khz = 0;
        mRight4khz = 0;
        mRight8khz = 0;
    }
    /**
     * Copies every field, so later changes to the copy's ints leave c unchanged; a null date or
     * time string in c throws in new String.
     */
    public HearingDataContainer(HearingDataContainer c){
        mDateStr = new String(c.mDateStr);
        mTimeStr = new String(c.mTimeStr);
        
        mLeft250hz = c.mLeft250hz;
        mLeft500hz = c.mLeft500hz;
        mLeft1khz = c.mLeft1khz;
        mLeft2khz = c.mLeft2khz;
        mLeft4khz = c.mLeft4khz;
        mLeft8khz = c.mLeft8khz;
        
        mRight250hz = c.mRight250hz;
        mRight500hz = c.mRight500hz;
        mRight1khz = c.mRight1khz;
        mRight2khz = c.mRight2khz;
        mRight4khz = c.mRight4khz;
        mRight8khz = c.mRight8khz;
    }
}
