/*
 * Declares callback-based calls for MDM data: reading a device's MdmInfoResponse and app icon
 * info, and pushing app lists, icons, app actions and state flags. Every result arrives through an
 * IResponseHandler.
 */
package com.calrilor.safernet.tools;

import com.calrilor.safernet.ZSafernetMgrMdmCtrlActivity;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;

import java.util.List;
import java.util.Map;

public interface IRemoteMdmController {

    void getAppIconInfo(String deviceId, String pkgId, boolean force, IResponseHandler<ApiBaseResponse> handler);

    void setMdmState(boolean supported, boolean enabled, IResponseHandler<Void> handler);

    /**
     * The same call as the overload above, plus the allowInternetSincePause flag.
     */
    void setMdmState(boolean supported, boolean enabled, boolean allowInternetSincePause, IResponseHandler<Void> handler);

    void sendAppAction(MdmInfoResponse.MdmApp app, Map<String, Object> params, IResponseHandler<MdmInfoResponse.MdmApp> handler);

    void setMdmStates(DeviceListResponse.Device device, ZSafernetMgrMdmCtrlActivity.MdmSaveValues values, IResponseHandler<Void> handler);

    void syncApps(List<MdmInfoResponse.MdmApp> apps, boolean byAdmin, IResponseHandler<Void> handler);

    void getMdmInformation(String deviceId, boolean notify, IResponseHandler<MdmInfoResponse> handler);

    void uploadIconData(String pkgId, String iconData, boolean byAdmin, IResponseHandler<ApiBaseResponse> handler);

    void sendActionBack(Map<String, Object> params, IResponseHandler<Void> handler);
}
