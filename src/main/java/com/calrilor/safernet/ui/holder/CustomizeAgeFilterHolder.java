/*
 * Shows a dialog where a user picks an age range for a role, switches individual content
 * categories of that range between open and blocked, and sends the result to the server. hold must
 * run before show, since show builds the dialog from the view that hold inflates; show then binds
 * the annotated views and calls setup, which fills the range spinner and the category list.
 * Picking a range loads its categories and, when it is the role's current range, fills
 * selectedCategories with the role's saved settings; tapping a category stores a pending state in
 * the same map. Saving sends the entries of that map with the chosen range, rebuilds the role's
 * categories from the reply, passes the role to the listener and closes the dialog.
 */
package com.calrilor.safernet.ui.holder;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AgeRangeFilterChangeResponse;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CustomizeAgeFilterHolder {
	private View mView;
	private DialogPlus dlg;
	private Activity activity;
	@Bind(R.id.mgr_filter_level_selector) Spinner spinner;
	@Bind(android.R.id.list) ListView lv;
	private AgeRangeFilterResponse ageRangeFilterResponse;
	private UIArrayAdapter<AgeRangeFilterResponse.Category>	categoryUIArrayAdapter;
	private UIArrayAdapter<AgeRangeFilterResponse.Range> rangeAdapter;  
	/**
	 * Pending category states keyed by category id. A row is drawn from its entry here when one
	 * exists, and only these entries are sent on save.
	 */
	private Map<String,AgeRangeFilterResponse.Category> selectedCategories = new HashMap<String,AgeRangeFilterResponse.Category>();
	/**
	 * The range last applied through onRangeSelected. Save copies its id and title onto the role,
	 * so a range must have been applied before save runs.
	 */
	private AgeRangeFilterResponse.Range selectedRange;
	private AccountFragment.IValueListener<ProfileDetailResponse.Role> roleChangeListener;
	private AccountFragment.IValueBinder<ProfileDetailResponse.Role> roleValueBinder;
	private AccountFragment.IValueBinder<ProfileDto> profileDtoIValueBinder;
	/**
	 * Inflates the dialog content; show reuses this view and binds the annotated fields into it,
	 * so hold has to come first.
	 */
	public void hold(Activity activity){
		this.activity = activity;
		mView = activity.getLayoutInflater().inflate(R.layout.z_mgr_customize_age_filter, null);
    }
	
	public void show(
			int currentAgeFilterPosition,
			AccountFragment.IValueBinder<ProfileDto> profileDtoIValueBinder,
			AccountFragment.IValueBinder<ProfileDetailResponse.Role> roleValueBinder,
			AccountFragment.IValueListener<ProfileDetailResponse.Role> roleChangeListener){
		// Drops pending states from an earlier showing so they cannot leak into this showing's
		// save.
		selectedCategories.clear();
		this.profileDtoIValueBinder=profileDtoIValueBinder;
		this.roleChangeListener=roleChangeListener;
		this.roleValueBinder=roleValueBinder;
		// The dialog height is 80% of the top-level root's height, for example 1000 px gives 800;
		// when that view is absent the height stays 0.
		View root = activity.findViewById(R.id.top_level_root);
    	int h = 0;
		if (root != null){
			h = (int)(root.getHeight() * 0.8);
		}
		dlg = DialogPlus.newDialog(activity)
    			.setContentHolder(new ViewHolder(mView))
    			.setCancelable(true)
    			.setExpanded(false,h)
    			.setContentHeight(h)
    			.setGravity(Gravity.CENTER)
    			.setContentBackgroundResource(android.R.color.transparent)
    			.create();
		dlg.show();
        // Binding runs after the dialog is shown and before setup, because setup uses spinner and
        // lv.
        DepInjector.bind(this,mView);
		setup(currentAgeFilterPosition);
	}
	private void setup(int currentAgeFilterPosition) {
		ageRangeFilterResponse = Utils.copy(Space.storage.ageRangeFilterResponse);
		// The category list starts empty; onRangeSelected fills it with the chosen range's
		// categories.
		categoryUIArrayAdapter = new UIArrayAdapter<AgeRangeFilterResponse.Category>(activity, R.layout.z_mgr_age_filter_item, new LinkedList<AgeRangeFilterResponse.Category>());
		categoryUIArrayAdapter.setProvider(new UIArrayAdapter.UIAdapterProvider<AgeRangeFilterResponse.Category>() {
			@Override
			public int[] getViewIds(int position, AgeRangeFilterResponse.Category current, View rowView) {
				return new int[]{
						android.R.id.text1,
						android.R.id.icon1,
						android.R.id.icon2,
						R.id.icon_no_change,
				};
			}

			@Override
			public void doLabel(int position, UIArrayAdapter.UIViewHolder viewHolder, View rowView,ViewGroup parent, AgeRangeFilterResponse.Category current, List<AgeRangeFilterResponse.Category> items) {
				TextView txt = (TextView) viewHolder.getViewById(0);
				txt.setText(current.title);
				ImageView blocked = (ImageView) viewHolder.getViewById(1);
				ImageView open = (ImageView) viewHolder.getViewById(2);
				ImageView noChange = (ImageView) viewHolder.getViewById(3);
				// A pending entry in selectedCategories wins over the row's own object, and within
				// the chosen object the tmp state wins over access.
				AgeRangeFilterResponse.Category selected = selectedCategories.get(current.id);
				if (selected == null){
					selected = current;
				}
				String access = selected.getTmpState();
				if (access == null){
					access = selected.access;
				}
				// Any case of "ok" shows the open icon, BLOCKED_PERMANENTLY shows the no-change
				// icon, and every other value, such as "BLOCKED" or "blocked", shows the blocked
				// icon.
				if (Utils.in(access,"OK","ok","Ok","oK")){
					noChange.setVisibility(View.GONE);
					blocked.setVisibility(View.GONE);
					open.setVisibility(View.VISIBLE);
				}
				else
				if (Utils.in(access,"BLOCKED_PERMANENTLY")){
					blocked.setVisibility(View.GONE);
					open.setVisibility(View.GONE);
					noChange.setVisibility(View.VISIBLE);
				}
				else{
					noChange.setVisibility(View.GONE);
					open.setVisibility(View.GONE);
					blocked.setVisibility(View.VISIBLE);
				}
			}
		});
		lv.setAdapter(categoryUIArrayAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
				// Taps go through the plan check before a category can change.
				onStateChanged(position);
			}
		});

		rangeAdapter = new UIArrayAdapter<AgeRangeFilterResponse.Range>(activity,android.R.layout.simple_list_item_1, ageRangeFilterResponse.ranges);
		// An admin's spinner only offers the ranges with id 5 and 6, which also triggers the
		// position shift below.
		if (profileDtoIValueBinder.getValue().isAdmin()){
			List<AgeRangeFilterResponse.Range> adminRanges = Utils.filter(ageRangeFilterResponse.ranges, new Utils.IFilter<AgeRangeFilterResponse.Range>() {
				@Override
				public boolean accept(AgeRangeFilterResponse.Range item) {
					return Utils.in(item.id,"5","6");
				}
			});
			rangeAdapter = new UIArrayAdapter<AgeRangeFilterResponse.Range>(activity, android.R.layout.simple_list_item_1,adminRanges);
		}
		rangeAdapter.setProvider(new UIArrayAdapter.UIAdapterProvider<AgeRangeFilterResponse.Range>() {
			@Override
			public int[] getViewIds(int position, AgeRangeFilterResponse.Range current, View rowView) {
				return new int[]{android.R.id.text1};
			}

			@Override
			public void doLabel(int position, UIArrayAdapter.UIViewHolder viewHolder, View rowView, ViewGroup parent, AgeRangeFilterResponse.Range current, List<AgeRangeFilterResponse.Range> items) {
				TextView txt = (TextView) viewHolder.getViewById(0);
				txt.setText(current.title);
			}
		});
		spinner.setAdapter(rangeAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				_onRangeSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		int tmpPosition = currentAgeFilterPosition;
		// The position is treated as 1-based. When the spinner holds fewer ranges than that, it is
		// shifted down by the number of ranges filtered out. For example, with 8 ranges, 2 kept
		// and position 7, the result is 7 - 6 = 1, which selects index 0.
		if (rangeAdapter.getData().size() < currentAgeFilterPosition){
			int filteredOut = ageRangeFilterResponse.ranges.size() - rangeAdapter.getData().size();
			tmpPosition = currentAgeFilterPosition - filteredOut;
		}
		Utils.log("********");
		Utils.log(new Gson().toJson(roleValueBinder.getValue()));
		Utils.log("position: " + tmpPosition);
		Utils.log("********");
		// The spinner index is the position minus one, so with the full list position 3 selects
		// index 2; passing false selects without animation.
		spinner.setSelection(tmpPosition - 1,false);
	}

	private void checkPlan(boolean show,String feature,Context context,Utils.IConfirmable... callbacks){
		Utils.checkPlan(show,feature,context,callbacks);
	}
	private void _onRangeSelected(final int position){
		final AgeRangeFilterResponse.Range range = rangeAdapter.getItem(position);
		// The first callback applies the picked range. The second, if Utils.checkPlan calls it,
		// moves the spinner to the id-7 range instead; the first argument is false only for that
		// id-7 range.
		boolean isAdultOnly = Utils.in(range.id, "7");
		String feature = range.title;
		checkPlan(!isAdultOnly, feature, activity, new Utils.IConfirmable() {
			@Override
			public void onConfirm() {
				onRangeSelected(position, range);
			}
		}, new Utils.IConfirmable() {
			@Override
			public void onConfirm() {
				final AgeRangeFilterResponse.Range freemium = Utils.findFirst(rangeAdapter.getData(),new Utils.IFilter<AgeRangeFilterResponse.Range>() {
					// pos goes up once for each item tested, and each tested item stores the count
					// so far, so the match holds the number of items tested before it.
					int pos = 0;
					@Override
					public boolean accept(AgeRangeFilterResponse.Range item) {
						item.position = pos++;
						return Utils.in(item.id, "7");
					}
				});
				// An admin's list (ranges 5 and 6) has no id-"7" range to fall back to.
				if (freemium == null) return;
				// After 250 ms the fallback range is selected in the spinner with animation and
				// also applied directly.
				spinner.postDelayed(new Runnable() {
					@Override
					public void run() {
						spinner.setSelection(freemium.position,true);
						onRangeSelected(freemium.position, freemium);
					}
				},250);
			}
		});
	}
	private void onRangeSelected(int position,AgeRangeFilterResponse.Range range) {
		this.selectedRange=range;
		categoryUIArrayAdapter.setData(range.categories);
		// Clears pending states left over from the previous range before this range's saved states
		// are loaded.
		onBtnUseDefaultClicked();
    	ProfileDetailResponse.Role src = roleValueBinder.getValue();
		Utils.log(src.roleId + "," +selectedRange.id);
		// The role's saved category settings only apply when the role already uses this range; for
		// any other range each row shows the category's own access.
		if (Utils.in(src.roleId, selectedRange.id)){
			if (src.categories != null && !src.categories.isEmpty()){
				for (ProfileDetailResponse.Category category : src.categories){
					AgeRangeFilterResponse.Category c = new AgeRangeFilterResponse.Category();
					// Copies a saved role category into a pending entry so the row is drawn from
					// the role's saved access.
					c.id = category.id;c.access = category.access;c.title=category.title;c.setTmpState();
					selectedCategories.put(category.id,c);
				}
			}
			categoryUIArrayAdapter.notifyDataSetChanged();
		}
	}
	private void _onStateChanged(int position){
		final AgeRangeFilterResponse.Category category = categoryUIArrayAdapter.getItem(position);
		String access = category.getTmpState();
		if (access == null){
			access = category.access;
		}
		// A pending entry overrides the row's own state when deciding what the tap toggles.
		if (selectedCategories.containsKey(category.id))
			access = selectedCategories.get(category.id).getTmpState();

		// Permanently blocked categories ignore taps.
		if (Utils.in(access, "BLOCKED_PERMANENTLY")){
			return;
		}
		// For example, "ok" or "OK" becomes "BLOCKED", while "BLOCKED", "blocked" or any other
		// value becomes "OK".
		if (Utils.in(access.toLowerCase(),"ok")){
			category.setTmpState("BLOCKED");
		}else{
			category.setTmpState("OK");
		}
		Utils.log("ACCESS: " + access + "," + category.getTmpState());
		// The map stores the row's own object, so onBtnUseDefaultClicked can reset that object's
		// tmp state through the map.
		if (category.getTmpState() == null){
			selectedCategories.remove(category.id);
		}
		else
			selectedCategories.put(category.id, category);
		categoryUIArrayAdapter.notifyDataSetChanged();
	}
	private void onStateChanged(final int position) {
		// The feature name is empty, and the second callback does nothing, so the tap is dropped
		// when Utils.checkPlan takes that path.
		Utils.checkPlan("", activity, new Utils.IConfirmable() {
			@Override
			public void onConfirm() {
				_onStateChanged(position);
			}
		}, new Utils.IConfirmable() {
			@Override
			public void onConfirm() {
			}
		});
	}
	/**
	 * Resets each pending entry's tmp state to its access and empties the map, so rows fall back
	 * to their own objects; it also runs on every range change.
	 */
	@OnClick(R.id.btn_remove)
	void onBtnUseDefaultClicked(){
		Iterator<String> keys = selectedCategories.keySet().iterator();
		while(keys.hasNext()){
			String k = keys.next();
			AgeRangeFilterResponse.Category category = selectedCategories.get(k);
			category.setTmpState(category.access);
		}
    	selectedCategories.clear();
		categoryUIArrayAdapter.notifyDataSetChanged();
    }
	private void onSaved(ProfileDetailResponse.Role role,AgeRangeFilterChangeResponse response){
        List<AgeRangeFilterChangeResponse.Category> categories = response.role.categories;
		// The role's category list is replaced, not merged, by what the server returned.
		if (role.categories == null) role.categories = new LinkedList<ProfileDetailResponse.Category>();
		role.categories.clear();
        Utils.log(new Gson().toJson(selectedCategories));
        Utils.log(new Gson().toJson(response));
        if (categories != null){
        	for (AgeRangeFilterChangeResponse.Category c : categories){
        		ProfileDetailResponse.Category tmp = new ProfileDetailResponse.Category();
        		// Access "1" or any case of "ok" becomes "OK"; anything else is stored as
        		// "blocked".
        		if (Utils.in(c.access.toLowerCase(), "1","ok")){
        			tmp.access = "OK";
        		}
        		else
        			tmp.access = "blocked";
        		tmp.id = c.catId;
					// The title is taken from the pending entry with the same id.
					tmp.title = selectedCategories.get(c.catId).title;
        		role.categories.add(tmp);
        	}
        }
        // The listener gets the same role object that was sent, and the dialog then closes.
        roleChangeListener.onValueChanged(role);
		onBtnCancelClicked();
    }
	/**
	 * Sends only the categories that have pending states, together with the selected range,
	 * through the remote endpoint.
	 */
	@OnClick(value=R.id.btn_save,fromTouch=true)
	void onBtnSaveClicked(){
		final IRemoteEndpoint endpoint = RemoteEndpointFactory.create(activity);
		final List<AgeRangeFilterResponse.Category> categories = new LinkedList<AgeRangeFilterResponse.Category>();
		Iterator<String> keys = selectedCategories.keySet().iterator();
		while(keys.hasNext()){
			String k = keys.next();
			AgeRangeFilterResponse.Category category = selectedCategories.get(k);
			categories.add(category);
		}
		final ProfileDto profileDto = profileDtoIValueBinder.getValue();
		final ProfileDetailResponse.Role role = roleValueBinder.getValue();
		// The bound role object is changed in place before the request is sent, so it carries the
		// new range whatever the outcome.
		role.roleId = selectedRange.id;
		role.title = selectedRange.title;
		endpoint.doSetFilterLevelEx(profileDto, role, categories, new IResponseHandler<AgeRangeFilterChangeResponse>() {
			@Override
			public void onStarted() {

			}

			@Override
			public void onSuccess(AgeRangeFilterChangeResponse response) {
				// A reply that arrives but is not successful is handled like a failure, using the
				// reply's status and message.
				if (response.isSuccessful()) {
					onSaved(role,response);
				}else {
					onFailure(response.status, new Exception(response.message));
				}
			}

			@Override
			public void onFailure(int status, Throwable cause) {
				// Shows the failure message and closes the dialog, so pending states are not kept
				// for a retry.
				Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
				onBtnCancelClicked();
			}
		});

	}
	@OnClick(R.id.btn_cancel)
	void onBtnCancelClicked(){
		// dlg stays null until show has run; it is dismissed only while it is showing.
		if(dlg != null && dlg.isShowing())
			dlg.dismiss();
	}
    
    
}
