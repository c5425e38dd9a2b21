package com.calrilor.safernet.tools;

import com.calrilor.safernet.ZSafernetMgrMdmCtrlActivity;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;

import java.util.List;
import java.util.Map;

public interface IRemoteMdmController {

    void getAppIconInfo(String appName, String appId, boolean force, IResponseHandler<ApiBaseResponse> handler);

    void setMdmState(boolean state, boolean notify, IResponseHandler<Void> handler);

    void setMdmState(boolean state, boolean notify, boolean allowInternetSincePause, IResponseHandler<Void> handler);

    void sendAppAction(MdmInfoResponse.MdmApp app, Map<String, Object> transientObjects, IResponseHandler<MdmInfoResponse.MdmApp> handler);

    void setMdmStates(DeviceListResponse.Device device, ZSafernetMgrMdmCtrlActivity.MdmSaveValues mdmValues, IResponseHandler<Void> handler);

    void syncApps(List<MdmInfoResponse.MdmApp> apps, boolean byAdmin, IResponseHandler<Void> handler);

    void getMdmInformation(String deviceId, boolean notify, IResponseHandler<MdmInfoResponse> handler);

    void uploadIconData(String appName, String iconData, boolean byAdmin, IResponseHandler<ApiBaseResponse> handler);

    void sendActionBack(Map<String, Object> transientObjects, IResponseHandler<Void> handler);
}
