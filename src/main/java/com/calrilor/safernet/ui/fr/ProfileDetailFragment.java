/*
 * Base for pages of the member panel: the host calls onSelected, onUnSelected,
 * notifyProfileChanged and backHandled. The defaults do nothing except onSelected, which hides the
 * menu when the host is the V1 panel activity.
 */
package com.calrilor.safernet.ui.fr;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivityV1;

public class ProfileDetailFragment extends Fragment {
    public void onSelected() {
        Activity act = getFragmentActivity();
        if (act instanceof SafernetMgrParentControlMemberPanelActivityV1) {
            SafernetMgrParentControlMemberPanelActivityV1 panel = (SafernetMgrParentControlMemberPanelActivityV1) act;
            panel.setHasMenu(false, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return false;
                }
            });
        }
    }

    public void onUnSelected() {

    }

    public void notifyProfileChanged(boolean activePage) {

    }

    public boolean backHandled() {
        return false;
    }

    private Activity mActivity;

    /**
     * Keeps the first non-null activity, so later calls return it even after the fragment
     * detaches.
     */
    public Activity getFragmentActivity() {
        if (mActivity == null) {
            mActivity = super.getActivity();
        }
        return mActivity;
    }
}
