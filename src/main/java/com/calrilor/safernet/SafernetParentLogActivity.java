/*
 * Shows a screen whose toolbar carries a thin white menu icon that animates into a back arrow
 * shortly after creation. Tapping that icon runs the normal back action, so the screen closes the
 * same way as with the system back key.
 */
package com.calrilor.safernet;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;

public class SafernetParentLogActivity extends AppCompatActivity {
    @Bind(R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safernet_parent_log);
        // Must follow setContentView so R.id.toolbar exists in the inflated layout; toolbar is
        // unset before this.
        DepInjector.bind(this);

        setSupportActionBar(toolbar);
        final MaterialMenuDrawable icon = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.EXTRA_THIN);
        toolbar.setNavigationIcon(icon);
        // The icon starts in its default state and turns into the arrow 200 ms later. Posting on
        // the toolbar runs the animation after onCreate has returned.
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                icon.animateIconState(MaterialMenuDrawable.IconState.ARROW);
            }
        }, 200);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the standard back handling, which finishes this activity unless
                // something else consumes the back press.
                onBackPressed();
            }
        });
    }
}
