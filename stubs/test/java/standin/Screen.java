// What a user sees and does on the app's screens under Robolectric (test side, not the app's).
package standin;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import lanvivex.hearingaid.R;

import static org.robolectric.Shadows.shadowOf;

public class Screen {

    /** The top view on the activity's root_layout: the newest popup or screen, if any. */
    public static View top(Activity activity) {
        return last(activity.findViewById(R.id.root_layout));
    }

    /** A screen's newest child, such as the graph shown on it. */
    public static View last(View screen) {
        ViewGroup group = (ViewGroup) screen;
        return group.getChildAt(group.getChildCount() - 1);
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

    /** The user puts a finger on the bar and drags it to the given progress, still holding it. */
    public static void hold(SeekBar bar, int progress) {
        touch(bar, MotionEvent.ACTION_DOWN, progress);
        touch(bar, MotionEvent.ACTION_MOVE, progress);
    }

    /** The user lets go of the bar. */
    public static void release(SeekBar bar) {
        touch(bar, MotionEvent.ACTION_UP, bar.getProgress());
    }

    public static void drag(SeekBar bar, int progress) {
        hold(bar, progress);
        release(bar);
    }

    private static void touch(SeekBar bar, int action, int progress) {
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + width * progress / bar.getMax();
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(event);
        event.recycle();
    }
}
