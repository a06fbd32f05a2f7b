/*
 * A popup with a single button, in which initInterface wires the go_settings_btn view to a
 * listener that reports true to the Listener, if one is set. It keeps the empty base setTitle and
 * setInfo, so text passed to them is not shown.
 */
package lanvivex.hearingaid.popup;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import lanvivex.hearingaid.R;

public class PopupConnectRequest extends Popup
{
    public PopupConnectRequest(Activity activity, String id)
    {
        super(activity, id, "popup_connect_request");
    }

    public void initInterface()
    {
        super.initInterface();

        Button btn = (Button) mContent.findViewById(R.id.go_settings_btn);
        btn.setOnClickListener(onClickListener_GoSettingsBtn);

    }

    public void setListener( Listener _listener )
    {
        super.setListener( _listener );
    }

    View.OnClickListener onClickListener_GoSettingsBtn = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onClick_GoSettingsBtn(v);
        }
    };

    /**
     * No check of the clicked view is made, since only this one button gets the listener.
     */
    private void onClick_GoSettingsBtn(View v)
    {
        if (listener != null) {
            listener.didSelect(this, true);
        }
    }

    public void addContentToContainer()
    {
        super.addContentToContainer();

    }

}
