/*
 * Shows a bottom dialog of actions for one device from a list and forwards each action to an
 * IButtomCallback. show inflates the menu view the first time, binds it, opens a new dialog and
 * then fills it in setValues, which looks up the views listed in IDS and wires the buttons for the
 * given device. The internet switch handler passes on the switch taken from the tapped list row,
 * not the one in the menu. hide assumes show has already created the dialog.
 */
package com.calrilor.safernet.ui.holder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceBottomMenuHolder {
	private View view;
	private Activity activity;
	/**
	 * Null until the first show; each show replaces it with a new dialog.
	 */
	DialogPlus dlg;
	/**
	 * Internet switch of the list row given to the latest show; toggle callbacks receive this
	 * switch.
	 */
	SwitchButton _sbInet;
	public interface IButtomCallback{
		public void edit();
		public void remove();
		public void pause();
		public void requestLocation();
		public void toggle(SwitchButton btn,boolean isOn);
	}
	public DeviceBottomMenuHolder(Activity activity) {
		super();
		this.activity = activity;

	}
	/**
	 * Runs once, since show only calls it while view is null; later menus reuse the same view.
	 */
	private void createView(){
		view = activity.getLayoutInflater().inflate(R.layout.z_safernet_device_bottom_mnu, null);
	}
	/**
	 * Draws the view's background, or plain white when it has none, and then the view itself onto
	 * a bitmap of the view's current size; a zero width or height makes createBitmap throw.
	 */
	private Bitmap getBitmapFromView(View view){
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		Drawable bgDrawable =view.getBackground();
		if (bgDrawable!=null) {
			bgDrawable.draw(canvas);
		}else{
			canvas.drawColor(Color.WHITE);
		}
		view.draw(canvas);
		return returnedBitmap;
	}
	private void setHeader(View rowView){
	}
	/**
	 * The index in this array is the slot setValues reads: 0 name, 1 profile title, 2 edit, 3
	 * remove, 4 type icon, 5 pause, 6 pause status, 7 usage, 8 internet switch, 9 map pin.
	 */
	private static int[] IDS = new int[]{
		android.R.id.text1,android.R.id.text2,
		R.id.z_mgr_btn_edit,R.id.z_mgr_btn_remove,
		android.R.id.icon,
		R.id.z_mgr_btn_pause,
		R.id.txt_pause_status,
		R.id.txt_usage,
		R.id.sb_device_inet,
		R.id.z_mgr_btn_mappin
	};
	/**
	 * Needs show to have run first, since dlg is only set there.
	 */
	public void hide(){
		dlg.dismiss();
	}
	public void show(DeviceListResponse.Device device,View rowView,SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> valueBinder,IButtomCallback callback){
		if(view == null){
			createView();
		}
		// Annotated fields are bound within the wr_buttoms part of the menu view only.
		View wrContent = view.findViewById(R.id.wr_buttoms);
		DepInjector.bind(this, wrContent);
		this.setHeader(rowView);
		_sbInet = (SwitchButton) rowView.findViewById(R.id.sb_device_inet);
    	// Built anew on each show, collapsed at a fixed height of 200.
    	dlg = DialogPlus.newDialog(activity)
    			.setCancelable(true)
    			.setExpanded(false,200)
    			.setContentHolder(new ViewHolder(view)).create();

    	dlg.show();
    	setValues(device,valueBinder,callback);
	}
	private void setValues(final DeviceListResponse.Device current,SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> valueBinder,final IButtomCallback callback) {
		int typeResId = Utils.getDeviceIcon(current.type);
		UIArrayAdapter.UIViewHolder vh = new UIArrayAdapter.UIViewHolder();
		int i = 0;
		// The lookup repeats on every call and always reads from the one reused menu view.
		for(int id : IDS){
			View v = view.findViewById(id);
			vh.putView(i++, v);
		}
		 ImageView icon = (ImageView) vh.getViewById(4);
		 // A zero resource id from Utils.getDeviceIcon leaves the icon as it was.
		 if(typeResId != 0 && icon != null)
			 icon.setImageResource(typeResId);
		 TextView device = (TextView) vh.getViewById(0);
		 device.setText(current.nameCanonical);
		 final TextView profile = (TextView)vh.getViewById(1);
		 profile.setText(valueBinder.getBoundValue().title);
		 View btnEdit = vh.getViewById(2);
		 btnEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callback.edit();
			}
		});
		 View btnRemove = vh.getViewById(3);
		 
		 btnRemove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callback.remove();
			}
		});
		ImageView btnPause = (ImageView) vh.getViewById(5);
		final SwitchButton sbInet = (SwitchButton)vh.getViewById(8);
		// A disabled device shows "Last seen on" with removedAt in place of the profile title. If
		// removedAt cannot be parsed, the raw string is shown. Returning here leaves pause, the
		// internet listener and the map pin unwired, and hides what an earlier device showed.
		if (current.enabledDevice == 0){
			btnPause.setVisibility(View.GONE);
			btnPause.setOnClickListener(null);
			vh.getViewById(6).setVisibility(View.GONE);
			vh.getViewById(9).setVisibility(View.GONE);
			vh.getViewById(9).setOnClickListener(null);
			String lastSeen = current.removedAt;
			SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat shownFormat = new SimpleDateFormat("MMM dd, yyyy");
			try {
				Date d = serverFormat.parse(lastSeen);
				lastSeen = shownFormat.format(d);
			}catch (Exception ex){

			}
			profile.setText(MessageFormat.format("Last seen on {0}",lastSeen));
			sbInet.setOnCheckedChangeListener(null);
			return;
		}
		String type = "";
		if(!Utils.isEmptyString(current.type)){
			type = current.type.toLowerCase();
		}
		TextView txtPauseStatus = (TextView)vh.getViewById(6);
		boolean paused = false;
		// "waiting" hides the pause button without showing any text, but still counts as paused.
		if(Utils.in(current.pauseStatus,"waiting")){
			btnPause.setVisibility(View.GONE);
			btnPause.setOnClickListener(null);
			paused = true;
		}
		else
		if(Utils.in(current.pauseStatus,"paused") && !Utils.in(current.devicePaused, "0")){
			// For example, pauseStatus "paused", devicePaused "1" and minutes 15 show "Protection
			// Paused for 15 Minute(s)."; with devicePaused "0" the else branch runs instead.
			String txt = String.format("Protection Paused for %s Minute(s).",current.minutes);
			txtPauseStatus.setText(txt);
			txtPauseStatus.setVisibility(View.VISIBLE);
			btnPause.setVisibility(View.GONE);
			btnPause.setOnClickListener(null);
			paused = true;
		}
		else{
			txtPauseStatus.setVisibility(View.GONE);
			btnPause.setVisibility(View.GONE);
			btnPause.setOnClickListener(null);
		}
		// The type was lower-cased above, so "iPad" becomes "ipad" and offers pause; an empty or
		// unlisted type hides the button.
		if(!paused && Utils.in(type,"android", "android_phone", "android_tablet","win", "windows", "iphone", "ipad", "mac", "imac")){
			txtPauseStatus.setVisibility(View.GONE);
			btnPause.setVisibility(View.VISIBLE);
			btnPause.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					callback.pause();
				}
			});
		}else{
			btnPause.setVisibility(View.GONE);
			btnPause.setOnClickListener(null);
		}
		if(!paused)
			txtPauseStatus.setVisibility(View.GONE);
		
	     // The listener is attached before the state is set so that it replaces any listener a
	     // previous device left on the reused switch.
	     sbInet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					callback.toggle(_sbInet,isChecked);
	         }
	     });
		// Setting the state without an event keeps this fill-in from calling toggle; the switch is
		// on only when internet equals 1.
		sbInet.setCheckedImmediatelyNoEvent(current.internet != null && Utils.in(current.internet,1));
		ImageView btnMapPin = (ImageView) vh.getViewById(9);
		btnMapPin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callback.requestLocation();
			}
		});
		// The map pin listener is always set, but the pin shows only for Android types;
		// "android_tablet" becomes "ANDROID_TABLET" and matches, while an empty type hides it.
		btnMapPin.setVisibility(Utils.in(type.toUpperCase(), "ANDROID_PHONE", "ANDROID", "ANDROID_TABLET") ? View.VISIBLE : View.GONE);
	}
	
}
