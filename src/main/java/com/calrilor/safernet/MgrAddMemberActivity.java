/*
 * Lets a parent create a new family member profile or edit an existing one, with name, avatar,
 * age-range filter level and optional administrator login. onCreate wires the buttons and calls
 * setup, which starts two server loads: the avatar list, and the filter levels if they are not
 * cached in Space.storage. If the intent carries a "profile" JSON extra, the form is filled from
 * it. Plan-gated actions (uploading an avatar, making a member admin, choosing a paid filter
 * level) go through checkPlan. onSaveClicked validates the form, save sends an add or an update,
 * and doResult finishes the activity with the outcome.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.AvatarListResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.model.response.ProfileListResponse;
import com.calrilor.safernet.model.response.UploadAvatarResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;

import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Shared state: range and selectedAvatarItem hold the current choices that save sends, and profile
 * is non-null only when editing. Several UI branches (delete button, admin email row, filter
 * choices) test profile for null to tell edit mode from add mode.
 */
public class MgrAddMemberActivity extends SafernetBaseActivity {
    @Bind(R.id.mgr_edt_name) EditText edtName;
    @Bind(R.id.mgr_btn_del) View btnDel;
    @Bind(R.id.mgr_filter_level_selector) Spinner filterLevelSelector;
    @Bind(R.id.wr_filter_level) ExpandableLayout wrFilterLevel;

    @Bind(R.id.mgr_edt_admin_pass) EditText edtAdminPass;
    @Bind(R.id.mgr_edt_admin_email) EditText edtAdminEmail;
    @Bind(R.id.sb_is_admin) SwitchButton sbAdmin;
    @Bind(R.id.sb_is_use_my_info) SwitchButton sbUseMyInfo;
    @Bind(R.id.wr_admin) View wrAdmin;
    @Bind(R.id.wr_admin_email_read) View wrAdminEmail;
    @Bind(R.id.wr_admin_edt) ExpandableLayout wrAdminEdt;
    @Bind(R.id.wr_use_my_info) ExpandableLayout wrUseMyInfo;

    @Bind(R.id.mgr_avatar_selector) UIRecyclerListView avatarSelector;
    /**
     * Null until the avatar list request succeeds in onAvatarsLoaded; onAvatarUploaded and
     * removeAvatar both read it.
     */
    private UIArrayAdapter<AvatarItem> avatarAdapter;
    private UIArrayAdapter<AgeRangeFilterResponse.Range> rngAdapter;
    /**
     * Filter level that save sends; set by selectFilterLevel or by the expansion listener in
     * setup, and null until one of them runs.
     */
    private AgeRangeFilterResponse.Range range;

    /**
     * Parsed from the "profile" extra in setup; stays null when adding a new member.
     */
    private ProfileDetailResponse.ProfileDetail profile;

    /**
     * At most one AvatarItem has selected set to true, because selectAvatar and onAvatarUploaded
     * clear the old item's flag before setting this field.
     */
    private AvatarItem selectedAvatarItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_mgr_add_member);
        // Bind runs after setContentView, and setup uses the bound fields, so this order must
        // stay.
        DepInjector.bind(this);
        // Cancel goes through onBackPressed, so both exits return RESULT_CANCELED.
        findViewById(R.id.mgr_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        findViewById(R.id.mgr_btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        setup();
    }


    /**
     * True while drawFilterLevel is filling the spinner, and for 100 ms after.
     * onFilterLevelSelected passes !drawing as checkPlan's showScreen, so a selection fired by
     * repopulating the spinner calls checkPlan with showScreen false.
     */
    boolean drawing = false;
    @OnClick(R.id.btn_upload_pic)
    void onBtnUploadPicClicked() {

        // The crop screen opens only through checkPlan's confirm callback. Its request code 100 is
        // the one onActivityResult checks.
        checkPlan("Upload Profile Avatar", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(MgrAddMemberActivity.this, PictureCropActivity.class);
                startActivityForResult(intent, 100);
            }
        });
    }


    /**
     * Adds a freshly uploaded avatar to the end of the list and makes it the selected one. size is
     * read before the add, so it equals the new item's index: with 4 avatars, size is 4 and the
     * item lands at index 4. The scroll is posted 250 ms later, after the add and redraw below
     * have run.
     */
    private void onAvatarUploaded(final UploadAvatarResponse.Avatar avatar) {
        AvatarItem item = new AvatarItem();
        item.item = new AvatarListResponse.Avatar();
        item.item.id = avatar.id;
        item.item.url = avatar.fullPath;
        item.url = avatar.fullPath;
        item.selected = true;
        final int size = avatarAdapter.getData().size();
        // The previous selection is cleared first, so only the new item keeps selected set to
        // true.
        if (selectedAvatarItem != null) {
            selectedAvatarItem.selected = false;
        }
        selectedAvatarItem = item;
        avatarSelector.postDelayed(new Runnable() {
            @Override
            public void run() {
                avatarSelector.smoothScrollTo(size);
            }
        }, 250);

        avatarAdapter.getData().add(item);
        avatarAdapter.notifyDataSetChanged();
        avatarSelector.notifyDataChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                // The crop result is handed over through Space.storage.tempStr, not through the
                // intent. Resetting it to "" right away stops a later upload from sending the same
                // image again.
                String base64 = Space.storage.tempStr;
                Space.storage.tempStr = "";
                IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
                // The progress dialog opens in onStarted and is closed by whichever of onSuccess
                // or onFailure runs. An unsuccessful response is routed into onFailure, so it gets
                // the same close, log and toast.
                endpoint.doUploadAvatar(base64, new IResponseHandler<UploadAvatarResponse>() {
                    Utils.ICloseable dialog = null;
                    @Override
                    public void onStarted() {
                        dialog = Utils.showProgressDialog(MgrAddMemberActivity.this);
                    }

                    @Override
                    public void onSuccess(UploadAvatarResponse response) {
                        if (response.isSuccessful()) {
                            dialog.close();
                            onAvatarUploaded(response.avatar);
                        } else onFailure(response.status, new Exception(response.message));
                    }

                    @Override
                    public void onFailure(int status, Throwable cause) {
                        dialog.close();
                        Utils.log("ERR", cause);
                        Toast.makeText(MgrAddMemberActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Also reached from the Cancel button: the caller always sees RESULT_CANCELED and no data.
        Utils.log("Cancelling");
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shorthand that always asks Utils.checkPlan to show its screen (showScreen true). The
     * callbacks are passed through unchanged.
     */
    private void checkPlan(String feature, Utils.IConfirmable...callbacks) {
        checkPlan(true, feature, callbacks);
    }

    private void checkPlan(boolean showScreen, String feature, Utils.IConfirmable...callbacks) {
        Utils.checkPlan(showScreen, feature, this, callbacks);
    }

    /**
     * The admin switch changes which filter levels drawFilterLevel offers, so toggling admin
     * rebuilds the spinner.
     */
    private void toggleAdminFilterLevelOptions() {
        drawFilterLevel();
    }


    private void setup() {
        // Checking the switch fills the admin email with the logged-in parent's username and locks
        // the field. Unchecking unlocks it and restores the edited profile's email, or "" when
        // adding.
        sbUseMyInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                wrUseMyInfo.toggle(true);
                if (isChecked) {
                    LoginResponse loginResponse = Space.storage.getActiveLoginResponse(MgrAddMemberActivity.this);
                    edtAdminEmail.setText(loginResponse.username);
                    edtAdminEmail.setEnabled(false);
                } else {
                    String txt = "";
                    if (profile != null) txt = profile.email;
                    edtAdminEmail.setText(txt);
                    edtAdminEmail.setEnabled(true);
                }
            }
        });
        sbAdmin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // The first callback expands the admin fields and rebuilds the filter list. The
                // second callback sets the switch back to its previous state with
                // setCheckedNoEvent, so this listener does not run again.
                checkPlan("Administrator Profile", new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        wrAdminEdt.toggle(true);
                        toggleAdminFilterLevelOptions();
                    }
                }, new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        sbAdmin.setCheckedNoEvent(!isChecked);
                    }
                });


            }
        });

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        // A failed avatar load is silent: onFailure is empty, and a null response is ignored. The
        // selector stays without an adapter.
        endpoint.getAvatarList(new IResponseHandler<AvatarListResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(AvatarListResponse response) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        onAvatarsLoaded(response);
                    } else {
                        onFailure(response.status, new Exception(response.message));
                    }
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {

            }
        });
        // A read-only email field, separate from edtAdminEmail. It is hidden for new members and
        // filled only when editing an admin.
        EditText admEmail = findViewById(R.id.mgr_admin_email);

        if (getIntent().hasExtra("profile")) {
            btnDel.setVisibility(View.VISIBLE);
            String json = getIntent().getStringExtra("profile");
            // Edit mode starts here. The profile arrives as JSON in the "profile" extra and is
            // parsed with Gson into ProfileDetail.
            profile = new Gson().fromJson(json, ProfileDetailResponse.ProfileDetail.class);
            edtName.setText(profile.title);
            // Puts the cursor after the last character of the name.
            edtName.setSelection(profile.title.length());
            if (profile.role != null) {
                ProfileDetailResponse.Role role = profile.role;
                // Uses the numeric roleId directly as a spinner position. drawFilterLevel later
                // reselects by matching the id among the rows it builds.
                int index = Integer.valueOf(role.roleId);
                filterLevelSelector.setSelection(index);
            }

            sbAdmin.setCheckedImmediately(profile.admin == 1);
            if (profile.admin == 1) {
                admEmail.setText(profile.email);
                // An admin saved with an empty password is treated as one who reuses the parent's
                // login, so the "use my info" switch starts checked.
                if (Utils.isEmptyString(profile.password)) {
                    sbUseMyInfo.setCheckedImmediately(true);
                } else {
                    edtAdminEmail.setText(profile.email);
                }
            } else {
                wrAdminEmail.setVisibility(View.GONE);
            }
        } else {
            admEmail.setVisibility(View.GONE);
            btnDel.setVisibility(View.GONE);
            wrAdminEmail.setVisibility(View.GONE);
        }
        // Filter levels are fetched once and cached in Space.storage by onFilterLevelLoaded. Later
        // screens draw straight from the cache.
        AgeRangeFilterResponse ageRangeFilterResponse = Space.storage.ageRangeFilterResponse;
        if (ageRangeFilterResponse == null) loadFilterLevel();
        else drawFilterLevel();


        // When the filter section collapses (fraction 0), range falls back to the adapter's last
        // row. When it is fully open (fraction 1), range takes the spinner's selection. For
        // example, with rows [header, 5, 6], collapsing sets range to 6. Fractions in between
        // leave range unchanged.
        wrFilterLevel.setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
            @Override
            public void onExpansionUpdate(float expansionFraction, int state) {
                if (expansionFraction == 0) {
                    if (rngAdapter != null) {
                        int size = rngAdapter.getCount();
                        range = rngAdapter.getItem(size - 1);
                    }
                }else if (expansionFraction == 1) {
                    if (rngAdapter != null) {
                        range = (AgeRangeFilterResponse.Range) filterLevelSelector.getSelectedItem();
                    }
                }
                Utils.log("frac: " + expansionFraction + ", state: " + state);
                if (range != null) Utils.log("ID: " + range.id + ",title: " + range.title);
            }
        });

    }



    @OnClick(R.id.mgr_btn_del)
    void onBtnDelClicked() {
        String text = "Are you sure want to delete this profile? All associated devices will be removed from the network.";
        // Shows a No/Yes confirm dialog. The first callback runs doDelete and the second does
        // nothing.
        Utils.showConfirmDialog(this, "", text, R.color.z_mgr_color_background, R.color.z_mgr_text_color_inactive, "No", "Yes", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                doDelete();
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        });
    }

    private void doDelete() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        // Only meaningful in edit mode, since it reads profile.profileId. The delete button is
        // hidden when profile is null.
        endpoint.doDeleteProfile(profile.profileId, new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog = null;
            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(MgrAddMemberActivity.this);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    Toast.makeText(MgrAddMemberActivity.this, edtName.getText().toString() + " is updated!", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    // The caller gets "profile-deleted" set to true plus the profileId, delivered
                    // through doResult after its 1000 ms delay.
                    intent.putExtra("profile-deleted", true);
                    intent.putExtra("profileId", profile.profileId);
                    doResult(RESULT_OK, intent);
                } else onFailure(response.status, new Exception(response.message));
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(MgrAddMemberActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * On success, onFilterLevelLoaded caches the response and draws the spinner. Failure only
     * shows a toast, which leaves the spinner without an adapter.
     */
    private void loadFilterLevel() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        endpoint.getAgeRangeFilterList(new IResponseHandler<AgeRangeFilterResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(AgeRangeFilterResponse response) {
                if (response.isSuccessful()) {
                    onFilterLevelLoaded(response);
                } else onFailure(response.status, new Exception(response.message));
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Toast.makeText(MgrAddMemberActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onFilterLevelLoaded(AgeRangeFilterResponse response) {
        Space.storage.ageRangeFilterResponse = response;
        drawFilterLevel();
    }

    private void drawFilterLevel() {
        drawing = true;
        // Works on the result of Utils.copy rather than on the cached response. The header row
        // inserted below is therefore added to that result's list.
        AgeRangeFilterResponse ageRangeFilterResponse = Utils.copy(Space.storage.ageRangeFilterResponse);
        if (ageRangeFilterResponse != null) {

            List<AgeRangeFilterResponse.Range> data;
            // Plain members (admin switch off, and a profile that is new or neither admin nor
            // parent) see every range. Otherwise only ids "5" and "6" are kept. For example, with
            // ids 1 to 7 and admin checked, data is [5, 6].
            if (!sbAdmin.isChecked() && (profile == null || (profile.admin != 1 && profile.parent != 1))) {
                data = ageRangeFilterResponse.ranges;
            } else {
                data = Utils.filter(ageRangeFilterResponse.ranges, new Utils.IFilter<AgeRangeFilterResponse.Range>() {
                    @Override
                    public boolean accept(AgeRangeFilterResponse.Range item) {
                        return Utils.in(item.id, "5", "6");
                    }
                });
            }



            Boolean upgradeFilter = getIntent().getBooleanExtra("free-to-paid", false);

            // Freemium accounts get a list holding only id "7", filtered from the full ranges.
            // This replaces the admin choice made above, and no header row is added.
            if (Utils.isFreemium(this)) {
                data = Utils.filter(ageRangeFilterResponse.ranges, new Utils.IFilter<AgeRangeFilterResponse.Range>() {
                    @Override
                    public boolean accept(AgeRangeFilterResponse.Range item) {
                        return Utils.in(item.id, "7");
                    }
                });
            } else {
                // This header row has no id. onSaveClicked rejects it.
                AgeRangeFilterResponse.Range noSelection = new AgeRangeFilterResponse.Range();
                noSelection.title = "Select filter level";
                data.add(0, noSelection);
            }

            // The provider returns no extra view ids; each row is the TextView itself, labelled
            // with the range title.
            rngAdapter = new UIArrayAdapter<>(this, R.layout.z_mgr_selector_text, data);
            rngAdapter.setProvider(new UIArrayAdapter.UIAdapterProvider<AgeRangeFilterResponse.Range>() {
                @Override
                public int[] getViewIds(int position, AgeRangeFilterResponse.Range current, View rowView) {
                    return new int[]{};
                }

                @Override
                public void doLabel(int position, UIArrayAdapter.UIViewHolder viewHolder, View rowView, ViewGroup parent, AgeRangeFilterResponse.Range current, List<AgeRangeFilterResponse.Range> items) {
                    TextView txt = (TextView) rowView;
                    txt.setText(current.title);
                }
            });
            filterLevelSelector.setAdapter(rngAdapter);

            filterLevelSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                    onFilterLevelSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // When editing, selects the row whose id matches the profile's roleId. This happens
            // while drawing is true, so the resulting selection calls checkPlan with showScreen
            // false.
            if (profile != null && profile.role != null) {
                int indexOf = Utils.indexOf(data, new Utils.IFilter<AgeRangeFilterResponse.Range>() {
                    @Override
                    public boolean accept(AgeRangeFilterResponse.Range item) {
                        return Utils.in(item.id, profile.role.roleId);
                    }
                });
                filterLevelSelector.setSelection(indexOf);
            }

            // Clears drawing 100 ms later, so spinner events queued by setAdapter and setSelection
            // still see it set.
            filterLevelSelector.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawing = false;
                }
            }, 100);


        }
    }

    private void onFilterLevelSelected(int position) {

        // Range "7" is accepted directly. Any other range goes through checkPlan under the title
        // "Profile Age Range Filter".
        final AgeRangeFilterResponse.Range range = rngAdapter.getItem(position);
        boolean freemiumRange = Utils.in(range.id, "7");

        if (freemiumRange) {
            selectFilterLevel(range);
        } else {
            checkPlan(!drawing, "Profile Age Range Filter", new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    selectFilterLevel(range);
                }
            }, new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    // The second callback looks for the id "7" row, stamping each row the filter
                    // visits with its running index. For example, with rows [header, 5, 7], the
                    // header gets 0, 5 gets 1 and 7 gets 2, so the spinner is moved to position 2.
                    // The move is posted 250 ms later and then records that range.
                    AgeRangeFilterResponse.Range freemiumCat = Utils.findFirst(rngAdapter.getData(), new Utils.IFilter<AgeRangeFilterResponse.Range>() {
                        int position = 0;
                        @Override
                        public boolean accept(AgeRangeFilterResponse.Range item) {
                            item.position = (position ++);
                            return Utils.in(item.id, "7");
                        }
                    });

                    filterLevelSelector.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            filterLevelSelector.setSelection(freemiumCat.position, true);
                            selectFilterLevel(freemiumCat);

                        }
                    }, 250);
                }
            });
        }


    }

    /**
     * Drops the selection when the removed item was the selected one, so onSaveClicked asks for a
     * new avatar.
     */
    private void onRemoved(int position, AvatarItem item) {
        if (selectedAvatarItem == item) selectedAvatarItem = null;
        avatarSelector.removeAt(position);
    }

    /**
     * position is the adapter index captured when the row was bound. It is reused for removeAt
     * once the server confirms.
     */
    private void removeAvatar(final int position) {
        final AvatarItem avatar = avatarAdapter.getItem(position);
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        endpoint.doRemoveAvatar(avatar, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    onRemoved(position, avatar);
                } else onFailure(response.code, new Exception(response.message));
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Toast.makeText(MgrAddMemberActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onAvatarsLoaded(AvatarListResponse response) {
        // Each server avatar is wrapped in an AvatarItem that starts unselected. Its url is copied
        // to the wrapper so rows and save results can read it directly.
        AvatarItem[] avatarItems = new AvatarItem[response.avatars.size()];
        for (int i = 0; i < response.avatars.size(); i++) {
            avatarItems[i] = new AvatarItem();
            avatarItems[i].item = response.avatars.get(i);
            avatarItems[i].url = response.avatars.get(i).url;
            avatarItems[i].selected = false;
        }
        avatarAdapter = new UIArrayAdapter<>(this, R.layout.z_mgr_avatar, avatarItems);
        avatarAdapter.setProvider(new UIArrayAdapter.UIAdapterProvider<AvatarItem>() {
            @Override
            public int[] getViewIds(int position, AvatarItem current, View rowView) {
                // The order here sets the indexes used in doLabel: 0 is the card, 1 the image and
                // 2 the remove button.
                return new int[]{R.id.wr_item, R.id.profile_image, R.id.z_mgr_btn_remove};
            }

            @Override
            public void doLabel(final int position, UIArrayAdapter.UIViewHolder viewHolder, View rowView, ViewGroup parent, AvatarItem current, List<AvatarItem> items) {
                ImageView img = (ImageView) viewHolder.getViewById(1);
                CardView wr = (CardView) viewHolder.getViewById(0);
                int bgRes = R.color.mgr_white;
                // The selected avatar gets the dark background, and every other row gets white.
                // selectAvatar's notifyDataChanged is what repaints them.
                if (current.selected) bgRes = R.color.z_mgr_color_background_dark;
                wr.setCardBackgroundColor(Utils.getColor(bgRes, MgrAddMemberActivity.this));
                Utils.loadPic(current.url, img, MgrAddMemberActivity.this);

                ImageView remover = (ImageView) viewHolder.getViewById(2);
                remover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeAvatar(position);
                    }
                });
                // The remove button shows only on the selected avatar, and only when its item has
                // a non-empty user_id.
                remover.setVisibility((!current.selected || Utils.isEmptyString(current.item.user_id))? View.GONE : View.VISIBLE);
            }
        });
        avatarSelector.setAdapter(avatarAdapter);

        avatarSelector.setOnItemClickListener(new UIRecyclerListView.OnItemClickListener<AvatarItem>() {
            @Override
            public void onItemClicked(int position, AvatarItem item) {
                selectAvatar(item);
            }
        });

        // In edit mode, the avatar whose url equals profile.avatar is scrolled to and selected.
        // Otherwise a log line records the url.
        if (getIntent().hasExtra("profile")) {
            int avatarIndex = Utils.indexOf(avatarAdapter.getData(), new Utils.IFilter<AvatarItem>() {
                @Override
                public boolean accept(AvatarItem item) {
                    return item.url.equals(profile.avatar);
                }
            });

            AvatarItem avatarItem = avatarAdapter.getItem(avatarIndex);
            avatarSelector.smoothScrollTo(avatarIndex);
            if (avatarItem != null) {
                selectAvatar(avatarItem);
            } else Utils.log("AvatarUrl-not-match: " + profile.avatar);
        }
    }




    /**
     * Records the range that save will send. position is only set on rows visited by the id "7"
     * search in onFilterLevelSelected.
     */
    private void selectFilterLevel(AgeRangeFilterResponse.Range range) {
        this.range = range;
        Utils.log("Range: " + range.id + " " + range.title + " " + range.position);
    }

    private void selectAvatar(AvatarItem item) {
        // Hides the keyboard that may be open from the email field, so the avatar strip stays
        // visible.
        Utils.hideVirtualKeyBoard(edtAdminEmail);
        if (selectedAvatarItem != null) selectedAvatarItem.selected = false;
        item.selected = true;
        selectedAvatarItem = item;
        avatarSelector.notifyDataChanged();
    }



    /**
     * Checks run in order: name, avatar, and filter level.
     * Then, for an admin with separate credentials, it checks email format and password strength
     * and asks the server to accept the email before saving. A non-admin, or an admin reusing the
     * parent's login, skips straight to save.
     */
    private void onSaveClicked() {
        String name = edtName.getText().toString();
        if (Utils.isEmptyString(name)) {
            Toast.makeText(this, "Please enter member's name", Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedAvatarItem == null) {
            Toast.makeText(this, "Please choose member's profile image", Toast.LENGTH_LONG).show();
            return;
        }

        // range is null until a filter level has been selected or set by the expansion listener in
        // setup.
        if (range == null || Utils.isEmptyString(range.id)) {
            Toast.makeText(this, "Please choose member's filter level", Toast.LENGTH_LONG).show();
            return;
        }

        final String email = edtAdminEmail.getText().toString();
        final String pass = edtAdminPass.getText().toString();
        boolean isAdmin = sbAdmin.isChecked();
        if (isAdmin && !sbUseMyInfo.isChecked()) {
            if (!Utils.isEmail(email)) {
                Toast.makeText(this, "Please enter a valid email address", Toast.LENGTH_LONG).show();
                return;
            }

            if (!Utils.isPasswordEnough(pass)) {
                Toast.makeText(this, "Please enter password with 1 digit, 1 uppercase letter, and 1 symbols, 8 character at least", Toast.LENGTH_LONG).show();
                return;
            }

            IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
            // The server's email check runs asynchronously, and save runs only from its success
            // callback. So this method returns before anything is saved, and a rejected email only
            // shows a toast.
            endpoint.isEmailValid(email, new IResponseHandler<ApiBaseResponse>() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onSuccess(ApiBaseResponse response) {
                    if (response.isSuccessful()) {
                        save();
                    } else onFailure(response.status, new Exception(response.message));
                }

                @Override
                public void onFailure(int status, Throwable cause) {
                    Toast.makeText(getApplicationContext(), cause.getMessage(), Toast.LENGTH_LONG).show();

                }
            });

        } else save();

    }


    /**
     * Sets the result and finishes 200 ms later, on edtName's message queue rather than
     * immediately.
     */
    private void doResult(final int result) {
        edtName.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(result);
                finish();
            }
        }, 200);
    }

    /**
     * Same as the one-argument form, but waits 1000 ms and returns data with the result. Delete
     * and update use it.
     */
    private void doResult(final int result, final Intent data) {
        edtName.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(result, data);
                finish();
            }
        }, 1000);
    }

    /**
     * Sends an update when profile is set, and an add otherwise. Both branches build the login
     * fields the same way: a non-admin sends empty email and password. An admin reusing the
     * parent's login sends useSameLogin true, with the typed password replaced by a fixed constant
     * string.
     */
    private void save() {

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        if (profile != null) {
            String email = edtAdminEmail.getText().toString();
            String pass = edtAdminPass.getText().toString();
            boolean isAdmin = sbAdmin.isChecked();
            boolean useSameLogin = false;
            if (!isAdmin) {
                email = "";
                pass = "";
            } else {
                useSameLogin = sbUseMyInfo.isChecked();
                if (useSameLogin) {
                    pass = "123@#$Rt|{}";
                }
            }
            // range.id is parsed with Integer.valueOf. onSaveClicked has already rejected a null
            // or empty id.
            endpoint.doUpdateMember(profile.profileId, edtName.getText().toString(), Integer.valueOf(range.id), selectedAvatarItem.item.url, isAdmin, email, pass, useSameLogin, new IResponseHandler<ApiBaseResponse>() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onSuccess(ApiBaseResponse response) {
                    if (response.isSuccessful()) {
                        Toast.makeText(MgrAddMemberActivity.this, edtName.getText().toString() + " is updated!", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        intent.putExtra("title", edtName.getText().toString());
                        intent.putExtra("filter-level", range.id);
                        // Returns the new title, filter-level id and avatar url, so the caller can
                        // update its row without reloading.
                        intent.putExtra("avatar-url", selectedAvatarItem.url);
                        doResult(RESULT_OK, intent);
                    } else onFailure(response.status, new Exception(response.message));
                }

                @Override
                public void onFailure(int status, Throwable cause) {
                    Toast.makeText(MgrAddMemberActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
                    // A failed update still finishes the activity, with RESULT_CANCELED.
                    doResult(RESULT_CANCELED);
                }
            });
        } else {
            String email = edtAdminEmail.getText().toString();
            String pass = edtAdminPass.getText().toString();
            boolean isAdmin = sbAdmin.isChecked();
            boolean useSameLogin = false;
            if (!isAdmin) {
                email = "";
                pass = "";
            } else {
                useSameLogin = sbUseMyInfo.isChecked();
                if (useSameLogin) {
                    pass = "123@#$Rt|{}";
                }
            }
            // Unlike the update call, this request shows a progress dialog. On success the dialog
            // stays open and is handed to onAdded, which closes it.
            endpoint.doAddMember(edtName.getText().toString(), Integer.valueOf(range.id), selectedAvatarItem.item.url, isAdmin, email, pass, useSameLogin, new IResponseHandler<ApiBaseResponse>() {
                Utils.ICloseable dialog;
                @Override
                public void onStarted() {
                    dialog = Utils.showProgressDialog(MgrAddMemberActivity.this);
                }

                @Override
                public void onSuccess(ApiBaseResponse response) {
                    if (response.isSuccessful()) {
                        Toast.makeText(MgrAddMemberActivity.this, edtName.getText().toString() + " is added!", Toast.LENGTH_LONG).show();
                        onAdded(dialog);
                    } else onFailure(response.status, new Exception(response.message));
                }

                @Override
                public void onFailure(int status, Throwable cause) {
                    dialog.close();
                    Toast.makeText(MgrAddMemberActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
                    doResult(RESULT_CANCELED);
                }
            });
        }
    }

    /**
     * After an add, fetches the full profile list and stores it in the active login response, so
     * later screens see the new member. Only then does it finish with RESULT_OK. On failure it
     * closes the dialog and shows a toast, and the activity stays open.
     */
    private void onAdded(final Utils.ICloseable dialog) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        final MgrAddMemberActivity activity = this;
        endpoint.getProfiles(new IResponseHandler<ProfileListResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ProfileListResponse response) {
                dialog.close();
                LoginResponse login = Space.storage.getActiveLoginResponse(activity);
                login.profiles = response.profiles;
                Space.storage.setActiveLoginResponse(login, activity);
                doResult(RESULT_OK);
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(MgrAddMemberActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * List row for the avatar selector. item is the server avatar, whose url save sends, and url
     * is what the row displays. selected drives the card colour and the visibility of the remove
     * button.
     */
    public static class AvatarItem {
        public AvatarListResponse.Avatar item;
        public String url;
        public boolean selected;
        public String user_id;
    }
}
