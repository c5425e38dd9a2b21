/*
 * Shows a member's allowed and blocked domains as two tabs in a dialog, and sends the member's add
 * and remove requests to the remote endpoint. inflate builds the view once, sizing it to 60% of
 * the host activity's height and attaching a ViewPager whose adapter creates each tab through
 * _create. Each tab gets an IActionListener that routes its add and remove calls here with the
 * tab's position. Each tab also gets a binder that reads its own list from the shared array
 * binder. A successful change is reported first to valueListener as a Pair (true for added, false
 * for removed) and then to the tab's callback.
 */
package com.calrilor.safernet.ui.holder;

import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivityV1;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.ProfileWhilteListResponse;
import com.calrilor.safernet.model.response.WhiteListItemAddResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.adapter.ViewPagerFragmentAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.fr.DomainActionFragment;

import java.util.List;

public class WhiteBlackListHolder extends AccountFragment.DlgContentHolder {
    private FragmentManager fm;
    /**
     * Told of every change the server accepts: the Boolean is true for an added item and false for
     * a removed one, paired with that item.
     */
    AccountFragment.IValueListener<Pair<Boolean, ProfileWhilteListResponse.WhiteListItem>> valueListener;
    /**
     * Supplies one list per tab, indexed by tab position (0 for allowed, 1 for blocked); ready()
     * waits until it has a value.
     */
    private SafernetMgrParentControlMemberPanelActivity.IValueBinder<List<ProfileWhilteListResponse.WhiteListItem>[]> binder = null;

    /**
     * The profile sent with every add and remove request, read at the moment of each call.
     */
    private SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder;

    /** The two pages once created, so that each show lists the current member's domains. */
    private final DomainActionFragment[] pages = new DomainActionFragment[2];

    public WhiteBlackListHolder(FragmentManager fm, AccountFragment.IValueListener<Pair<Boolean, ProfileWhilteListResponse.WhiteListItem>> valueListener,
                                SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder, SafernetMgrParentControlMemberPanelActivity.IValueBinder<List<ProfileWhilteListResponse.WhiteListItem>[]> binder) {
        this.binder = binder;
        this.profileDtoBinder = profileDtoBinder;
        this.fm = fm;
        this.valueListener = valueListener;
    }

    @Override
    protected View getView() {
        // Stays null until inflate has run.
        return view;
    }

    @Override
    protected void setup(View container) {
        // Only pages already built by _create are reloaded; slots still null are skipped.
        for (DomainActionFragment page : pages) {
            if (page != null) page.reload();
        }
    }

    @Override
    protected boolean expandable() {
        return false;
    }

    @Override
    protected int getViewHeight() {
        // Stays 0 when the context is neither activity type, which makes the view 0 pixels high.
        int activityHeight = 0;
        if (context instanceof SafernetMgrParentControlMemberPanelActivity) activityHeight = ((SafernetMgrParentControlMemberPanelActivity) context).getHeight();
        if (context instanceof SafernetMgrParentControlMemberPanelActivityV1) activityHeight = ((SafernetMgrParentControlMemberPanelActivityV1) context).getHeight();

        // For example, an activity height of 1000 gives a view height of 600.
        int height = (int) (activityHeight  * 0.6);
        Utils.log(height+":"+activityHeight);
        return height;
    }

    @Override
    protected void inflate() {
        // Inflation happens only once; later calls keep the existing view, pager and pages.
        if (view == null) {
            Utils.log("inflate called1: " + view);
            view = LayoutInflater.from(context).inflate(R.layout.z_mgr_fr_account_wb_list, null, false);

            int h = getViewHeight();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);

            view.setLayoutParams(lp);
            view.requestLayout();

            ViewPager vp = (ViewPager) view.findViewById(R.id.tab_content);

            TabLayout tabs = (TabLayout) view.findViewById(android.R.id.tabs);

            // Exactly two pages: position 0 is the allow tab and position 1 is the block tab.
            ViewPagerFragmentAdapter adapter = new ViewPagerFragmentAdapter(fm, 2) {
                @Override
                public Fragment create(int position) {
                    return _create(position);
                }

                @Nullable
                @Override
                public CharSequence getPageTitle(int position) {
                    // Titles come from a string array indexed by position, so the array needs at
                    // least two entries.
                    String[] titles = context.getResources().getStringArray(R.array.z_mgr_white_black_list_title);
                    return titles[position];
                }
            };

            vp.setAdapter(adapter);
            // Tabs are linked after the adapter is set, so they can take their titles and count
            // from it.
            tabs.setupWithViewPager(vp);

            Utils.log("inflate called2: " + view);
        }
    }

    /**
     * Only a non-null reply that reports success has any effect; an unsuccessful reply or a
     * failure changes nothing and shows nothing.
     */
    public void _onRemove(ProfileWhilteListResponse.WhiteListItem item, int position, IActionListener cb) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(context);
        endpoint.doRemoveWhiteListItem(profileDtoBinder.getBoundValue(), item, new IResponseHandler<ApiBaseResponse>() {


            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        // The listener is told before the page's callback; a null is passed where
                        // the callback takes a callback.
                        valueListener.onValueChanged(new Pair<>(false, item));
                        cb.onRemove(item, null);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {

            }
        });
    }

    /**
     * The tab position decides the action stored on the item before sending: position 0 sends
     * "allow" and any other position sends "block". The caller's item object is changed in place.
     */
    private void _onAddDomain(final ProfileWhilteListResponse.WhiteListItem item, int position, IActionListener cb) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(context);
        item.action = position == 0 ? "allow" : "block";
        endpoint.doAddDomain(profileDtoBinder.getBoundValue(), item, new IResponseHandler<WhiteListItemAddResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(WhiteListItemAddResponse response) {
                // An empty or unsuccessful reply takes the failure path: nothing was saved.
                if (response == null || !response.isSuccessful() || response.item == null) {
                    // Reuses the failure path so a bad reply shows the same toast; status 0 and a
                    // fixed message stand in when no reply came.
                    onFailure(response == null ? 0 : response.status, new Exception(response == null ? "No result received!" : response.message));
                    return;
                }

                // The item returned by the server, not the one submitted, is what gets passed on.
                ProfileWhilteListResponse.WhiteListItem added = response.item;


                valueListener.onValueChanged(new Pair<>(true, added));
                cb.onAdd(added, null);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                Toast.makeText(context, "[ " + statusCode + " ] " + error.getMessage(), Toast.LENGTH_LONG).show();
                // The page at this position was stored by _create before it could request an add,
                // so the slot is filled and the page can undo its pending state.
                pages[position].onAddFailed();

            }
        });
    }

    /**
     * Keeps the created page in pages so that setup and a failed add can reach it later. Both
     * anonymous objects capture position, which ties each page to its own action and its own list.
     */
    private Fragment _create(final int position) {
        return pages[position] = DomainActionFragment.create(new IActionListener() {
            @Override
            public void onRemove(ProfileWhilteListResponse.WhiteListItem item, IActionListener cb) {
                _onRemove(item, position, cb);
            }

            @Override
            public void onAdd(ProfileWhilteListResponse.WhiteListItem item, IActionListener cb) {
                _onAddDomain(item, position, cb);
            }
        }, new SafernetMgrParentControlMemberPanelActivity.IValueBinder<List<ProfileWhilteListResponse.WhiteListItem>>() {
            @Override
            public List<ProfileWhilteListResponse.WhiteListItem> getBoundValue() {
                // Reads the shared array on every call, so a page sees whatever array the binder
                // holds at that moment.
                return binder.getBoundValue()[position];

            }
        });
    }

    /**
     * Pages call onAdd and onRemove with their own callback; after the server succeeds, the holder
     * calls that callback with the resulting item.
     */
    public interface IActionListener {
        public void onRemove(ProfileWhilteListResponse.WhiteListItem item, IActionListener cb);
        public void onAdd(ProfileWhilteListResponse.WhiteListItem item, IActionListener cb);
    }

    @Override
    public boolean ready() {
        return binder.getBoundValue() != null;
    }

}
