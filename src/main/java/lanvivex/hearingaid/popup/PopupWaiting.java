/*
 * A popup that only shows text: setTitle and setInfo write into the title and info views of its
 * content. No button or click handler is wired, so the Listener is never called from here.
 */
package lanvivex.hearingaid.popup;

import android.app.Activity;
import android.widget.TextView;

import lanvivex.hearingaid.R;

public class PopupWaiting extends Popup
{
    public PopupWaiting(Activity activity, String id)
    {
        super(activity, id, "popup_waiting");
    }

    public void initInterface()
    {
        super.initInterface();
    }

    public void setTitle( String _title )
    {
        super.setTitle(_title);
        TextView txtView = (TextView) mContent.findViewById(R.id.title_txt_view);
        txtView.setText(_title);
    }

    public void setInfo( String _info )
    {
        super.setInfo( _info );

        TextView txtView = (TextView) mContent.findViewById(R.id.info_txt_view);
        txtView.setText( _info );
    }
}
