/*
 * A two-button popup whose initInterface attaches one shared click listener to the yes and no
 * buttons in its content. A click reports true for yes and false for no to the Listener, when one
 * is set. setTitle and setInfo put text into the title and info views. initInterface must run
 * first, or no clicks are reported.
 */
package lanvivex.hearingaid.popup;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import lanvivex.hearingaid.R;

public class PopupBinaryShortInfo extends Popup
{
    public PopupBinaryShortInfo(Activity activity, String id)
    {
        super(activity, id, "popup_binary_short_info");
    }

    public void initInterface()
    {
        super.initInterface();

        // One listener serves both buttons, and onClick_Btn works out which one fired by comparing
        // views.
        Button btn = (Button) mContent.findViewById(R.id.yes_btn);
        btn.setOnClickListener(onClickListener_Btn);

        btn = (Button) mContent.findViewById(R.id.no_btn);
        btn.setOnClickListener(onClickListener_Btn);
    }

    public void setListener( Listener _listener )
    {
        super.setListener( _listener );
    }

    public void setTitle( String _title )
    {
        super.setTitle(_title);
        TextView txtView = (TextView) mContent.findViewById(R.id.title_txt_view);
        txtView.setText(_title);
    }

    public void setInfo( String _info )
    {
        TextView txtView = (TextView) mContent.findViewById(R.id.info_txt_view);
        txtView.setText( _info );
    }

    View.OnClickListener onClickListener_Btn = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onClick_Btn(v);
        }
    };

    /**
     * Each click finds the buttons again by id. Any other view, or no listener, produces no
     * callback.
     */
    public void onClick_Btn(View v)
    {
        Button btn1 = (Button) mContent.findViewById(R.id.yes_btn);

        if ( v.equals( btn1 ) )
        {
            if (listener != null) {
                listener.didSelect(this, true);
            }
        }
        else
        {
            Button btn2 = (Button) mContent.findViewById(R.id.no_btn);
            if ( v.equals( btn2 ) )
            {
                if (listener != null) {
                    listener.didSelect(this, false);
                }
            }

        }
    }
}
