package HearingAid;

/*
 * the data structure stored in headset board
 */
public class HeadsetDataContainer {

    /*0: indoor
     * 1:traffic
     * 2: outdoor
     * 3:Allround
     * To extend	*/
    public Integer mMode;

    //left equalizer treble value
    public Integer mLeftTreble;
    public Integer mLeftBass;		//left equalizer bass value
    public Integer mRightTreble;		//right equalizer treble value
    public Integer mRightBass;		//right equalizer bass value

    public Integer mLeftVolume;		//The volume of Left
    public Integer mRightVolume;		//The volume of Right

    public Integer mModel;			//The model of headset

    public Integer mVer01;			//The advanced version
    public Integer mVer02;			//The regular version

    public Integer mAntiLost;		//Whether the anti-lost function is enabled

    /**
     * Every field starts at 0, so a new container reports mode 0 (indoor) and zero equalizer and
     * volume values rather than null.
     */
    public HeadsetDataContainer()
    {
        mMode = 0;
        mLeftTreble = 0;
        mLeftBass = 0;
        mRightTreble = 0;
        mRightBass = 0;
        mLeftVolume = 0;
        mRightVolume = 0;

        mModel = 0;
        mVer01 = 0;
        mVer02 = 0;
        mAntiLost = 0;
    }

    /**
     * The copy reassigns each field from the source, so reassigning a field in either container
     * later never changes the other. A null argument throws NullPointerException.
     */
    public HeadsetDataContainer(HeadsetDataContainer _HeadsetDataContainer)
    {
        mMode = _HeadsetDataContainer.mMode;
        mLeftTreble = _HeadsetDataContainer.mLeftTreble;
        mLeftBass = _HeadsetDataContainer.mLeftBass;
        mRightTreble = _HeadsetDataContainer.mRightTreble;
        mRightBass = _HeadsetDataContainer.mRightBass;
        mLeftVolume = _HeadsetDataContainer.mLeftVolume;
        mRightVolume = _HeadsetDataContainer.mRightVolume;

        mModel = _HeadsetDataContainer.mModel;
        mVer01 = _HeadsetDataContainer.mVer01;
        mVer02 = _HeadsetDataContainer.mVer02;
        mAntiLost = _HeadsetDataContainer.mAntiLost;
    }
}
