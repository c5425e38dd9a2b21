/*
 * Turns JSON messages from the server into device-management actions and reports device state
 * back. handleAction applies a one-off uninstall or run-state command to a package through
 * MdmHelper and then echoes the parameters to the server. handle first uploads the installed-app
 * list, then parses the saved control values and enables, disables or applies app block rules. The
 * DevicePolicyManager, admin component and MdmHelper are created lazily by whichever entry point
 * runs first and then shared. handle must have set values before onMdmEnabled can fetch app rules,
 * and the app upload walks the installed apps one at a time through chained asynchronous
 * callbacks.
 */
package com.calrilor.safernet.tools;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calrilor.safernet.MdmAdminReceiver;
import com.calrilor.safernet.ZSafernetCommandHandlerActivity;
import com.calrilor.safernet.ZSafernetMgrMdmCtrlActivity;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;
import com.calrilor.safernet.ui.holder.MdmControllerHolder;
import com.calrilor.safernet.ui.holder.MdmHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MdmSyncMessageHander {
	
	static public MdmSyncMessageHander defaultInstance;
	
	/**
	 * Each call builds a fresh handler, so the lazily created helper and the parsed values are not
	 * shared with other instances.
	 */
	public static MdmSyncMessageHander of(Context context) {
		return new MdmSyncMessageHander(context);
	}
	
	private Context context;
	private DevicePolicyManager mDPM;
    private ComponentName mDeviceAdmin;
    public ComponentName getMdmComp() {
    	return mDeviceAdmin;
    }
    private MdmHelper mdmHelper;
    /**
     * Control values from the last handle call with data; askToEnableMdm reads the requester name
     * from them, and handleApps does nothing while they are null.
     */
    private ZSafernetMgrMdmCtrlActivity.MdmSaveValues values;
	public MdmSyncMessageHander(Context context) {
		this.context = context;
	}
	
	
	public void handleAction(String actionData) {
		// Gson turns the JSON object into a map of plain values, so a JSON boolean under "state"
		// arrives as a Boolean and the cast below holds.
		Map<String, Object> params = new Gson().fromJson(actionData, new TypeToken<HashMap<String, Object>>(){}.getType());
		String type = (String) params.get("action-type");
		
		// Any other action type is dropped here, before anything is sent back to the server.
		if (!Utils.in(type, "uninstall", "run-state")) {
			return;
		}
		
		// The helper is built on first use and kept; handle does the same setup, so either entry
		// point may run first.
		if (mdmHelper == null) {
			mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	        mDeviceAdmin = new ComponentName(context, MdmAdminReceiver.class); 
	        mdmHelper = MdmHelper.create(context, mDPM, mDeviceAdmin);
		}
		
		String pkgId = (String) params.get("pkg-id");
		
		if (Utils.in(type, "uninstall")) {
			doUninstall(pkgId);
		} else if (Utils.in(type, "run-state")) {
			// A run-state message without a state flag does nothing on the device but is still
			// echoed back below.
			Boolean start = (Boolean) params.get("state");
			if (start != null) {
				doRunState(pkgId, start);
			}
		}
		
		// The original parameters go back to the server whatever the local action did, and the
		// reply callbacks ignore the outcome.
		sendActionBack(params);
	}

	private void sendActionBack(final Map<String, Object> params) {
		IRemoteMdmController mdmController = RemoteEndpointFactory.createMdmController(context);
		mdmController.sendActionBack(params, new IResponseHandler<Void>() {

			@Override
			public void onStarted() {
			}

			@Override
			public void onSuccess(Void dto) {
			}

			@Override
			public void onFailure(int statusCode, Throwable throwable) {				
			}

		});
	}
	
	private void doUninstall(String pkgId) {
		mdmHelper.uninstallApp(pkgId);
	}

	private void doRunState(String pkgId, boolean start) {
		if (start) {
			mdmHelper.runApp(pkgId);
		} else {
			mdmHelper.stopApp(pkgId);
		}
	}
	
	/**
	 * The device must support Knox, or the message is only logged. Requested enabled but not yet
	 * active asks the user, and enabled and active applies the app rules. Requested disabled while
	 * active removes the admin. With no flag, rules are applied only if MDM is already active.
	 */
	public void handle(String syncActionData) {
		if (!MdmHelper.isKnoxSupported()) {
			Utils.log("\n***********************************");
			Utils.log("MDM is not available on this device");
			Utils.log("***********************************");
			return;
		}
		
		if (mdmHelper == null) {
			mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	        mDeviceAdmin = new ComponentName(context, MdmAdminReceiver.class); 
	        mdmHelper = MdmHelper.create(context, mDPM, mDeviceAdmin);
		}
		
		startSyncing();
		
		// Empty data still triggers the installed-app upload above but changes nothing else.
		if (!Utils.isEmptyString(syncActionData)) {
			values = new Gson().fromJson(syncActionData, ZSafernetMgrMdmCtrlActivity.MdmSaveValues.class);
			if (values.enabled != null) { // check if mdm is enabled or disabled
				if (values.enabled) {
					if (!mdmHelper.isMdmEnabled()) {
						askToEnableMdm();
					} else {
						handleApps(); // apps managment
					}
				} else {
					if (mdmHelper.isMdmEnabled()) {
						disableMdm();
					}
				}
			} else {
				if (mdmHelper.isMdmEnabled()) {
					handleApps();
				}
			}
		}
	}
	
	/**
	 * The prompt names the requesting admin profile from the parsed values, so handle must have
	 * set values first.
	 */
	private void askToEnableMdm() {
		ask(null, "The SaferNet admin '" + values.requesterProfileName + "' wants to activate The Device Control (MDM) feature on device.\n Do you agree?");
	}
	
	/**
	 * Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; the "type"
	 * extra lets the activity tell this prompt apart.
	 */
	private void ask(final String title, final String question) {
		Utils.log("QUES: " + question);
		final Intent intent = new Intent(context, ZSafernetCommandHandlerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("question", question);
		intent.putExtra("type", "mdm-sync-ask");
		context.startActivity(intent);
	}
	
	/**
	 * Fetches the server's app rules for this device id and applies them when they arrive; a
	 * failed request leaves the current rules unchanged.
	 */
	private void handleApps() {
		if (values != null) {
			IRemoteMdmController mdmController = RemoteEndpointFactory.createMdmController(context);
			String deviceId = Space.storage.getClientId(context);
			mdmController.getMdmInformation(deviceId, false, new IResponseHandler<MdmInfoResponse>() {
				@Override
				public void onStarted() {
					
				}

				@Override
				public void onSuccess(MdmInfoResponse response) {
					onDownloadedMdmInfo(response);
				}

				@Override
				public void onFailure(int statusCode, Throwable throwable) {
				}
			});
		}
	}
	
	/**
	 * Collects only changes and applies them in two batches. For example, rules A blocked (not yet
	 * blocked), B allowed (currently blocked) and C allowed (not blocked) give block list [A] and
	 * allow list [B], and C needs nothing.
	 */
	private void onDownloadedMdmInfo(MdmInfoResponse response) {
		if (response == null || response.apps == null) {
			return;
		}
		
		List<String> blockAppsIds = new LinkedList<String>();
		List<String> allowAppsIds = new LinkedList<String>();
		
		for (MdmInfoResponse.MdmApp app : response.apps) {
			
			// The settings app is skipped by its lowercased package id, so no rule from the server
			// blocks it here.
			if (Utils.in("com.android.settings", app.pkdId.toLowerCase())) {
				continue;
			}
			
			// The Play Store is switched through the market calls instead of the block and allow
			// lists.
			if (Utils.in(app.pkdId, "com.android.vending")) {
				if (app.blocked) {
					mdmHelper.disableMarket();
				} else {
					mdmHelper.enableMarket();
				}
			} else if (app.blocked) {
				if (!mdmHelper.isBlocked(app.pkdId)) {
					blockAppsIds.add(app.pkdId);
				}
			} else if (mdmHelper.isBlocked(app.pkdId)) {
				allowAppsIds.add(app.pkdId);
			}
		}
		
		mdmHelper.addToBlocked(blockAppsIds);
		mdmHelper.addToAllowed(allowAppsIds);
	}
	
	/**
	 * mDPM is set here because handle created the helper before reaching this branch.
	 */
	private void disableMdm() {
		mDPM.removeActiveAdmin(mDeviceAdmin);
	}
	
	public void onMdmEnabled() {
		handleApps();
	}
	
	public void onMdmEnableDenied() {
		onMdmEnableDenied(context);
	}
	
	/**
	 * Tells the server that MDM is off and not enabled, with Knox support as measured on this
	 * device, and ignores the reply; being static, it needs no handler instance.
	 */
	public static void onMdmEnableDenied(Context context) {
		IRemoteMdmController endpoint = RemoteEndpointFactory.createMdmController(context);
		endpoint.setMdmState(MdmHelper.isKnoxSupported(), false, false, new IResponseHandler<Void>() {
			@Override
			public void onStarted() {
			}

			@Override
			public void onSuccess(Void t) {
			}

			@Override
			public void onFailure(int statusCode, Throwable throwable) {
			}
		});
	}
	
	/**
	 * A missing or false mdm.sync.dat value starts a new upload pass, and doSync writes false when
	 * the list runs out.
	 */
	public void startSyncing() {
		Boolean syncing = Space.storage.read(context, "mdm.sync.dat", Boolean.class);
		if (syncing == null || !syncing) {
			List<MdmControllerHolder.App> apps = MdmControllerHolder.getInstalledApps(context, mdmHelper);
			doSync(apps);
		}
	}

	/**
	 * Takes apps from the front of the list, mutating it, and asks whether the server already has
	 * the icon. The next app is started only from a completion callback, so apps are processed one
	 * after another. An empty list ends the pass.
	 */
	private void doSync(final List<MdmControllerHolder.App> apps) {
		if (apps.isEmpty()) {
			Space.storage.saveData(context, "mdm.sync.dat", false);
			return;
		}
		final MdmControllerHolder.App app = apps.remove(0);
		String deviceId = Space.storage.getClientId(context);
		IRemoteMdmController mdmController = RemoteEndpointFactory.createMdmController(context);
		mdmController.getAppIconInfo(deviceId, app.packageName, false, new IResponseHandler<ApiBaseResponse>() {
			@Override
			public void onStarted() {
			}

			@Override
			public void onSuccess(ApiBaseResponse dto) {
				// An unsuccessful reply means the icon is missing, so it is uploaded; a failed
				// request also leads to an upload.
				doSync(app, !dto.isSuccessful(), apps);
			}

			@Override
			public void onFailure(int statusCode, Throwable throwable) {
				doSync(app, true, apps);
			}
		});
	}
	
	/**
	 * Runs two steps for one app, an optional icon upload and the app record sync, and each
	 * completion bumps a shared counter, with a skipped upload counting at once. Success and
	 * failure both count, so an error in either step still lets the pass move on.
	 */
	private void doSync(final MdmControllerHolder.App app, boolean uploadIcon, final List<MdmControllerHolder.App> rest) {
		IRemoteMdmController mdmController = RemoteEndpointFactory.createMdmController(context);
		String iconData = MdmControllerHolder.toBase64(app);
		// A fresh counter for each app keeps counts from different apps apart.
		final Opt<Integer> stepsDone = Opt.of(0);
		if (uploadIcon) {
			mdmController.uploadIconData(app.packageName, iconData, false, new IResponseHandler<ApiBaseResponse>() {
				@Override
				public void onStarted() {
				}
				
				@Override
				public void onSuccess(ApiBaseResponse dto) {
					doSyncContinue(stepsDone, rest);
				}
				
				@Override
				public void onFailure(int statusCode, Throwable throwable) {
					doSyncContinue(stepsDone, rest);
				}
			});		
		} else {
			doSyncContinue(stepsDone, rest);
		}
		
		MdmInfoResponse.MdmApp mdmApp = Utils.toMdmApp(app);
		mdmController.syncApps(Arrays.asList(mdmApp), false, new IResponseHandler<Void>() {
				
			@Override
			public void onStarted() {
			}
			
			@Override
			public void onSuccess(Void dto) {
				doSyncContinue(stepsDone, rest);
			}
			
			@Override
			public void onFailure(int statusCode, Throwable throwable) {
				doSyncContinue(stepsDone, rest);
			}
		});
		
	}
	
	// the next app is synced once both the icon step and the app sync step have finished
	synchronized private void doSyncContinue(final Opt<Integer> stepsDone, final List<MdmControllerHolder.App> apps) {
		// synchronized keeps the increment and check together when both callbacks arrive on
		// different threads; only the second arrival, at count 2, starts the next app, so it
		// starts once.
		stepsDone.setValue(stepsDone.getValue() + 1);
		if (stepsDone.getValue() > 1) {
			doSync(apps);
		} 				
	}

}
