/*
 * Shows a toolbar titled "Help Center" above a WebView that loads the help page bundled in the
 * app's assets.
 */
package com.calrilor.safernet;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;

/**
 * The help center: the bundled help page.
 */
public class ZSafernetMgrHelpCenterActivity extends SafernetBaseActivity {

    @Bind(R.id.toolbar_title)
    TextView title;
    @Bind(R.id.webView)
    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_mgr_help_center);
        // The views must already exist under the decor view, so bind follows setContentView.
        DepInjector.bind(this);
        title.setText("Help Center");
        web.loadUrl("file:///android_asset/help-center.html");
    }
}
