/*
 * Runs the management panel for one profile: a list of all profiles sits above a ViewPager with
 * one detail fragment per radio button in btns. The fragments are built lazily through frCreators,
 * which is keyed by button id. Each fragment reads the shared selectedProfileDto through an
 * IValueBinder at the moment it needs it. A list tap goes through selectProfile, which moves the
 * selected flag, hides the account, off-time and devices tabs for parent profiles, picks the page
 * and notifies every fragment. Remote calls toggle a profile's internet state, page through
 * history and fill in daily usage, and edits returned by another screen are saved back to the
 * stored login data.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.ProfileActiviesResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.model.response.ProfileWhilteListResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.IUiDtoListener;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.adapter.ViewPagerFragmentAdapter;
import com.calrilor.safernet.ui.comp.BtnRadio;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.fr.DevicesFragment;
import com.calrilor.safernet.ui.fr.HistoryFragment;
import com.calrilor.safernet.ui.fr.OffTimeFragment;
import com.calrilor.safernet.ui.fr.ProfileDetailFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the selection listener of every BtnRadio, so a tab press drives the pager through
 * onChanged.
 */
public class SafernetMgrParentControlMemberPanelActivity extends SafernetBaseActivity implements BtnRadio.OnItemSelectionListener {

    @Bind(R.id.btn_nav)
    ImageView btnNav;

    /**
     * The order of these ids fixes the page indexes: 0 account, 1 off time, 2 devices, 3 history,
     * 4 blocked. _create, onChanged and selectProfile all index btns by page position.
     */
    @Bind({R.id.btn_account, R.id.btn_off_time, R.id.btn_devices, R.id.btn_history, R.id.btn_blocked})
    BtnRadio[] btns;

    @Bind(R.id.lv_profiles)
    UIRecyclerListView lvProfiles;

    @Bind(R.id.vp_item_details)
    ViewPager vpDetails;

    ViewPagerFragmentAdapter adapter = null;

    /**
     * Stays empty until the first _create call fills it through initCreators, so fragment creation
     * is deferred until the pager first asks for a page.
     */
    private Map<Integer, IValueBinder<Fragment>> frCreators = new HashMap<>();
    private UIArrayAdapter<ProfileDto> lvProfilesAdapter;


    /**
     * Stays null until the first selectProfile call; the fragment binders and the remote calls
     * read it from then on.
     */
    private ProfileDto selectedProfileDto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_mgr_parent_control_member_panel);
        DepInjector.bind(this);

        // A limit equal to the page count lets the ViewPager keep all five fragments alive instead
        // of destroying pages far from the current one.
        vpDetails.setOffscreenPageLimit(btns.length);

        // The page count is btns.length, and each position is turned into a fragment through the
        // button at the same index.
        adapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), btns.length) {
            @Override
            public Fragment create(int position) {
                return _create(position);
            }
        };
        vpDetails.setAdapter(adapter);

        for(BtnRadio btn : btns) btn.setOnItemSelectionListener(this);

        // The icon starts in its default state and morphs into an arrow 200 ms later; the button
        // behaves as back through onBtnNavClicked.
        final MaterialMenuDrawable icon = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.REGULAR);
        btnNav.setImageDrawable(icon);
        btnNav.postDelayed(new Runnable() {
            @Override
            public void run() {
                icon.animateIconState(MaterialMenuDrawable.IconState.ARROW);
            }
        }, 200);

        // init needs the bound views and the pager adapter, so it must run after binding and
        // setAdapter.
        init();
    }


    @OnClick(R.id.btn_nav)
    void onBtnNavClicked() {
        onBackPressed();
    }

    /**
     * Only dailyHours is copied from the fragment's detail into the selected list entry, and then
     * that row is redrawn; a null value changes nothing.
     */
    private void onDetailChanged(ProfileDetailResponse.ProfileDetail value) {
        if(value!=null) {
            selectedProfileDto.dailyHours = value.dailyHours;
            lvProfiles.notifyDataChanged(selectedProfileIndex);
        }
    }

    private ProfileDetailResponse.ProfileDetail getProfileDetail() {
        return null;
    }

    /**
     * Each creator builds a new fragment. The profile binders return the field itself, so a
     * fragment sees whichever profile is selected when it asks, not the one selected when it was
     * built.
     */
    private void initCreators() {
        frCreators.put(R.id.btn_account, new IValueBinder<Fragment>() {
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
                        onDetailChanged(value);
                    }
                });
            }
        });

        frCreators.put(R.id.btn_off_time, new IValueBinder<Fragment>() {
            @Override
            public Fragment getBoundValue() {
                return OffTimeFragment.create(new IValueBinder<ProfileDto>() {
                    @Override
                    public ProfileDto getBoundValue() {
                        return selectedProfileDto;
                    }
                }, new AccountFragment.IValueListener<ProfileDetailResponse.ProfileDetail>() {
                    @Override
                    public void onValueChanged(ProfileDetailResponse.ProfileDetail value) {
                        onDetailChanged(value);
                    }
                });
            }
        });

        // The devices page takes AccountFragment's own binder type, with getValue instead of
        // getBoundValue.
        frCreators.put(R.id.btn_devices, new IValueBinder<Fragment>() {
            @Override
            public Fragment getBoundValue() {
                return DevicesFragment.create(new AccountFragment.IValueBinder<ProfileDto>() {
                    @Override
                    public ProfileDto getValue() {
                        return selectedProfileDto;
                    }
                });
            }
        });

        frCreators.put(R.id.btn_history, new IValueBinder<Fragment>() {
            @Override
            public Fragment getBoundValue() {
                // History page: the filter keeps activities whose status is 1, and loading ignores
                // the fragment's criteria and category and always asks for type "normal".
                return HistoryFragment.create(SafernetMgrParentControlMemberPanelActivity.this, "normal", getWhiteListItemIValueListener(), new IValueBinder<ProfileDto>() {
                    @Override
                    public ProfileDto getBoundValue() {
                        return selectedProfileDto;
                    }
                }, new Utils.IFilter<ProfileActiviesResponse.ProfileActivity>() {
                    @Override
                    public boolean accept(ProfileActiviesResponse.ProfileActivity item) {
                        return item.status == 1;
                    }
                }, new HistoryFragment.IHistoryDataBinder() {
                    @Override
                    public void load(int page, String criteria, AgeRangeFilterResponse.Category category, IResponseHandler<ProfileActiviesResponse> callback) {
                        loadHistory(page, "normal", null, callback);
                    }
                });
            }
        });

        frCreators.put(R.id.btn_blocked, new IValueBinder<Fragment>() {
            @Override
            public Fragment getBoundValue() {
                // Blocked page: the filter keeps any status other than 1 and logs its domain. For
                // example, status 0 or 2 is kept and status 1 is dropped, which is the reverse of
                // the history page.
                return HistoryFragment.create(SafernetMgrParentControlMemberPanelActivity.this, "block", getWhiteListItemIValueListener(), new IValueBinder<ProfileDto>() {
                    @Override
                    public ProfileDto getBoundValue() {
                        return selectedProfileDto;
                    }
                }, new Utils.IFilter<ProfileActiviesResponse.ProfileActivity>() {
                    @Override
                    public boolean accept(ProfileActiviesResponse.ProfileActivity item) {

                        if(item.status!=1) Utils.log("Item: " + item.domain);
                        return item.status != 1;
                    }
                }, new HistoryFragment.IHistoryDataBinder() {
                    @Override
                    public void load(int page, String criteria, AgeRangeFilterResponse.Category category, IResponseHandler<ProfileActiviesResponse> callback) {
                        loadHistory(page, "block", null, callback);
                    }
                });
            }
        });

    }

    private AccountFragment.IValueListener<ProfileWhilteListResponse.WhiteListItem> getWhiteListItemIValueListener() {
        return new AccountFragment.IValueListener<ProfileWhilteListResponse.WhiteListItem>() {
            @Override
            public void onValueChanged(ProfileWhilteListResponse.WhiteListItem value) {

            }
        };
    }

    /**
     * Every button in btns needs an entry in frCreators, because the lookup result is used without
     * a check.
     */
    private Fragment _create(BtnRadio btn) {
        if(frCreators.isEmpty()) initCreators();
        Utils.log("ID: " + btn.getId());
        return frCreators.get(btn.getId()).getBoundValue();
    }

    private Fragment _create(int position) {
        BtnRadio btn = btns[position];
        return _create(btn);
    }


    /**
     * A new endpoint is made per call, and the request always goes out for the currently selected
     * profile with an empty string and null in the trailing arguments. All three callbacks are
     * passed to the caller's handler unchanged.
     */
    private void loadHistory(int page, String type, Utils.IFilter<ProfileActiviesResponse.ProfileActivity> filter, final IResponseHandler<ProfileActiviesResponse> callback) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        endpoint.getProfileActivites(selectedProfileDto, type, page, "",   null, new IResponseHandler<ProfileActiviesResponse>() {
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

    @Override
    public void onBackPressed() {
        int c = adapter.getCount();
        boolean backHandled = false;
        for (int i = 0; i < c; i++) {
            ProfileDetailFragment fr = (ProfileDetailFragment) adapter.getItem(i);
            backHandled |= fr.backHandled();
        }

        if (!backHandled) super.onBackPressed();
    }

    @Override
    public void onChanged(BtnRadio view, boolean selected) {

        for (int k = 0; k < btns.length; k++) {
            BtnRadio btn = btns[k];
            if (btn != view) {
                btn.setSelected(!selected);
            } else {
                vpDetails.setCurrentItem(k, false);
            }
        }

    }

    /**
     * Only onPageSelected acts: it tells the fragment at the new position that it has become the
     * shown page.
     */
    private ViewPager.OnPageChangeListener getListener(final ViewPagerFragmentAdapter adapter) {

        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ProfileDetailFragment fr = (ProfileDetailFragment) adapter.getItem(position);
                Utils.log("POS: " + position + ",clzz: " + fr.getClass().getCanonicalName());
                fr.onSelected();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

    }

    private void init() {
        vpDetails.addOnPageChangeListener(getListener(adapter));
        // Works on a copy of the stored profiles, and clears every selected flag so that only the
        // intent's profile starts marked.
        List<ProfileDto> data = Space.storage.getCopyOfActiveLoginResponse(this).profiles;
        for(ProfileDto dto : data) dto.selected = false;
        // The intent must carry a valid index into the profile list under "current".
        final int position = getIntent().getIntExtra("current", -1);
        final ProfileDto current = data.get(position);
        current.selected = true;

        lvProfilesAdapter = new UIArrayAdapter<ProfileDto>(this, R.layout.z_mgr_parent_profile_item, data);
        lvProfilesAdapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileDto>() {
            @Override
            public int[] getViewIds(int position, ProfileDto current, View rowView) {
                // The positions in this array matter to ItemViewDtoHolder; 0 fills slots that have
                // no view id in this row layout.
                return new int[] {R.id.val_progress, R.id.profile_image, 0, R.id.txt_profile_name, 0, R.id.wr_item, R.id.txt_admin};
            }

            @Override
            public void doLabel(int position, UIArrayAdapter.UIViewHolder vh, View rowView, ViewGroup parent, ProfileDto current, List<ProfileDto> items) {
                SafernetMgrParentControlPanelActivity.ItemViewDtoHolder holder = new SafernetMgrParentControlPanelActivity.ItemViewDtoHolder();
                holder.hold(SafernetMgrParentControlMemberPanelActivity.this, vh);
                // The holder's own click, the internet toggle, goes to onToggleClicked, which is
                // separate from the whole-row click registered below.
                holder.setValue(current, position, new UIRecyclerListView.OnItemClickListener<ProfileDto>() {
                    @Override
                    public void onItemClicked(int position, ProfileDto item) {
                        onToggleClicked(position, item);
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

        // Runs 400 ms later on the UI thread, scrolling to the profile from the intent and
        // selecting it, which sets the first page and tab visibility through selectProfile.
        lvProfiles.postDelayed(new Runnable() {
            @Override
            public void run() {
                lvProfiles.smoothScrollTo(position);
                selectProfile(position, current);
            }
        }, 400);


        loadDailyUsages();
    }

    /**
     * Only a non-null, successful response updates dto.internet and calls the listener. onStarted
     * and onFailure leave the profile unchanged, so a failed request just keeps the old state
     * shown.
     */
    private void toggleProfileNet(final ProfileDto dto, final int newNetState, final IUiDtoListener<ProfileDto> listener) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        endpoint.doSetInternetProfile(dto, newNetState, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if(response  == null || !response.isSuccessful()) return;
                dto.internet = newNetState;
                listener.onChanged(dto);

            }

            @Override
            public void onFailure(int status, Throwable cause) {

            }

        });
    }



    private void onToggleClicked(final int position, final ProfileDto item) {
        // The toggle acts only on the row that is already selected; tapping the toggle of another
        // row selects that profile instead.
        if (position == selectedProfileIndex) {

            // Flips between 1 and 0: with internet 1, abs(1 - 1) gives 0, and with internet 0,
            // abs(0 - 1) gives 1.
            final int newNetState = Math.abs(item.internet - 1);
            toggleProfileNet(item, newNetState, new IUiDtoListener<ProfileDto>() {
                @Override
                public void onChanged(ProfileDto dto) {
                    item.internet = newNetState;
                    lvProfiles.notifyDataChanged(position);
                }
            });

        } else {
            selectProfile(position, item);
        }
    }

    private int selectedProfileIndex  = -1;
    private void selectProfile(int position, ProfileDto dto) {
        int cur;
        // Picks the target page. Leaving a parent profile for a member goes to page 0. Moving from
        // a non-parent to a parent goes to page 3, which is btn_history in the bind order.
        // Otherwise the current page is kept. On the first call, a parent goes to page 3 and any
        // other profile to page 0.
        if(selectedProfileDto != null) {
            selectedProfileDto.selected = false;
            if(selectedProfileDto.parent == 1) {
                cur = dto.parent == 1 ? vpDetails.getCurrentItem() : 0;
            } else {
                if(dto.parent==1) {
                    cur = 3;
                } else {
                    cur = vpDetails.getCurrentItem();
                }
            }
        } else {
            if(dto.parent == 1) {
                cur = 3;
            } else {
                cur = 0;
            }
        }
        // The old row is redrawn after its flag is cleared and the new row after its flag is set,
        // so the highlight moves between the two rows.
        lvProfiles.notifyDataChanged(selectedProfileIndex);
        dto.selected = true;
        selectedProfileDto = dto;
        selectedProfileIndex = position;

        lvProfiles.notifyDataChanged(position);
        int count = adapter.getCount();
        // parent profiles only get the history tabs
        int hide = dto.parent == 1 ? View.GONE : View.VISIBLE;
        for(BtnRadio btn : btns) {
            if(Utils.in(btn.getId(), new Integer[] {R.id.btn_account, R.id.btn_off_time , R.id.btn_devices})) {
                Utils.log("BID:" + btn.getId() + ", " + R.id.btn_account + "," + R.id.btn_off_time + "," + R.id.btn_devices);
                btn.setVisibility(hide);
            }
        }
        Utils.log(cur + "," + vpDetails.getCurrentItem());
        // The old page's button is cleared before the switch and the target's button set after.
        // For example, going from a member on page 2 to a parent sets cur to 3, clears btns[2],
        // shows page 3 and selects btns[3].
        if (cur != vpDetails.getCurrentItem()) {
            btns[vpDetails.getCurrentItem()].setSelected(false);
            vpDetails.setCurrentItem(cur, false);
            btns[cur].setSelected(true);
        }
        Fragment fr;
        // Every page is told of the new profile, and only page cur gets true, so each page can
        // tell whether it is the one on screen.
        for (int i = 0; i < count; i++) {
            fr = adapter.getItem(i);
            ((ProfileDetailFragment) fr).notifyProfileChanged(i == cur);
        }
    }

    /**
     * Returns the root view's current height, which is 0 before the first layout pass.
     */
    public int getHeight() {
        return findViewById(R.id.top_level_root).getHeight();
    }


    private void onUsageLoaded(Map<String, Object[]> usages) {
        List<ProfileDto> profiles = lvProfilesAdapter.getData();
        for(ProfileDto p : profiles) {
            // Usages are keyed by profileId, and the first array element is read as a Number. For
            // example, an entry for a profile holding 3600 sets its usage to 3600L; profiles with
            // no entry keep their old value.
            Object[] usage = usages.get(p.profileId);
            if(usage==null) continue;
            p.usage = ((Number)usage[0]).longValue();
        }
        // A single refresh of the whole list follows, after all profiles are updated.
        lvProfiles.notifyDataChanged();
    }


    private void loadDailyUsages() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        // The parent profile comes from a JSON extra parsed with Gson, and it is the profile the
        // usage request is made for.
        final String json = getIntent().getStringExtra("parentDto");
        final ProfileDto parentProfile = new Gson().fromJson(json, ProfileDto.class);
        endpoint.getDailyUsages(parentProfile, new IResponseHandler<Map<String, Object[]>>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(Map<String, Object[]> usages) {
                // A null map goes down the failure path, which only logs; the list keeps the usage
                // values it had.
                if(usages!=null) onUsageLoaded(usages);
                else onFailure(-1, new Exception("[ USAGES ] No data retreived"));
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Utils.log("ERR", cause);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result goes to the fragment on the current page first, whatever the request code is.
        int cur = vpDetails.getCurrentItem();
        Fragment fr = adapter.getItem(cur);
        fr.onActivityResult(requestCode, resultCode, data);
        // Request 222 with RESULT_OK carries the edited title and avatar URL for the selected
        // profile.
        if(resultCode == RESULT_OK && requestCode == 222) {
            final String title = data.getStringExtra("title");
            final String avatarUrl = data.getStringExtra("avatar-url");
            selectedProfileDto.title= title;
            selectedProfileDto.setAvatarUrl(avatarUrl);

            // The row is redrawn 300 ms later rather than at once.
            lvProfiles.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lvProfiles.notifyDataChanged(selectedProfileIndex);
                }
            }, 300);
            // The edited profile is written back into the stored login data at the same index.
            // This relies on the list order matching the stored order, which holds because the
            // list was loaded from a copy of those stored profiles.
            LoginResponse loginResponse = Space.storage.getActiveLoginResponse(this);
            loginResponse.profiles.set(selectedProfileIndex, selectedProfileDto);
            Space.storage.setActiveLoginResponse(loginResponse, this);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A getter that is called each time a value is needed, so holders of the binder always read
     * the current value rather than a fixed one.
     */
    public interface IValueBinder<T> {
        T getBoundValue();
    }

}
