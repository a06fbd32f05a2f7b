/*
 * A notice popup with one ok button, whose initInterface attaches a click listener to that button
 * in its content. A click on it reports true to the Listener, if set, and false is never sent.
 * setTitle and setInfo write text into the title and info views of the content.
 */
package lanvivex.hearingaid.popup;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import lanvivex.hearingaid.R;

public class PopupNoticeLongInfo extends Popup
{
    public PopupNoticeLongInfo(Activity activity, String id)
    {
        super(activity, id, "popup_notice_long_info");
    }

    public void initInterface()
    {
        super.initInterface();

        Button btn = (Button) mContent.findViewById(R.id.ok_btn);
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
        // The base setInfo is empty, so only the TextView below shows the text.
        super.setInfo( _info );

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
     * A click on any view except the ok button calls nothing.
     */
    public void onClick_Btn(View v)
    {
        Button btn = (Button) mContent.findViewById(R.id.ok_btn);
        if ( v.equals( btn ) )
        {
            if (listener != null) {
                listener.didSelect(this, true);
            }
        }

    }
}
