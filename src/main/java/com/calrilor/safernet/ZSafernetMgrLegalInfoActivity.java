/*
 * Shows the terms of service and the privacy policy as two tabs, each a fragment whose WebView
 * loads one fixed URL. The pager adapter builds a fragment for each position from the urls array
 * and gives each tab its label from the titles array at the same index. setupWithViewPager links
 * the tabs to the pager. Each fragment reads its URL from its arguments when its view is created
 * and loads it after a short delay.
 */
package com.calrilor.safernet;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.ui.adapter.ViewPagerFragmentAdapter;

public class ZSafernetMgrLegalInfoActivity extends SafernetBaseActivity {

    @Bind(R.id.toolbar_title)
    TextView title;
    @Bind(R.id.tabs)
    TabLayout tabs;
    @Bind(R.id.vp)
    ViewPager vp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_mgr_legal_info);
        DepInjector.bind(this);

        title.setText("Legal Information");

        // Position indexes both arrays, so they must stay the same length and in the same order: 0
        // is terms, 1 is privacy.
        ViewPagerFragmentAdapter adapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), 2) {
            String[] urls= {
                    "https://portal.example/terms",
                    "https://portal.example/privacy"
            };
            String[] titles = {
                    "Terms of Service",
                    "Privacy Policy"
            };
            @Override
            public Fragment create(int position) {
                return LegalInfoFragment.create(urls[position]);
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        };
        vp.setAdapter(adapter);

        // Tab labels come from getPageTitle, and selecting a tab moves the pager to that page.
        tabs.setupWithViewPager(vp);

    }

    public static class LegalInfoFragment extends Fragment {

        private String url;

        /**
         * The URL goes in the fragment arguments, which the framework keeps when it rebuilds the
         * fragment.
         */
        public static LegalInfoFragment create(String url) {
            LegalInfoFragment fragment = new LegalInfoFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.z_mgr_legal_page, container, false);
            // The URL is read again from the arguments each time the view is created, so a rebuilt
            // fragment loads the same page.
            url = getArguments().getString("url");
            final WebView web = (WebView) view.findViewById(R.id.webView);
            // The load is posted to run 200 ms later instead of running inside onCreateView.
            web.postDelayed(new Runnable() {
                @Override
                public void run() {
                    web.loadUrl(url);
                }
            }, 200);
            return view;
        }
    }
}
