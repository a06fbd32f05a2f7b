// What a user sees and does on the app's screens under Robolectric (test side, not the app's).
package standin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lanvivex.hearingaid.R;

import static org.robolectric.Shadows.shadowOf;

public class Screen {

    /** The top view on the activity's root_layout: the newest popup or screen, if any. */
    public static View top(Activity activity) {
        ViewGroup root = activity.findViewById(R.id.root_layout);
        return root.getChildAt(root.getChildCount() - 1);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static void click(View view, int id) {
        view.findViewById(id).performClick();
    }

    /** The drawable resource a view's background was made from. */
    public static int art(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
