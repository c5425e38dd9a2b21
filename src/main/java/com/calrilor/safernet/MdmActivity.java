/*
 * Screen with two switches that drive device management through one lazily created MdmHelper. The
 * admin switch turns management on, getting an Intent back through a listener that the activity
 * then starts, or turns admin off. The browser switch blocks or allows browsers. Both handlers
 * share the same helper, which is created by whichever switch changes first.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.holder.MdmHelper;

public class MdmActivity extends AppCompatActivity {


    /**
     * Created on the first switch change rather than in onCreate, and shared by both handlers.
     */
    private MdmHelper mdmHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mdm);

        Switch spAdm = (Switch)findViewById(R.id.sp_adm);
        spAdm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onAdmChanged(isChecked);
            }
        });

        Switch spBrowser = (Switch)findViewById(R.id.sp_browser);
        spBrowser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onBrowserChanged(isChecked);
            }
        });

    }

    private void onAdmChanged(boolean isChecked) {


        if( null == mdmHelper ) {
            mdmHelper = MdmHelper.create(this);
        }
        if (isChecked) {
            // enableMdm reports an Intent through this listener, and the activity starts whatever
            // Intent it receives.
            mdmHelper.enableMdm(new AccountFragment.IValueListener<Intent>() {
                @Override
                public void onValueChanged(Intent value) {
                    startActivity(value);
                }
            });
        } else {
            // Unchecking goes straight to disableAdmin, with no confirmation step here.
            mdmHelper.disableAdmin();
        }
    }

    // On blocks the browsers, off allows them again.
    private void onBrowserChanged(boolean isChecked) {
        if( null == mdmHelper ) {
            mdmHelper = MdmHelper.create(this);
        }
        if (isChecked) {
            mdmHelper.disableBrowsers();
        } else {
            mdmHelper.enableBrowsers();
        }
    }
}
