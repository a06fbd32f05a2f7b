// The start command (mvn -q test -Dtest=StartApp): runs the app from its launcher activity under
// Robolectric, with the phone's part and the EM-C110 stand-in, until the main screen shows the
// aid's values, and prints what the screen shows.
package standin;

import android.widget.SeekBar;
import android.widget.TextView;

import lanvivex.hearingaid.ActivityMain;
import lanvivex.hearingaid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ActivityMain screen = new Phone().launchToMain();
        String lit = "none";
        int[] modes = {R.id.in_door_mode_btn, R.id.out_door_mode_btn, R.id.traffic_mode_btn, R.id.preset_01_mode_btn};
        int[] litArt = {R.drawable.indoor_on, R.drawable.outdoor_on, R.drawable.traffic_on, R.drawable.preset_on};
        for (int i = 0; i < modes.length; i++) {
            if (Screen.art(screen.findViewById(modes[i])) == litArt[i]) {
                lit = ((TextView) screen.findViewById(modes[i])).getText().toString();
            }
        }
        System.out.println("Connection:  " + ((TextView) screen.findViewById(R.id.connect_state_info_txt_view)).getText());
        System.out.println("Mode lit:    " + lit);
        System.out.println("Anti-lost:   " + (Screen.art(screen.findViewById(R.id.anti_lost_set_btn)) == R.drawable.switch_on ? "on" : "off"));
        System.out.println("Side:        " + (Screen.art(screen.findViewById(R.id.set_left_control_btn)) == R.drawable.left_on ? "left" : "right"));
        System.out.println("Volume:      " + ((SeekBar) screen.findViewById(R.id.volume_skb)).getProgress());
        System.out.println("Treble:      " + ((SeekBar) screen.findViewById(R.id.treble_skb)).getProgress());
        System.out.println("Bass:        " + ((SeekBar) screen.findViewById(R.id.base_skb)).getProgress());
    }
}
