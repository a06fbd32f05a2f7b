/*
 * Converts the left and right frequency fields of a HearingDataContainer into the list of byte
 * messages built by HearingAidProtocol. Each of the five channel methods reduces one input to a
 * sample value per line through a step table. For channel 1 that input is the rounded mean of two
 * fields. Each method then subtracts that line's offset (50, 80 or 95) and maps the difference
 * through an exact-match table to one byte. GetHeairngDataByteList runs this for both sides and
 * wraps each three-byte result in a fitting message. Every method is static and no state is kept
 * between calls.
 */
package HearingAid;

import java.util.ArrayList;

/**
 * Each channel N pairs a GetChNN_FittingSampleValue table with a GetChNN_FittingResultValue table.
 * A sample value changed in one needs a matching case in the other; otherwise the byte comes from
 * a later line's table, or is 0.
 */
public class HearingAidFitting {

    /**
     * These are the line selectors passed to both table methods. Each channel method evaluates
     * them in the order 1, 2, 3, subtracts the offsets 50, 80 and 95 respectively, and stores the
     * results at indexes 0, 1 and 2.
     */
    public static final int LINE_50 = 1;
    public static final int LINE_80 = 2;
    public static final int LINE_95 = 3;

	/**
	 * @description 獲得聽力資料串
	 * @param hearingDataContainer 處理前之聽力資料 
	 */
	public static ArrayList<byte[]> GetHeairngDataByteList(HearingDataContainer hearingDataContainer)
	{
        // The two hearing-data messages are built with 0 and 1 as the second argument. They are
        // placed first in the returned list, ahead of all channel messages.
        byte[] mmLeftHearingData = HearingAidProtocol.GetHearingData(hearingDataContainer, 0);
        byte[] mmRightHearingData = HearingAidProtocol.GetHearingData(hearingDataContainer, 1);

        // Channel 1 combines the 250 Hz and 500 Hz fields, while channels 2 to 5 each take a
        // single field (1, 2, 4 and 8 kHz). The fields are Integer objects, so a null one throws
        // NullPointerException when it is unboxed inside the GetCh methods.
        byte[] mmLeftCh1Byte = GetCh01(hearingDataContainer.mLeft250hz, hearingDataContainer.mLeft500hz);
        byte[] mmLeftCh2Byte = GetCh02(hearingDataContainer.mLeft1khz);
        byte[] mmLeftCh3Byte = GetCh03(hearingDataContainer.mLeft2khz);
        byte[] mmLeftCh4Byte = GetCh04(hearingDataContainer.mLeft4khz);
        byte[] mmLeftCh5Byte = GetCh05(hearingDataContainer.mLeft8khz);

        // The same five conversions run on the right-hand fields. Both sides share the same
        // tables, so equal inputs give equal bytes.
        byte[] mmRightCh1Byte = GetCh01(hearingDataContainer.mRight250hz, hearingDataContainer.mRight500hz);
        byte[] mmRightCh2Byte = GetCh02(hearingDataContainer.mRight1khz);
        byte[] mmRightCh3Byte = GetCh03(hearingDataContainer.mRight2khz);
        byte[] mmRightCh4Byte = GetCh04(hearingDataContainer.mRight4khz);
        byte[] mmRightCh5Byte = GetCh05(hearingDataContainer.mRight8khz);

        byte[] mmLeftCh1Msg = HearingAidProtocol.GetFitting(0, 1, mmLeftCh1Byte[0], mmLeftCh1Byte[1], mmLeftCh1Byte[2]);
        byte[] mmLeftCh2Msg = HearingAidProtocol.GetFitting(0, 2, mmLeftCh2Byte[0], mmLeftCh2Byte[1], mmLeftCh2Byte[2]);
        byte[] mmLeftCh3Msg = HearingAidProtocol.GetFitting(0, 3, mmLeftCh3Byte[0], mmLeftCh3Byte[1], mmLeftCh3Byte[2]);
        byte[] mmLeftCh4Msg = HearingAidProtocol.GetFitting(0, 4, mmLeftCh4Byte[0], mmLeftCh4Byte[1], mmLeftCh4Byte[2]);
        byte[] mmLeftCh5Msg = HearingAidProtocol.GetFitting(0, 5, mmLeftCh5Byte[0], mmLeftCh5Byte[1], mmLeftCh5Byte[2]);

        byte[] mmRightCh1Msg = HearingAidProtocol.GetFitting(1, 1, mmRightCh1Byte[0], mmRightCh1Byte[1], mmRightCh1Byte[2]);
        byte[] mmRightCh2Msg = HearingAidProtocol.GetFitting(1, 2, mmRightCh2Byte[0], mmRightCh2Byte[1], mmRightCh2Byte[2]);
        byte[] mmRightCh3Msg = HearingAidProtocol.GetFitting(1, 3, mmRightCh3Byte[0], mmRightCh3Byte[1], mmRightCh3Byte[2]);
        byte[] mmRightCh4Msg = HearingAidProtocol.GetFitting(1, 4, mmRightCh4Byte[0], mmRightCh4Byte[1], mmRightCh4Byte[2]);
        byte[] mmRightCh5Msg = HearingAidProtocol.GetFitting(1, 5, mmRightCh5Byte[0], mmRightCh5Byte[1], mmRightCh5Byte[2]);

        // The order of the additions fixes the list layout, twelve entries in all. Indexes 0 and 1
        // hold the two hearing-data messages, 2 to 6 hold left channels 1 to 5, and 7 to 11 hold
        // right channels 1 to 5.
        ArrayList<byte[]> mmSendMsgList = new ArrayList<byte[]>();

        mmSendMsgList.add(mmLeftHearingData);
        mmSendMsgList.add(mmRightHearingData);
        mmSendMsgList.add(mmLeftCh1Msg);
        mmSendMsgList.add(mmLeftCh2Msg);
        mmSendMsgList.add(mmLeftCh3Msg);
        mmSendMsgList.add(mmLeftCh4Msg);
        mmSendMsgList.add(mmLeftCh5Msg);
        mmSendMsgList.add(mmRightCh1Msg);
        mmSendMsgList.add(mmRightCh2Msg);
        mmSendMsgList.add(mmRightCh3Msg);
        mmSendMsgList.add(mmRightCh4Msg);
        mmSendMsgList.add(mmRightCh5Msg);

        // A new list is built on each call.
        return mmSendMsgList;
	}

    /**
     * Channel 1 takes the mean of its two inputs and adds 2.5 when that mean is not a multiple of
     * 5. It then truncates the mean to an int and runs it through the channel-1 tables. Example:
     * 50 and 60 give a mean of 55, which is kept as is. The sample values 75, 105 and 105, minus
     * 50, 80 and 95, give 25, 25 and 10, which map to the bytes 23, 23 and 4.
     */
    public static byte[] GetCh01(Integer _250Hz, Integer _500Hz){
//        (1):the element number of one byte:3
        byte mmResult[] = new byte[3];

        // Dividing by 2f keeps the half, so 40 and 55 give 47.5 rather than 47.
        float mmTemp = (_250Hz + _500Hz) / 2f;
        // The remainder is taken on the float. For 47.5, 47.5 % 5 is 2.5, so the mean becomes
        // 50.0. For 40 and 47 the mean is 43.5, which becomes 46.0 and then 46 after the int cast,
        // so the result is not always a multiple of 5.
        if(mmTemp % 5 != 0)
        {
            //Fitting value
            mmTemp += 2.5f;
        }
//        (2) the mean value of lost
        Integer mmLostVal = (int)mmTemp;


//        (3): the fitting sample value
        Integer mmFitVal_50L = GetCh01_FittingSampleValue(mmLostVal, LINE_50) - 50;
        // Each subtraction uses the offset that matches the line passed in. The result tables
        // below are keyed on these differences, not on the raw sample values.
        Integer mmFitVal_80L = GetCh01_FittingSampleValue(mmLostVal, LINE_80) - 80;
        Integer mmFitVal_95L = GetCh01_FittingSampleValue(mmLostVal, LINE_95) - 95;

//        (4): the fitting result byte[0]
        mmResult[0] = GetCh01_FittingResultValue(mmFitVal_50L, LINE_50);

        mmResult[1] = GetCh01_FittingResultValue(mmFitVal_80L, LINE_80);

        mmResult[2] = GetCh01_FittingResultValue(mmFitVal_95L, LINE_95);

        return mmResult;
    }

    public static byte[] GetCh02(Integer _1KHz){
//        (1):the element number of one byte:3
        byte mmResult[] = new byte[3];

//        (2) the mean value of lost
        Integer mmLostVal = _1KHz;

//        (3): the fitting sample value
        Integer mmFitVal_50L = GetCh02_FittingSampleValue(mmLostVal, LINE_50) - 50;
        Integer mmFitVal_80L = GetCh02_FittingSampleValue(mmLostVal, LINE_80) - 80;
        Integer mmFitVal_95L = GetCh02_FittingSampleValue(mmLostVal, LINE_95) - 95;

//        (4): the fitting result byte[0]
        mmResult[0] = GetCh02_FittingResultValue(mmFitVal_50L, LINE_50);
        mmResult[1] = GetCh02_FittingResultValue(mmFitVal_80L, LINE_80);
        mmResult[2] = GetCh02_FittingResultValue(mmFitVal_95L, LINE_95);

        return mmResult;
    }

    public static byte[] GetCh03(Integer _2KHz){
//        (1):the element number of one byte:3
        byte mmResult[] = new byte[3];

//        (2) the mean value of lost
        Integer mmLostVal = _2KHz;

//        (3): the fitting sample value
        Integer mmFitVal_50L = GetCh03_FittingSampleValue(mmLostVal, LINE_50) - 50;
        Integer mmFitVal_80L = GetCh03_FittingSampleValue(mmLostVal, LINE_80) - 80;
        Integer mmFitVal_95L = GetCh03_FittingSampleValue(mmLostVal, LINE_95) - 95;

//        (4): the fitting result byte[0]
        mmResult[0] = GetCh03_FittingResultValue(mmFitVal_50L, LINE_50);

        mmResult[1] = GetCh03_FittingResultValue(mmFitVal_80L, LINE_80);

        mmResult[2] = GetCh03_FittingResultValue(mmFitVal_95L, LINE_95);

        return mmResult;
    }

    public static byte[] GetCh04(Integer _4KHz){
//        (1):the element number of one byte:3
        byte mmResult[] = new byte[3];

//        (2) the mean value of lost
        Integer mmLostVal = _4KHz;

//        (3): the fitting sample value
        Integer mmFitVal_50L = GetCh04_FittingSampleValue(mmLostVal, LINE_50) - 50;
        Integer mmFitVal_80L = GetCh04_FittingSampleValue(mmLostVal, LINE_80) - 80;
        Integer mmFitVal_95L = GetCh04_FittingSampleValue(mmLostVal, LINE_95) - 95;

//        (4): the fitting result byte[0]
        mmResult[0] = GetCh04_FittingResultValue(mmFitVal_50L, LINE_50);

        mmResult[1] = GetCh04_FittingResultValue(mmFitVal_80L, LINE_80);

        mmResult[2] = GetCh04_FittingResultValue(mmFitVal_95L, LINE_95);

        return mmResult;
    }

    public static byte[] GetCh05(Integer _8KHz){
//        (1):the element number of one byte:3
        byte mmResult[] = new byte[3];

//        (2) the mean value of lost
        Integer mmLostVal = _8KHz;

//        (3): the fitting sample value
        Integer mmFitVal_50L = GetCh05_FittingSampleValue(mmLostVal, LINE_50) - 50;
        Integer mmFitVal_80L = GetCh05_FittingSampleValue(mmLostVal, LINE_80) - 80;
        Integer mmFitVal_95L = GetCh05_FittingSampleValue(mmLostVal, LINE_95) - 95;

//        (4): the fitting result byte[0]
        mmResult[0] = GetCh05_FittingResultValue(mmFitVal_50L, LINE_50);

        mmResult[1] = GetCh05_FittingResultValue(mmFitVal_80L, LINE_80);

        mmResult[2] = GetCh05_FittingResultValue(mmFitVal_95L, LINE_95);

        return mmResult;
    }

    private static Integer GetCh01_FittingSampleValue(Integer value, Integer line){
        Integer mmResult = 0;

        // Switching on the Integer unboxes it, so a null line throws NullPointerException. The int
        // constants serve as the case labels.
        switch (line)
        {
            case LINE_50:
                {
                    if(value >= 85)
                    {
                        return 90;
                    }
                    else if(value >= 65)
                    {
                        return 85;
                    }
                    else if(value >= 45)
                    {
                        return 75;
                    }
                    else
                    {
                        return 65;
                    }
                }
            // The three upper bands all return 105, so this line only separates values under 45
            // (which give 90) from the rest.
            case LINE_80:
                {
                    if(value >= 85)
                    {
                        return 105;
                    }
                    else if(value >= 65)
                    {
                        return 105;
                    }
                    else if(value >= 45)
                    {
                        return 105;
                    }
                    else
                    {
                        return 90;
                    }
                }
            case LINE_95:
                {
                    if(value >= 85)
                    {
                        return 112;
                    }
                    else if(value >= 65)
                    {
                        return 108;
                    }
                    else if(value >= 45)
                    {
                        return 105;
                    }
                    else
                    {
                        return 100;
                    }
                }
        }

        // This is reached only when line is none of 1, 2 or 3, since every branch returns on all
        // paths. The caller then subtracts its offset from 0.
        return mmResult;
    }

    private static Integer GetCh02_FittingSampleValue(Integer value, Integer line){
        Integer mmResult = 0;

            switch (line)
            {
                case LINE_50:
                    {
                        if(value >= 85)
                        {
                            return 85;
                        }
                        else if(value >= 65)
                        {
                            return 80;
                        }
                        else if(value >= 50)
                        {
                            return 75;
                        }
                        else if(value >= 35)
                        {
                            return 70;
                        }
                        else
                        {
                            return 65;
                        }
                    }
                case LINE_80:
                    {
                        if(value >= 65)
                        {
                            return 105;
                        }
                        else if(value >= 50)
                        {
                            return 100;
                        }
                        else if(value >= 35)
                        {
                            return 95;
                        }
                        else
                        {
                            return 90;
                        }
                    }
                case LINE_95:
                    {
                        if(value >= 50)
                        {
                            return 110;
                        }
                        else if(value >= 35)
                        {
                            return 108;
                        }
                        else
                        {
                            return 105;
                        }
                    }
            }

            // An unknown line gets the same 0 fallback as in the channel-1 table.
            return mmResult;
    }

    /**
     * The channel-3 sample values sit five units apart (88, 83, 78, and so on). The line-50
     * differences 38, 33, 28, 23 and 18 therefore line up with the exact cases in
     * GetCh03_FittingResultValue.
     */
    private static Integer GetCh03_FittingSampleValue(Integer value, Integer line){
        Integer mmResult = 0;

            switch (line)
            {
                case LINE_50:
                    {
                        if(value >= 85)
                        {
                            return 88;
                        }
                        else if(value >= 65)
                        {
                            return 83;
                        }
                        else if(value >= 50)
                        {
                            return 78;
                        }
                        else if(value >= 35)
                        {
                            return 73;
                        }
                        else
                        {
                            return 68;
                        }
                    }
                case LINE_80:
                    {
                        if(value >= 85)
                        {
                            return 108;
                        }
                        else if(value >= 50)
                        {
                            return 105;
                        }
                        else if(value >= 35)
                        {
                            return 103;
                        }
                        else
                        {
                            return 100;
                        }
                    }
                case LINE_95:
                    {
                        if(value >= 85)
                        {
                            return 113;
                        }
                        else if(value >= 50)
                        {
                            return 110;
                        }
                        else if(value >= 35)
                        {
                            return 108;
                        }
                        else
                        {
                            return 105;
                        }
                    }
            }

            return mmResult;
    }

    private static Integer GetCh04_FittingSampleValue(Integer value, Integer line){
        Integer mmResult = 0;

            switch (line)
            {
                case LINE_50:
                    {
                        if(value >= 65)
                        {
                            return 80;
                        }
                        else if(value >= 45)
                        {
                            return 75;
                        }
                        else if(value >= 30)
                        {
                            return 70;
                        }
                        else
                        {
                            return 68;
                        }
                    }
                case LINE_80:
                    {
                        return 100;
                    }
                case LINE_95:
                    {
                        return 105;
                    }
            }

            return mmResult;
    }

    private static Integer GetCh05_FittingSampleValue(Integer value, Integer line){
        Integer mmResult = 0;

            switch (line)
            {
                case LINE_50:
                    {
                        if(value >= 65)
                        {
                            return 65;
                        }
                        else if(value >= 45)
                        {
                            return 60;
                        }
                        else if(value >= 30)
                        {
                            return 58;
                        }
                        else
                        {
                            return 55;
                        }
                    }
                case LINE_80:
                    {
                        if(value >= 65)
                        {
                            return 85;
                        }
                        else if(value >= 45)
                        {
                            return 83;
                        }
                        else if(value >= 30)
                        {
                            return 78;
                        }
                        else
                        {
                            return 75;
                        }
                    }
                case LINE_95:
                    {
                        return 96;
                    }
            }

            return mmResult;
    }

    // Unmatched values fall through to the tables of the following lines.
    private static Byte GetCh01_FittingResultValue(Integer value, Integer line){

            Byte mmResult = 0;

            switch (line)
            {
                case LINE_50:
                    {
                        // The Integer is unboxed for the switch. The differences built in the
                        // channel methods are never null.
                        switch (value)
                        {
                            case 40:
                                {
                                    return 127;
                                }
                            case 35:
                                {
                                    return 95;
                                }
                            case 25:
                                {
                                    return 23;
                                }
                            case 15:
                                {
                                    return 7;
                                }
                        }
                    }
                case LINE_80:
                    {
                        switch (value)
                        {
                            case 25:
                                {
                                    return 23;
                                }
                            case 10:
                                {
                                    return 4;
                                }
                        }
                    }
                case LINE_95:
                    {
                        switch (value)
                        {
                            case 17:
                                {
                                    return 10;
                                }
                            case 13:
                                {
                                    return 5;
                                }
                            case 10:
                                {
                                    return 4;
                                }
                            case 5:
                                {
                                    return 3;
                                }
                        }
                        // This break is the only one in the outer switch. It stops the lookup
                        // after the last table, so a value that matched nowhere reaches the return
                        // of 0 below.
                        break;
                    }
            }

            // 0 also comes back for a line outside 1 to 3.
            return mmResult;
    }

    private static Byte GetCh02_FittingResultValue(Integer value, Integer line){
        Byte mmResult = 0;

            switch (line)
            {
                case LINE_50:
                    {
                        switch (value)
                        {
                            case 38:
                                {
                                    return 127;
                                }
                            case 35:
                                {
                                    return 95;
                                }
                            case 33:
                                {
                                    return 87;
                                }
                            case 30:
                                {
                                    return 63;
                                }
                            case 28:
                                {
                                    return 47;
                                }
                            case 25:
                                {
                                    return 31;
                                }
                            case 23:
                                {
                                    return 23;
                                }
                            case 20:
                                {
                                    return 28;
                                }
                            case 18:
                                {
                                    return 15;
                                }
                            case 15:
                                {
                                    return 10;
                                }
                        }
                    }
                case LINE_80:
                    {
                        switch (value)
                        {
                            case 28:
                                {
                                    return 47;
                                }
                            case 25:
                                {
                                    return 31;
                                }
                            case 23:
                                {
                                    return 23;
                                }
                            case 20:
                                {
                                    return 28;
                                }
                            case 15:
                                {
                                    return 10;
                                }
                        }
                    }
                case LINE_95:
                    {
                        switch (value)
                        {
                            case 18:
                                {
                                    return 15;
                                }
                            case 15:
                                {
                                    return 10;
                                }
                            case 13:
                                {
                                    return 8;
                                }
                            case 10:
                                {
                                    return 5;
                                }
                        }
                        break;
                    }
            }

            return mmResult;
    }

    private static Byte GetCh03_FittingResultValue(Integer value, Integer line){
        Byte mmResult = 0;

            switch (line)
            {
                case LINE_50:
                    {
                        switch (value)
                        {
                            case 38:
                                {
                                    return 127;
                                }
                            case 35:
                                {
                                    return 95;
                                }
                            case 33:
                                {
                                    return 87;
                                }
                            case 30:
                                {
                                    return 63;
                                }
                            case 28:
                                {
                                    return 47;
                                }
                            case 25:
                                {
                                    return 31;
                                }
                            case 23:
                                {
                                    return 23;
                                }
                            case 20:
                                {
                                    return 28;
                                }
                            case 18:
                                {
                                    return 15;
                                }
                            case 15:
                                {
                                    return 10;
                                }
                        }
                    }
                case LINE_80:
                    {
                        switch (value)
                        {
                            case 28:
                                {
                                    return 47;
                                }
                            case 25:
                                {
                                    return 31;
                                }
                            case 23:
                                {
                                    return 23;
                                }
                            case 20:
                                {
                                    return 28;
                                }
                            case 15:
                                {
                                    return 10;
                                }
                        }
                    }
                case LINE_95:
                    {
                        switch (value)
                        {
                            case 18:
                                {
                                    return 15;
                                }
                            case 15:
                                {
                                    return 10;
                                }
                            case 13:
                                {
                                    return 8;
                                }
                            case 10:
                                {
                                    return 5;
                                }
                        }
                        break;
                    }
            }

            return mmResult;
    }

    private static Byte GetCh04_FittingResultValue(Integer value, Integer line){
        Byte mmResult = 0;

            switch (line)
            {
                case LINE_50:
                    {
                        switch (value)
                        {
                            case 30:
                                {
                                    return 127;
                                }
                            case 25:
                                {
                                    return 95;
                                }
                            case 20:
                                {
                                    return 47;
                                }
                            case 18:
                                {
                                    return 39;
                                }
                        }
                    }
                case LINE_80:
                    {
                        switch (value)
                        {
                            case 20:
                                {
                                    return 47;
                                }
                        }
                    }
                case LINE_95:
                    {
                        switch (value)
                        {
                            case 10:
                                {
                                    return 15;
                                }
                        }
                        break;
                    }
            }

            return mmResult;
    }

    private static Byte GetCh05_FittingResultValue(Integer value, Integer line){
        Byte mmResult = 0;

            switch (line)
            {
                case LINE_50:
                    {
                        switch (value)
                        {
                            case 15:
                                {
                                    return 127;
                                }
                            case 10:
                                {
                                    return 95;
                                }
                            case 8:
                                {
                                    return 63;
                                }
                            case 5:
                                {
                                    return 47;
                                }
                        }
                    }
                case LINE_80:
                    {
                        switch (value)
                        {
                            case 5:
                                {
                                    return 47;
                                }
                            case 3:
                                {
                                    return 39;
                                }
                            case -2:
                                {
                                    return 15;
                                }
                            case -5:
                                {
                                    return 7;
                                }
                        }
                    }
                case LINE_95:
                    {
                        switch (value)
                        {
                            case 1:
                                {
                                    return 31;
                                }
                        }
                        break;
                    }
            }

            return mmResult;
    }

}
