package com.calrilor.safernet.tools;

import android.content.Context;

import com.calrilor.safernet.BuildConfig;
import com.calrilor.safernet.ZSafernetMgrMdmCtrlActivity;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;

import java.util.List;
import java.util.Map;

/**
 * The company's device app control (MDM) service. Each call POSTs its arguments as JSON to
 * BuildConfig.APP_SERVER_MDM_CTRL with the device's id and the call's own suffix filled in; the
 * device is this one unless the call names another.
 */
public class RemoteMdmController implements IRemoteMdmController {

    private final Context ctx;

    public RemoteMdmController(Context ctx) {
        this.ctx = ctx;
    }

    private <T> void post(String deviceId, String suffix, Map<String, Object> body, Class<?> responseType, IResponseHandler<T> handler) {
        if (deviceId == null) {
            deviceId = Space.storage.getClientId(ctx);
        }
        String url = RemoteEndpoint.onApiServer(BuildConfig.APP_SERVER_MDM_CTRL)
                .replace("{deviceId}", deviceId).replace("{suffix}", suffix);
        new HttpConnectionManager(ctx, responseType).post(url, body, RemoteEndpoint.authHeaders(ctx), handler);
    }

    /** Called with this device's id and a package: successful when the server has its icon. */
    @Override
    public void getAppIconInfo(String deviceId, String pkgId, boolean force, IResponseHandler<ApiBaseResponse> handler) {
        post(deviceId, "icon-info", RemoteEndpoint.body("pkgId", pkgId, "force", force), ApiBaseResponse.class, handler);
    }

    /** supported: the device can do MDM; enabled: the device admin is on. */
    @Override
    public void setMdmState(boolean supported, boolean enabled, IResponseHandler<Void> handler) {
        setMdmState(supported, enabled, false, handler);
    }

    @Override
    public void setMdmState(boolean supported, boolean enabled, boolean allowInternetSincePause, IResponseHandler<Void> handler) {
        post(null, "state", RemoteEndpoint.body("supported", supported, "enabled", enabled,
                "allowInternetSincePause", allowInternetSincePause), Void.class, handler);
    }

    /** params: "action-type" ("run-state" or "uninstall"), "pkg-id" and, for run-state, "state". */
    @Override
    public void sendAppAction(MdmInfoResponse.MdmApp app, Map<String, Object> params, IResponseHandler<MdmInfoResponse.MdmApp> handler) {
        post(app.deviceId, "action", RemoteEndpoint.body("appId", app.id, "params", params), MdmInfoResponse.MdmApp.class, handler);
    }

    @Override
    public void setMdmStates(DeviceListResponse.Device device, ZSafernetMgrMdmCtrlActivity.MdmSaveValues values, IResponseHandler<Void> handler) {
        post(device.deviceId, "states", RemoteEndpoint.body("values", values), Void.class, handler);
    }

    @Override
    public void syncApps(List<MdmInfoResponse.MdmApp> apps, boolean byAdmin, IResponseHandler<Void> handler) {
        post(null, "sync", RemoteEndpoint.body("apps", apps, "byAdmin", byAdmin), Void.class, handler);
    }

    /** deviceId null: this device. */
    @Override
    public void getMdmInformation(String deviceId, boolean notify, IResponseHandler<MdmInfoResponse> handler) {
        post(deviceId, "info", RemoteEndpoint.body("notify", notify), MdmInfoResponse.class, handler);
    }

    /** iconData: the app's icon as Base64 PNG. */
    @Override
    public void uploadIconData(String pkgId, String iconData, boolean byAdmin, IResponseHandler<ApiBaseResponse> handler) {
        post(null, "icon", RemoteEndpoint.body("pkgId", pkgId, "iconData", iconData, "byAdmin", byAdmin), ApiBaseResponse.class, handler);
    }

    /** params: the pushed action, after this device carried it out. */
    @Override
    public void sendActionBack(Map<String, Object> params, IResponseHandler<Void> handler) {
        post(null, "action-back", RemoteEndpoint.body("params", params), Void.class, handler);
    }
}
