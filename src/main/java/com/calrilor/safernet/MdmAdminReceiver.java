/*
 * Receives device-admin state changes and passes each one to several places: listeners held in a
 * static list, the default sync message handler if one exists, and the remote MDM controller,
 * which is sent the new state. On Knox-capable devices, a license activation is also started when
 * the helper reports the permission as missing. Enabling and disabling each show a short toast
 * before this fan-out runs.
 */
package com.calrilor.safernet;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.calrilor.safernet.tools.IRemoteMdmController;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.MdmSyncMessageHander;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.holder.MdmHelper;

import java.util.LinkedList;
import java.util.List;

public class MdmAdminReceiver extends DeviceAdminReceiver {

    private Object lock = new Object();

    /**
     * Static, so registrations are shared by every receiver instance; a listener stays until
     * removed, and one added twice is notified twice.
     */
    private static List<IMdmStateListener> listeners = new LinkedList<>();
    public static void registerListener(IMdmStateListener listener){
        listeners.add(listener);
    }

    public static void removeListener(IMdmStateListener listener){
        listeners.remove(listener);
    }

    /**
     * state is true from onEnabled and false from onDisabled; the context is only used to reach
     * the application context.
     */
    private void fire( Context context, final boolean state ) {

        for( IMdmStateListener listener : listeners ) {
            // Each call is wrapped, so a throwing listener is logged and the remaining listeners
            // are still notified.
            try {
                listener.onMdmStateChanged( state );
            } catch (Exception e) {
                Utils.log("ERR-MDM", e);
            }
        }

        if( MdmSyncMessageHander.defaultInstance != null ) {
            if( state ) {
                MdmSyncMessageHander.defaultInstance.onMdmEnabled();
            } else {
                MdmSyncMessageHander.defaultInstance.onMdmEnableDenied();
            }
        }

        // The license activation check runs on both enable and disable, and activates only when
        // the permission is reported as not enabled.
        if( MdmHelper.isKnoxSupported() ) {

            MdmHelper helper = MdmHelper.create(context.getApplicationContext());

            if (!helper.isMdmPermissionEnabled("test-receiver")) {

                MdmHelper.activateLicense(context.getApplicationContext());
            }
        }


        // --- send sync info
        IRemoteMdmController mdmController = RemoteEndpointFactory.createMdmController(context.getApplicationContext());

        // The first argument is always true and the third always false; only the second carries
        // the new state, and the response is not acted on.
        mdmController.setMdmState(true, state, false, new IResponseHandler<Void>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(Void result) {

            }

            @Override
            public void onFailure(int statusCode, Throwable error) {

            }
        });
        // send sync info ---
    }

    void showToast(Context context, String msg) {
        String status = String.format("Vendor Device App Control (MDM): %s", msg);
        Toast.makeText(context, status, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // When the action matches the disable-request constant, the broadcast is aborted before
        // the superclass dispatches it to the callbacks below.
        if( action == DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED ) {
            abortBroadcast();
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        showToast(context, "enabled");
        fire( context, true );
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows this text to the user when they ask to remove admin rights.
        return "On Disable requested";
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        showToast(context, "Disabled");
        fire( context, false );
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
    }

    @Override
    public void onPasswordExpiring(Context context, Intent intent) {
    }


    /**
     * Implemented by callers of registerListener; state is true when admin was enabled and false
     * when it was disabled.
     */
    public interface IMdmStateListener {
        void onMdmStateChanged( boolean state);
    }
}
