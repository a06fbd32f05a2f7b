/*
 * Static accessors return a fixed device name string and the integer codes 0 to 3 used for
 * environment settings.
 */
package HearingAid;

public class HearingAidProperty {

    /**
     * Returns the same literal on every call; nothing is read or configured.
     */
    public static final String DEVICE_NAME() {
        return "EM-C110";
    }

    /*0: indoor	*/
    public static final Integer ENVIRONMENT_INDOOR() {
        return 0;
    }

    /*1:traffic
     * To extend	*/
    public static final Integer ENVIRONMENT_TRAFFIC() {
        return 1;
    }

    /*2: outdoor
     * To extend	*/
    public static final Integer ENVIRONMENT_OUTDOOR() {
        return 2;
    }

    /*3: allround
     * To extend	*/
    public static final Integer ENVIRONMENT_ALLROUND() {
        return 3;
    }

}
