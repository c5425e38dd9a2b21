/*
 * Hosts the off-time fragment for one profile, passed in as JSON under "profile-json". onCreate
 * binds the fragment declared in the layout and gives it a binder for the profile and a listener
 * for detail changes. onStart then tells it to show itself.
 */
package com.calrilor.safernet;

import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.fr.OffTimeFragment;

public class SafernetOfftimeListActivity extends SafernetBaseActivity {
    @Bind(R.id.toolbar_title)
    TextView title;
    OffTimeFragment fr = null;

    /**
     * Parses the extra again on each call, so each binder call returns a new ProfileDto.
     */
    private ProfileDto getProfileDto() {
        String json = getIntent().getStringExtra("profile-json");
        return new Gson().fromJson(json, ProfileDto.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safernet_offtime_list);

        DepInjector.bind(this);

        setTitle("");
        // The fragment comes from the layout, so it exists once setContentView has run.
        fr = (OffTimeFragment)getSupportFragmentManager().findFragmentById(R.id.fr_offtime);
        fr.setBindings(new SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto>() {
                           @Override
                           public ProfileDto getBoundValue() {

                               return getProfileDto();
                           }
                       }, new AccountFragment.IValueListener<ProfileDetailResponse.ProfileDetail>() {
                           @Override
                           public void onValueChanged(ProfileDetailResponse.ProfileDetail value) {
                               // Changes reported by the fragment are sent to an empty handler.
                               _onValueChanged(value);
                           }
                       }
        );
    }

    private void _onValueChanged(ProfileDetailResponse.ProfileDetail value) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (fr != null) {
            // Runs on every start, including after returning from another screen.
            fr.onSelected();
        }
    }

}
