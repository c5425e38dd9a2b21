/*
 * A profile detail fragment that inflates z_mgr_fr_control on the first call to onCreateView,
 * keeps the view, and returns it again on later calls.
 */
package com.calrilor.safernet.fr;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.ui.fr.ProfileDetailFragment;

public class ZControlFragment extends ProfileDetailFragment {
    View mView;
    private SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> valueBinder;

    /**
     * The value binder is set only through this factory, not through fragment arguments.
     */
    public static ZControlFragment create(SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> valueBinder) {
        ZControlFragment ret = new ZControlFragment();
        ret.valueBinder = valueBinder;
        return ret;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A cached view is returned as it is, so later calls ignore the inflater and the
        // container.
        if(mView != null) {
            return mView;
        }
        mView = inflater.inflate(R.layout.z_mgr_fr_control, container, false);
        return mView;
    }
}
