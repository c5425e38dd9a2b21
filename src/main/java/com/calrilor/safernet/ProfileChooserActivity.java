/*
 * Shows the profiles from the active login response as a list of avatar-and-title rows and returns
 * the one tapped. Each row's icon and title views are registered through getViewIds and filled in
 * doLabel, which loads the avatar from the profile's URL. A tap finishes with RESULT_OK and the
 * row position in the selected-index extra, which indexes the same profiles list.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.List;

public class ProfileChooserActivity extends AbstractBaseActivity implements AdapterView.OnItemClickListener {
    public int getContentLayoutResId() {
        return R.layout.z_mgr_activity_profile_chooser;
    }

    private ListView lv;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lv = (ListView) findViewById(android.R.id.list);
        lv.setOnItemClickListener(this);
        setup();
    }

    private void setup() {
        // Requires an active login response; rows follow the order of its profiles list, so
        // positions match that list's indices.
        List<ProfileDto> data = Space.storage.getActiveLoginResponse(this).profiles;
        UIArrayAdapter<ProfileDto> adapter = new UIArrayAdapter<>(this, R.layout.z_mgr_profile_chooser_list_item, data);
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileDto>() {
            @Override
            public int[] getViewIds(int position, ProfileDto item, View row) {
                // The order here sets the holder indices used in doLabel: 0 for the icon and 1 for
                // the title.
                return new int[]{android.R.id.icon, android.R.id.title};
            }

            @Override
            public void doLabel(int position, UIArrayAdapter.UIViewHolder holder, View row, ViewGroup parent, ProfileDto item, List<ProfileDto> items) {
                ImageView iconIV = (ImageView) holder.getViewById(0);
                TextView titleTV = (TextView) holder.getViewById(1);
                String url = item.getAvatarUrl();
                Utils.loadPic(url, iconIV, ProfileChooserActivity.this);
                titleTV.setText(item.title);
            }
        });
        lv.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ProfileDto profileDto = (ProfileDto) adapterView.getItemAtPosition(position);
        if (profileDto.parent == 1) {
        }
        Intent intent = new Intent();
        intent.putExtra("selected-index", position);
        setResult(RESULT_OK, intent);
        finish();
    }
}
