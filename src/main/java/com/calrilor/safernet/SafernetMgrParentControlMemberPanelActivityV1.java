/*
 * Shows one family member's profile: a collapsible list of profiles at the top and a four-page
 * pager of fragments below it. init builds the list from the stored login response, keeping only
 * profiles whose parent is 0, and picks one through selectProfile. selectProfile updates the
 * header, hides or shows tabs, chooses the page and notifies every page fragment. Pages are built
 * lazily from frCreators, and their binders read selectedProfileDto when called, so they always
 * see the current selection. After an edit returns with RESULT_OK, the list is fetched again,
 * merged with stored usage values, saved, and init runs again.
 */
package com.calrilor.safernet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity.IValueBinder;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.fr.ZMonitorFragment;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.ProfileActiviesResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.model.response.ProfileListResponse;
import com.calrilor.safernet.model.response.ProfileWhilteListResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.adapter.ViewPagerFragmentAdapter;
import com.calrilor.safernet.ui.comp.TabLayout;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.fr.HistoryFragment;
import com.calrilor.safernet.ui.fr.ProfileDetailFragment;
import com.calrilor.safernet.ui.holder.MdmControllerHolder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

public class SafernetMgrParentControlMemberPanelActivityV1 extends SafernetBaseActivity {

    /**
     * Holds the profile list; wrProfileClickHandler toggles it, and the Monitor page collapses it
     * whenever its listener fires.
     */
    @Bind(R.id.slider)
    ExpandableLayout slider;

    @Bind(R.id.tabs)
    TabLayout tabs;

    @Bind(R.id.vp_item_details)
    ViewPager vp;

    @Bind(R.id.txt_profile_name)
    TextView txtProfileName;

    @Bind(R.id.lv_profiles)
    UIRecyclerListView lvProfiles;

    @Bind(R.id.wr_profile_click_handler)
    View wrProfileClickHandler;

    @Bind(R.id.profile_image)
    CircleImageView imgProfile;

    private UIArrayAdapter<ProfileDto> lvProfilesAdapter;

    private ViewPagerFragmentAdapter vpAdapter;
    /**
     * Set to true here and not read again in this class.
     */
    boolean open = true;
    /**
     * Row index of the selected profile. It starts at -1, so the first selectProfile call
     * refreshes row -1 before any row has been selected.
     */
    private int selectedProfileIndex = -1;
    private ProfileDto selectedProfileDto;

    /**
     * Measured height of the root view; Android reports 0 until the first layout pass.
     */
    public int getHeight() {
        return findViewById(R.id.top_level_root).getHeight();
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * Assigned in onCreateOptionsMenu. It stays null until then, which is why setHasMenu checks
     * it.
     */
    private Menu menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.menu = menu;
        getMenuInflater().inflate(R.menu.z_mgr_notif_mnu, menu);
        // Item 0 starts hidden; a page fragment shows it through setHasMenu.
        menu.getItem(0).setVisible(false);
        return true;
    }

    /**
     * Does nothing if called before the menu exists. The listener is attached only when the item
     * is being shown; hiding it leaves any earlier listener in place.
     */
    public void setHasMenu(boolean hasMenu, MenuItem.OnMenuItemClickListener listener) {
        if (menu != null) {
            menu.getItem(0).setVisible(hasMenu);
            if (hasMenu) {
                menu.getItem(0).setOnMenuItemClickListener(listener);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks that state was saved, so a recreated instance gets a non-null bundle and the
        // restore path runs.
        outState.putBoolean("stated", true);
        Utils.log("STATE SAVING: " + outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        onRestored(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        onRestored(savedInstanceState);
    }

    // A restored instance leaves the screen instead of rebuilding its state
    private void onRestored(Bundle savedInstanceState) {
        Utils.log("RESTORING: " + savedInstanceState);
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.z_mgr_activity_safernet_mgr_parent_control_member_panel_1);

        // Fills the @Bind fields. The code after this line reads vp, tabs and lvProfiles, so it
        // must run first.
        DepInjector.bind(this);

        // The adapter has to exist before the pager gets it, and before init and selectProfile,
        // which read vpAdapter.
        createAdapter();
        vp.setAdapter(vpAdapter);
        // The limit equals the page count (4), so every page stays alive. Back handling and
        // selectProfile visit all of them by index.
        vp.setOffscreenPageLimit(vpAdapter.getCount());
        tabs.setViewPager(vp, false);
        tabs.setOnTabSelectionListener(new TabLayout.ITabSelectionListener() {
            @Override
            public void onSelected(int position) {
                Utils.log("POS: " + position);
            }

            @Override
            public void onUnSelected(int position) {
                Utils.log("UN-SEL-POS: " + position);
            }
        });

        // setup sets another tab listener and adds the page-change listener. init then selects a
        // profile and may move the pager. showTabIfRequested runs last, so a tab asked for by a
        // notification wins over the page init chose.
        setup();
        init();
        showTabIfRequested();
    }

    private void showTabIfRequested() {
        // Both conditions must hold: the extra is present and true. A missing extra reads as false
        // anyway.
        boolean show = getIntent().getBooleanExtra("from-notif", false);
        Utils.log("FROM-NOTIF: " + getIntent().hasExtra("from-notif") + "," + show);
        if (getIntent().hasExtra("from-notif") && show) {
            // A null result means no tab index is stored, and the page init picked is kept.
            Integer index = Space.storage.removeIntExtra("notif-tab-index");
            if (index != null) {
                tabs.setSelection(index, true);
            }
        }
    }

    @OnClick(R.id.wr_profile_click_handler)
    void onProfileClickHandlerClicked() {
        // Each click on the profile header flips the list between expanded and collapsed, with
        // animation.
        if (slider.isExpanded()) {
            slider.collapse(true);
        } else {
            slider.expand(true);
        }
    }

    @OnClick(R.id.add_profile)
    private void onBtnEditProfileClicked() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);

        // Fetches full details of the selected profile before the edit screen opens. The progress
        // dialog opened in onStarted is closed on both outcomes.
        endpoint.getProfileDetail(selectedProfileDto, new IResponseHandler<ProfileDetailResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(SafernetMgrParentControlMemberPanelActivityV1.this);
            }

            @Override
            public void onSuccess(ProfileDetailResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    goToEditProfile(response);
                } else {
                    // A response that arrives but reports failure goes through onFailure, which
                    // closes the dialog and shows the server message as a toast.
                    onFailure(response.status, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(getApplicationContext(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void goToEditProfile(ProfileDetailResponse response) {
        Intent intent = new Intent(this, MgrAddMemberActivity.class);
        // The edit screen receives the profile details as a JSON string under "profile".
        intent.putExtra("profile", new Gson().toJson(response.profileDetail));
        // Request code 222 is matched in onActivityResult to reload the list.
        startActivityForResult(intent, 222);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only successful results are handled. 222 is the edit screen started in goToEditProfile;
        // enabling the device admin is handled by the Control page.
        if (resultCode == RESULT_OK) {

            if (requestCode == 222) {
                loadProfileList();
            } else if (requestCode == MdmControllerHolder.REQUEST_CODE_ENABLE_ADMIN) {
                // The Control page is found by class. A null result is skipped, so an unbuilt page
                // ignores the result.
                AccountFragment fr = (AccountFragment) vpAdapter.getFragment(AccountFragment.class);
                Utils.log("Activity:::: " + fr);
                if (fr != null) {
                    fr.onMdmEnabled();
                }
            }
        }
    }

    private void loadProfileList() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        final Context context = this;
        endpoint.getProfiles(new IResponseHandler<ProfileListResponse>() {

            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ProfileListResponse response) {

                // A null response is ignored, and failures are only logged, so the list on screen
                // stays as it was.
                if (response != null) {
                    if (response.isSuccessful()) {
                        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(context);
                        // The fresh list does not keep the stored usage values. Each new profile
                        // copies usage from the stored profile with the same profileId; profiles
                        // with no match keep their own value.
                        for (ProfileDto p : response.profiles) {
                            for (ProfileDto t : loginResponse.profiles) {
                                if (Utils.in(p.profileId, t.profileId)) {
                                    p.usage = t.usage;
                                    break;
                                }
                            }
                        }

                        // The merged list replaces the stored profiles before init runs, because
                        // init reads the list from storage.
                        loginResponse.profiles = response.profiles;
                        Space.storage.setActiveLoginResponse(loginResponse, context);
                        // init keeps the current profile selected: it looks up selectedProfileDto
                        // by profileId instead of using the "current" extra.
                        init();

                    } else {
                        onFailure(response.status, new Exception(response.message));
                    }
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Utils.log("ERR", cause);
            }
        });

    }

    @Override
    public void onBackPressed() {

        int c = vpAdapter.getCount();
        boolean backHandled = false;
        // Every page is asked. The |= operator does not short-circuit, so backHandled runs on all
        // four fragments even after one returns true. The activity closes only when none handled
        // the press.
        for (int i = 0; i < c; i++) {
            // The cast needs every page to be a ProfileDetailFragment.
            ProfileDetailFragment fr = (ProfileDetailFragment) vpAdapter.getItem(i);
            backHandled |= fr.backHandled();
        }

        if (!backHandled) {
            super.onBackPressed();
        }
    }

    private void setup() {

        // A new tab listener with empty callbacks.
        tabs.setOnTabSelectionListener(new TabLayout.ITabSelectionListener() {
            @Override
            public void onSelected(int position) {

            }

            @Override
            public void onUnSelected(int position) {

            }
        });


        int position = vp.getCurrentItem();
        // Syncs the tab strip to the pager's current page without animation.
        tabs.setSelection(position, false);

        vp.addOnPageChangeListener(getListener(vpAdapter));
    }

    private void createAdapter() {
        // Titles fix the page count at 4. Their order matches the keys 0 to 3 in initCreators.
        String[] titles = {"Monitor", "Control", "Protect", "Activity"};

        vpAdapter = new VpPagerAdapter(getSupportFragmentManager(), titles) {
            @Override
            public Fragment create(int position) {
                // Page fragments come from frCreators, not from this adapter.
                return _create(position);
            }
        };
    }

    private Fragment _create(int position) {

        // The map is filled on the first page request, after the activity exists, so the creators
        // can capture it.
        if (frCreators.isEmpty()) {
            initCreators();
        }

        // Positions 0 to 3 match the keys put in initCreators.
        return frCreators.get(position).getBoundValue();
    }

    private void init() {
        Bundle bundle = getIntent().getExtras();
        Utils.log("BUUUNDLE: " + bundle);


        // Only profiles whose parent is 0 are listed. Every selected flag is cleared before a
        // single one is set again.
        List<ProfileDto> data = Space.storage.getActiveLoginResponse(this).profiles;
        data = Utils.filter(data, new Utils.IFilter<ProfileDto>() {
            @Override
            public boolean accept(ProfileDto item) {
                return item.parent == 0;
            }
        });

        for (ProfileDto dto : data) {
            dto.selected = false;
        }

        // The starting row comes from the "current" intent extra. When a profile is already
        // selected, its index in the filtered list takes its place.
        int position = getIntent().getIntExtra("current", -1);
        final int scrollPosition;

        if (selectedProfileDto != null) {
            position = Utils.indexOf(data, new Utils.IFilter<ProfileDto>() {
                @Override
                public boolean accept(ProfileDto item) {
                    return Utils.in(item.profileId, selectedProfileDto.profileId);
                }
            });
        }

        // Out-of-range index falls back to the first profile and is written back; e.g. current = 5
        // with 3 profiles becomes 0, and so does a selection no longer listed (a deleted profile).
        if (position < 0 || position >= data.size()) {
            position = 0;
            getIntent().putExtra("current", position);
        }


        // A final copy is needed because the delayed Runnable below captures it.
        scrollPosition = position;
        ProfileDto current = data.get(position);

        current.selected = true;
        lvProfilesAdapter = new UIArrayAdapter<>(this, R.layout.z_mgr_parent_profile_item, data);
        lvProfilesAdapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileDto>() {
            @Override
            public int[] getViewIds(int position, ProfileDto current, View rowView) {
                return new int[]{
                        R.id.val_progress,
                        R.id.profile_image,
                        0,
                        R.id.txt_profile_name,
                        0,
                        R.id.wr_item,
                        R.id.txt_admin
                };
            }

            @Override
            public void doLabel(int position, UIArrayAdapter.UIViewHolder vh, View rowView, ViewGroup parent, ProfileDto current, List<ProfileDto> items) {
                SafernetMgrParentControlPanelActivity.ItemViewDtoHolder holder = new SafernetMgrParentControlPanelActivity.ItemViewDtoHolder();
                holder.hold(SafernetMgrParentControlMemberPanelActivityV1.this, vh);
                // The row's own click listener is empty. Selection goes through lvProfiles' item
                // listener set below.
                holder.setValue(current, position, new UIRecyclerListView.OnItemClickListener<ProfileDto>() {
                    @Override
                    public void onItemClicked(int position, ProfileDto item) {

                    }
                });
            }
        });


        lvProfiles.setAdapter(lvProfilesAdapter);
        lvProfiles.setOnItemClickListener(new UIRecyclerListView.OnItemClickListener<ProfileDto>() {
            @Override
            public void onItemClicked(int position, ProfileDto item) {
                selectProfile(position, item);
            }
        });

        // The scroll is delayed by 400 ms, after the list has had time to lay out its rows.
        lvProfiles.postDelayed(new Runnable() {
            @Override
            public void run() {
                lvProfiles.smoothScrollTo(scrollPosition);
            }
        }, 400);


        // Runs even when this profile is already selected, so the header and the pages refresh
        // after a reload.
        selectProfile(position, current);
    }


    /**
     * Abstract because createAdapter supplies create(). Count and titles both come from the one
     * titles array, so they stay in step.
     */
    private static abstract class VpPagerAdapter extends ViewPagerFragmentAdapter {

        private String[] titles;

        public VpPagerAdapter(FragmentManager fm, String[] titles) {
            super(fm, titles.length);
            this.titles = titles;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }

    private ViewPager.OnPageChangeListener getListener(final ViewPagerFragmentAdapter adapter) {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every page is cast to ProfileDetailFragment and told it became visible.
                ProfileDetailFragment fr = (ProfileDetailFragment) adapter.getItem(position);
                Utils.log("POS: " + position + ",clzz: " + fr.getClass().getCanonicalName());
                fr.onSelected();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    private void selectProfile(int position, ProfileDto dto) {
        // Picks the page to show. Leaving a profile whose parent is 1 goes to page 0. Moving from
        // another profile to a parent-1 profile goes to page 3; otherwise the current page stays.
        // With no earlier selection: page 3 for parent 1, page 0 for the rest. Example: on page 1,
        // choosing a parent-1 profile moves to page 3.
        int cur;
        if (selectedProfileDto != null) {
            selectedProfileDto.selected = false;
            if (selectedProfileDto.parent == 1) {
                cur = 0;
            } else {
                if (dto.parent == 1) {
                    cur = 3;
                } else {
                    cur = vp.getCurrentItem();
                }
            }
        } else {
            if (dto.parent == 1) {
                cur = 3;
            } else {
                cur = 0;
            }
        }

        // The old row is redrawn after its flag is cleared and before the new row is marked, so
        // both rows show the change.
        lvProfiles.notifyDataChanged(selectedProfileIndex);


        dto.selected = true;
        selectedProfileDto = dto;
        selectedProfileIndex = position;


        lvProfiles.notifyDataChanged(position);

        txtProfileName.setText(dto.title);
        Utils.loadPic(dto.getAvatarUrl(), imgProfile, this);

        int count = vpAdapter.getCount();

        // Parent-1 profiles hide tabs 0 and 1, which matches sending them to page 3.
        tabs.setTabVisibility(dto.parent == 1 ? View.GONE : View.VISIBLE, 0, 1);

        // Changes page without animation, and only when needed.
        if (cur != vp.getCurrentItem()) {
            vp.setCurrentItem(cur, false);
        }

        // Every page is told the profile changed; only the page at cur gets true.
        for (int i = 0; i < count; i++) {
            Fragment fr = vpAdapter.getItem(i);
            ((ProfileDetailFragment) fr).notifyProfileChanged((cur == i));
        }
    }

    /**
     * The returned binder reads selectedProfileDto each time it is called, not when it was
     * created.
     */
    private IValueBinder<ProfileDto> getProfileBinder() {
        return new IValueBinder<ProfileDto>() {
            @Override
            public ProfileDto getBoundValue() {
                return selectedProfileDto;
            }
        };
    }

    private void onTryToCollapse() {
        if (slider.isExpanded()) {
            slider.collapse(true);
        }
    }


    /**
     * Maps pager position to a factory that builds that page's fragment.
     */
    private Map<Integer, IValueBinder<Fragment>> frCreators = new HashMap<>();

    private void initCreators() {

        frCreators.put(0, new IValueBinder<Fragment>() {
            @Override
            public Fragment getBoundValue() {
                // Any value reported by the Monitor page collapses the profile list if it is open.
                return ZMonitorFragment.create(getProfileBinder(), new AccountFragment.IValueListener<Boolean>() {
                    @Override
                    public void onValueChanged(Boolean value) {
                        onTryToCollapse();
                    }
                });
            }
        });

        frCreators.put(1, new IValueBinder<Fragment>() {
            @Override
            public Fragment getBoundValue() {
                return AccountFragment.create(new IValueBinder<ProfileDto>() {
                    @Override
                    public ProfileDto getBoundValue() {
                        return selectedProfileDto;
                    }
                }, new AccountFragment.IValueListener<ProfileDetailResponse.ProfileDetail>() {
                    @Override
                    public void onValueChanged(ProfileDetailResponse.ProfileDetail value) {
                        // Changes made on the Control page redraw the selected row in the profile
                        // list.
                        onDtoPropChanged(value);
                    }
                });
            }
        });

        frCreators.put(3, new IValueBinder<Fragment>() {
            @Override
            public Fragment getBoundValue() {
                // The Activity page requests "normal" history and keeps only entries whose status
                // is 1.
                return HistoryFragment.create(SafernetMgrParentControlMemberPanelActivityV1.this,
                        "normal",
                        getWhiteListItemIValueListener(),
                        new IValueBinder<ProfileDto>() {
                            @Override
                            public ProfileDto getBoundValue() {
                                return selectedProfileDto;
                            }
                        },
                        new Utils.IFilter<ProfileActiviesResponse.ProfileActivity>() {
                            @Override
                            public boolean accept(ProfileActiviesResponse.ProfileActivity item) {

                                return item.status == 1;
                            }
                        },
                        new HistoryFragment.IHistoryDataBinder() {
                            @Override
                            public void load(int page, String criteria, AgeRangeFilterResponse.Category category, IResponseHandler<ProfileActiviesResponse> callback) {
                                loadHistory(page, "normal", criteria, category, null, callback);
                            }
                        });
            }
        });

        frCreators.put(2, new IValueBinder<Fragment>() {
            @Override
            public Fragment getBoundValue() {
                // The Protect page requests "block" history and keeps the entries the Activity
                // page leaves out, those whose status is not 1.
                return HistoryFragment.create(SafernetMgrParentControlMemberPanelActivityV1.this,
                        "block",
                        getWhiteListItemIValueListener(),
                        getProfileBinder(),
                        new Utils.IFilter<ProfileActiviesResponse.ProfileActivity>() {
                            @Override
                            public boolean accept(ProfileActiviesResponse.ProfileActivity item) {
                                return item.status != 1;
                            }
                        },
                        new HistoryFragment.IHistoryDataBinder() {
                            @Override
                            public void load(int page, String criteria, AgeRangeFilterResponse.Category category, IResponseHandler<ProfileActiviesResponse> callback) {
                                loadHistory(page, "block", criteria, category, null, callback);
                            }
                        });
            }
        });
    }

    private void onDtoPropChanged(ProfileDetailResponse.ProfileDetail dtoDetail) {
        // Redraws only the selected row so it shows the changed details; the details object is not
        // read here.
        lvProfiles.notifyDataChanged(selectedProfileIndex);
    }

    private AccountFragment.IValueListener<ProfileWhilteListResponse.WhiteListItem> getWhiteListItemIValueListener() {
        return new AccountFragment.IValueListener<ProfileWhilteListResponse.WhiteListItem>() {
            @Override
            public void onValueChanged(ProfileWhilteListResponse.WhiteListItem value) {
                // Whitelist actions from a history page go to the Control page at position 1 when
                // it is ready. Otherwise a confirmation banner is shown.
                AccountFragment fr = (AccountFragment) vpAdapter.getItem(1);
                Utils.log("Fr: " + fr.ready());

                if (fr.ready()) {
                    fr.onWhitelistItemAction(value);
                } else {
                    onValueUpdated();
                }
            }
        };
    }

    private void onValueUpdated() {
        Alerter.create(SafernetMgrParentControlMemberPanelActivityV1.this)
                .setText("Profile configuration has been updated successfully.")
                .setBackgroundColorRes(R.color.mgr_green_selected)
                .setIcon(R.mipmap.ic_safer_check_w)
                .setTextAppearance(R.style.AlertText)
                .enableSwipeToDismiss()
                .show();
    }


    /**
     * Always loads for the profile selected at call time, so a page change after a profile switch
     * fetches the new profile's history.
     */
    private void loadHistory(int page, String type, String criteria, AgeRangeFilterResponse.Category category, Utils.IFilter<ProfileActiviesResponse.ProfileActivity> filter, final IResponseHandler<ProfileActiviesResponse> callback) {

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(SafernetMgrParentControlMemberPanelActivityV1.this);

        // The page number, history type, criteria and category go straight to the endpoint. The
        // three callbacks are passed to the caller's handler unchanged.
        endpoint.getProfileActivites(selectedProfileDto, type, page, criteria, category, new IResponseHandler<ProfileActiviesResponse>() {

            @Override
            public void onStarted() {
                callback.onStarted();
            }

            @Override
            public void onSuccess(ProfileActiviesResponse response) {
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                callback.onFailure(status, cause);
            }
        });
    }
}
