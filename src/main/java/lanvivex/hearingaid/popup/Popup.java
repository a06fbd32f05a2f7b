/*
 * Base for the popups below: holds one optional Listener, null until setListener, and gives empty
 * setTitle and setInfo that subclasses override to fill their own text views.
 */
package lanvivex.hearingaid.popup;

import _Library._View._View;

import android.app.Activity;

public class Popup extends _View
{
    public interface Listener
    {
        /**
         * YesNo is true for the affirmative button and false for the negative one.
         */
        public void didSelect(Popup popupBase, Boolean YesNo);
    }

    public Listener listener;

    public Popup(Activity activity, String id, String xmlname)
    {
        super(activity, id, xmlname);
        listener = null;
    }

    public void initInterface()
    {
        super.initInterface();
    }

    public void setListener( Listener _listener )
    {
        listener = _listener;
    }

    public void setTitle( String _title )
    {

    }

    public void setInfo( String _info )
    {

    }
}
