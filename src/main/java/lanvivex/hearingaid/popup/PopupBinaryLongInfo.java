/*
 * A two-button popup in which initInterface hooks the yes and no buttons of its content to one
 * shared click listener. A click sends true for yes and false for no to the Listener, if one is
 * set. setTitle and setInfo write text into views looked up in the content, so initInterface must
 * have run before clicks are reported.
 */
package lanvivex.hearingaid.popup;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import lanvivex.hearingaid.R;

public class PopupBinaryLongInfo extends Popup
{
    public PopupBinaryLongInfo(Activity activity, String id)
    {
        super(activity, id, "popup_binary_long_info");
    }

    public void initInterface()
    {
        super.initInterface();

        // Both buttons share onClickListener_Btn, and onClick_Btn tells them apart by comparing
        // the clicked view with each button.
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
     * The buttons are looked up again on every click. A view that is neither button, or a null
     * listener, gives no call.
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
