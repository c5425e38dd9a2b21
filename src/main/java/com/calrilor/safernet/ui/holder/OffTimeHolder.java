/*
 * Dialog content for editing off-time: a toggle per weekday and a circular range selector,
 * inflated and bound in inflate. The dialog is not expandable, and its height follows the member
 * panel activity.
 */
package com.calrilor.safernet.ui.holder;

import android.view.LayoutInflater;

import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.comp.BtnToggle;
import com.calrilor.safernet.ui.comp.UICircleRangeSelector;
import com.calrilor.safernet.ui.fr.AccountFragment;

public class OffTimeHolder extends AccountFragment.DlgContentHolder {

    /**
     * Array order follows the ids, so index 0 is Monday and index 6 is Sunday.
     */
    @Bind({R.id.btn_mon, R.id.btn_tue, R.id.btn_wed, R.id.btn_thu, R.id.btn_fri, R.id.btn_sat, R.id.btn_sun})
    BtnToggle[] btns;

    @Bind(R.id.ui_range_selector)
    UICircleRangeSelector selector;

    @Override
    protected void inflate() {
        view = LayoutInflater.from(context).inflate(R.layout.z_mgr_fr_off_time_editor, null, false);
        DepInjector.bind(this, view);
    }

    @Override
    public boolean ready() {
        return super.ready();
    }

    @Override
    protected boolean expandable() {
        return false;
    }

    @Override
    protected int getViewHeight() {
        // Height is 60% of the panel activity's height, for example 1000 gives 600; any other
        // context gives 0.
        int activityHeight = 0;
        if (context instanceof SafernetMgrParentControlMemberPanelActivity) {
            activityHeight = ((SafernetMgrParentControlMemberPanelActivity) context).getHeight();
        }
        int height = (int) (activityHeight * 0.6);
        Utils.log(height + ":" + activityHeight);
        return height;
    }
}
