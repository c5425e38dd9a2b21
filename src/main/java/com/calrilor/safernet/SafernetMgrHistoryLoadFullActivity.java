/*
 * Shows a profile's activity history page by page in a list with sticky date headers. onPostCreate
 * reads the profile JSON and type from the intent, builds the adapter and footer, then loads page
 * 1. Each footer tap advances the page counter and requests the next page; a successful page is
 * appended to the list, and a failure rolls the counter back and shows a toast. The footer
 * switches between a spinner and a load button around each request.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ProfileActiviesResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Displays the full list of a profile's activities, grouped by date, with pagination loaded from the back end
 */
public class SafernetMgrHistoryLoadFullActivity extends SafernetBaseActivity {

    @Bind(android.R.id.list) StickyListHeadersListView lv;

    @Bind(R.id.toolbar_title) TextView title;
    ProfileDto profile;

    /**
     * Passed to each activity request; the default is replaced in onPostCreate by the intent's
     * "type" extra.
     */
    String type = "normal";

    /**
     * Number of the last page requested; incremented before each footer load and rolled back by
     * one on failure.
     */
    int page = 1;

    /**
     * Toggles the footer between a spinner and a load button. hold starts it as a spinner because
     * page 1 is requested right after setup, and complete turns it back into a button.
     */
    public static class FooterHolder {
        @Bind(R.id.btn_loader) View btnLoader;
        @Bind(R.id.spin_kit) View uiLoader;

        private IAction action;

        FooterHolder(IAction action) {
            this.action = action;
        }

        void hold(View view) {
            DepInjector.bind(this, view);
            btnLoader.setVisibility(View.GONE);
            uiLoader.setVisibility(View.VISIBLE);
        }

        /**
         * Both a direct button click and the list's footer click end up here, so the footer always
         * becomes a spinner before the next load.
         */
        @OnClick(fromTouch = false, value = R.id.btn_loader)
        void onBtnLoaderClicked() {
            btnLoader.setVisibility(View.GONE);
            uiLoader.setVisibility(View.VISIBLE);
            action.onAction();
        }

        public void complete() {
            uiLoader.setVisibility(View.GONE);
            btnLoader.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_mgr_activity_safernet_mgr_history_load_full);
        DepInjector.bind(this);
        title.setGravity(Gravity.LEFT);
        title.setText("Entourage");
    }

    FooterHolder footerHolder;

    /**
     * setup has to run before load, since the response callbacks use footerHolder and the adapter.
     */
    @Override protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        String profileStr = getIntent().getStringExtra("profile");
        type = getIntent().getStringExtra("type");
        profile = new Gson().fromJson(profileStr, ProfileDto.class);
        setup();
        load(page);
    }

    private LoadFullAdapter adapter;

    private void setup() {
        adapter = new LoadFullAdapter(this, R.layout.z_mgr_activity_safernet_mgr_history_load_full_item, new ArrayList<ProfileActiviesResponse.ProfileActivity>());
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileActiviesResponse.ProfileActivity>() {
            private SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            private SimpleDateFormat dest = new SimpleDateFormat("hh:mm a");

            // Turns "yyyy-MM-dd HH:mm:ss" into a 12-hour time; a time of 20:05:00 becomes "@ 08:05
            // PM". Text that fails to parse is returned unchanged.
            private String toShort(String date) {
                try
                {
                    Date srcDate = src.parse(date);
                    date = "@ " + dest.format(srcDate); // 08:00 AM
                }
                catch (Exception e)
                {
                }
                return date;
            }

            @Override public int[] getViewIds(int position, ProfileActiviesResponse.ProfileActivity current, View rowView) {
                // The order fixes the indexes used in doLabel: 0 is the domain and 1 is the time.
                return new int[]{android.R.id.text1, android.R.id.text2};
            }

            @Override public void doLabel(int position, UIArrayAdapter.UIViewHolder vh, View rowView, ViewGroup parent, ProfileActiviesResponse.ProfileActivity current, List<ProfileActiviesResponse.ProfileActivity> items) {
                TextView domain = (TextView) vh.getViewById(0);
                domain.setText(current.domain);

                TextView date = (TextView) vh.getViewById(1);
                date.setText(toShort(current.date));
            }
        });

        final View footer = getLayoutInflater().inflate(R.layout.z_mgr_lv_footer_loader, null, false);
        // The footer is added before setAdapter, which older Android versions require for footers.
        lv.addFooterView(footer, null, true);
        footerHolder = new FooterHolder(new IAction() {
            @Override public void onAction() {
                page++;
                load(page);
            }
        });
        footerHolder.hold(footer);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the footer reacts to clicks, and only while its load button shows; rows do
                // nothing.
                if (view == footer && footerHolder.btnLoader.getVisibility() == View.VISIBLE) {
                    footerHolder.onBtnLoaderClicked();
                }
            }
        });
        lv.setAdapter(adapter);
    }

    /**
     * The page argument is captured so a failure can restore the counter. For example, if page 1
     * fails the counter becomes 0 and the next tap requests page 1 again; the footer goes back to
     * a button on success and on failure.
     */
    private void load(final int page) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        endpoint.getProfileActivites(profile, type, page, true, new IResponseHandler<ProfileActiviesResponse>() {
            @Override public void onStarted() {}

            @Override public void onSuccess(ProfileActiviesResponse response) {
                if (null != footerHolder) {
                    footerHolder.complete();
                }
                if (response.isSuccessful()) {
                    // Ok
                    draw(response);
                } else {
                    // Error message
                    onFailure(response.status, new Exception(response.message));
                }
            }

            @Override public void onFailure(int statusCode, Throwable cause) {
                // The page wasn't loaded, so the next footer tap asks for it again.
                SafernetMgrHistoryLoadFullActivity.this.page = page - 1;
                if (null != footerHolder) {
                    footerHolder.complete();
                }
                Toast.makeText(SafernetMgrHistoryLoadFullActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Appends the new page to the adapter's backing list, so pages accumulate in the order they
     * arrive.
     */
    private void draw(ProfileActiviesResponse response) {
        adapter.getData().addAll(response.activities);
        adapter.notifyDataSetChanged();
    }

    private interface IAction {
        void onAction();
    }

    public static class LoadFullAdapter extends UIArrayAdapter<ProfileActiviesResponse.ProfileActivity> implements StickyListHeadersAdapter {

        private Activity activity;

        public LoadFullAdapter(Activity context, int defaultLayoutResourceId, List<ProfileActiviesResponse.ProfileActivity> items) {
            super(context, defaultLayoutResourceId, items);
            this.activity = context;
        }

        /**
         * The header shows the first 10 characters of the row's date as "MMM d, yyyy" in the
         * default locale, or those raw characters if parsing fails; dates shorter than 10
         * characters make substring throw.
         */
        @Override public View getHeaderView(int position, View convertView, ViewGroup parent) {
            ProfileActiviesResponse.ProfileActivity item = getItem(position);
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.z_mgr_history_header, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(android.R.id.title);
            SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd",  Locale.getDefault());
            String date = item.date.substring(0, 10);

            try {
                Date d = sdf.parse(date);
                SimpleDateFormat fmt = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
                title.setText(fmt.format(d));
            } catch (Exception e) {
                title.setText(date);
            }
            return convertView;
        }

        /**
         * Rows whose dates share the same first 10 characters get the same id, so consecutive rows
         * of one day sit under one header.
         */
        @Override public long getHeaderId(int i) {
            ProfileActiviesResponse.ProfileActivity item = getItem(i);
            String date = item.date.substring(0, 10);
            return date.hashCode();
        }

        @Override public long getItemId(int i) {
            // Positions inside the data use their index as id; any later position, such as the
            // footer's, gets -1.
            return i < getCount() ? i : -1;
        }
    }
}
