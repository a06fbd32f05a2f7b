package _Library._View;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of every screen and popup: inflates the layout named xmlName once, into mContent, and puts
 * it on top of (or takes it off) the activity's view whose id is named containerName.
 */
public class _View {
    public View mContent;

    private final Activity mActivity;
    private final String mContainerName;
    private final String mXmlName;

    public _View(Activity activity, String containerName, String xmlName) {
        mActivity = activity;
        mContainerName = containerName;
        mXmlName = xmlName;
    }

    public void initInterface() {
        inflateContent();
    }

    public void addContentToContainer() {
        inflateContent();
        int mmId = mActivity.getResources().getIdentifier(mContainerName, "id", mActivity.getPackageName());
        ViewGroup mmContainer = (ViewGroup) mActivity.findViewById(mmId);
        mmContainer.addView(mContent, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Callers also run this from timer threads, so the removal itself runs on the UI thread.
     */
    public void removeContentFromContainer() {
        final View mmContent = mContent;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mmContent != null && mmContent.getParent() != null) {
                    ((ViewGroup) mmContent.getParent()).removeView(mmContent);
                }
            }
        });
    }

    private void inflateContent() {
        if (mContent == null) {
            int mmLayoutId = mActivity.getResources().getIdentifier(mXmlName, "layout", mActivity.getPackageName());
            mContent = LayoutInflater.from(mActivity).inflate(mmLayoutId, null);
        }
    }
}
