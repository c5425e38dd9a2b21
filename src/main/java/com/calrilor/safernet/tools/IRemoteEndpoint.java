/*
 * Declares asynchronous calls to the app's server. All but doFirebaseTokenRegister take an
 * IResponseHandler, whose type argument is the model handed to onSuccess, so results come back
 * through callbacks rather than return values. Implementations come from
 * RemoteEndpointFactory.create(Context), as HttpConnectionManager does when it files a debug
 * report.
 */
package com.calrilor.safernet.tools;

import android.location.Location;

import com.calrilor.safernet.MgrAddMemberActivity;
import com.calrilor.safernet.model.DeviceDto;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.request.SetProfileScheduleRuleReq;
import com.calrilor.safernet.model.response.AgeRangeFilterChangeResponse;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.AppVersionResponse;
import com.calrilor.safernet.model.response.AppsRestrictionsResponse;
import com.calrilor.safernet.model.response.AvatarListResponse;
import com.calrilor.safernet.model.response.BillingHistoryResponse;
import com.calrilor.safernet.model.response.BillingInformationResponse;
import com.calrilor.safernet.model.response.CalcResponse;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.NotificationListResponse;
import com.calrilor.safernet.model.response.PauseCheckResponse;
import com.calrilor.safernet.model.response.PlanListResponse;
import com.calrilor.safernet.model.response.ProfileActiviesResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.model.response.ProfileListResponse;
import com.calrilor.safernet.model.response.ProfileWhilteListResponse;
import com.calrilor.safernet.model.response.ScheduleChangeResponse;
import com.calrilor.safernet.model.response.SilentCatsAndAppBlockedResponse;
import com.calrilor.safernet.model.response.SilentNotificationConfigResponse;
import com.calrilor.safernet.model.response.TimezoneListResponse;
import com.calrilor.safernet.model.response.TryNowToPaidResponse;
import com.calrilor.safernet.model.response.UploadAvatarResponse;
import com.calrilor.safernet.model.response.UserDetailResponse;
import com.calrilor.safernet.model.response.WhiteListItemAddResponse;

import java.util.List;
import java.util.Map;

/**
 * Use this interface to integrate network service of the company
 */
public interface IRemoteEndpoint {

    void getTimezoneList(IResponseHandler<TimezoneListResponse> handler);

    /**
     * Reads the profile's whitelist as WhiteListItem entries, the same type doAddDomain and
     * doRemoveWhiteListItem take.
     */
    void getProfileWhilteList(ProfileDto profile, IResponseHandler<ProfileWhilteListResponse> handler);

    void doAddDomain(ProfileDto profile, ProfileWhilteListResponse.WhiteListItem addedDomain, IResponseHandler<WhiteListItemAddResponse> handler);

    void doRemoveWhiteListItem(ProfileDto profile, ProfileWhilteListResponse.WhiteListItem toRemove, IResponseHandler<ApiBaseResponse> handler);

    /**
     * Pause and resume share this one call, selected by isResumeAction; the handler's type
     * argument is Object, so no model class is involved.
     */
    void doPauseAndResume(ProfileDto profile, int minutes, boolean isResumeAction, IResponseHandler<Object> handler);

    /**
     * Handler typed Object: the response is not mapped to a specific model.
     */
    void doInform(String clientId, String tunnelIp, String serverIp, IResponseHandler<Object> handler);

    void doCheckPassword(String password, IResponseHandler<ApiBaseResponse> handler);

    void getProfileDevices(ProfileDto profile, IResponseHandler<DeviceListResponse> handler);

    /**
     * Delivers UserDetailResponse, while getUserDetails below delivers only an ApiBaseResponse.
     */
    void getUserDetail(IResponseHandler<UserDetailResponse> handler);

    void getUserDetails(IResponseHandler<ApiBaseResponse> handler);

    void doClearAllActivity(String profileId, String historyType, IResponseHandler<ApiBaseResponse> handler);

    void getDeviceUsable(DeviceDto device, IResponseHandler<ApiBaseResponse> handler);

    void doUpdateUserInfo(String firstName, String lastName, String phoneNumber, IResponseHandler<ApiBaseResponse> handler);

    void doUpdateLoginEmail(String email, IResponseHandler<ApiBaseResponse> handler);

    void doSignout(String profileId, String deviceId, String loginToken, IResponseHandler<ApiBaseResponse> handler);

    void doDeleteProfile(String profileId, IResponseHandler<ApiBaseResponse> handler);

    /**
     * The overload with a password delivers ApiBaseResponse; the one without delivers
     * PauseCheckResponse.
     */
    void getPauseInfo(int minutes, String password, IResponseHandler<ApiBaseResponse> handler);

    void getPauseInfo(int minutes, IResponseHandler<PauseCheckResponse> handler);

    void shouldContinueToVpnTunnel(IResponseHandler<ApiBaseResponse> handler);

    /**
     * A Void handler: onSuccess carries no data.
     */
    void notifyHandDisconnection(IResponseHandler<Void> handler);

    /**
     * Both overloads are paged by an int page and share the type string. This one narrows by
     * keyword and category, the other only by the filtered flag.
     */
    void getProfileActivites(ProfileDto profile, String type, int page, String keyword, AgeRangeFilterResponse.Category category, IResponseHandler<ProfileActiviesResponse> handler);

    void getProfileActivites(ProfileDto profile, String type, int page, boolean filtered, IResponseHandler<ProfileActiviesResponse> handler);

    void getProfileActivityDetails(ProfileDto profile, String domain, String date, String type, IResponseHandler<ProfileActiviesResponse> handler);

    /**
     * Paged by page number and page size.
     */
    void getNotificationsList(int page, int limit, IResponseHandler<NotificationListResponse> handler);

    void doRemoveNotification(NotificationListResponse.NotificationData notificationData, IResponseHandler<ApiBaseResponse> handler);

    void doRemoveActivity(String profileId, String domain, String date, String type, String activityIds, IResponseHandler<ApiBaseResponse> handler);

    /**
     * Results come back as a map from string keys to raw Object arrays, with no model class.
     */
    void getDailyUsages(ProfileDto profile, IResponseHandler<Map<String,Object[]>> handler);

    void tryNowToPaid(IResponseHandler<TryNowToPaidResponse> handler);

    /**
     * Filtering is set either per role with a category list, delivering
     * AgeRangeFilterChangeResponse, or by a single int level through doSetFilterLevel.
     */
    void doSetFilterLevelEx(ProfileDto profile, ProfileDetailResponse.Role role, List<AgeRangeFilterResponse.Category> categories, IResponseHandler<AgeRangeFilterChangeResponse> handler);

    void doSetFilterLevel(ProfileDto profile, int level, IResponseHandler<ApiBaseResponse> handler);

    void getAgeRangeFilterList(IResponseHandler<AgeRangeFilterResponse> handler);

    /**
     * One overload sends a timezone; the other sends the unlimited flag with the daily hours as a
     * double.
     */
    void doSetProfileConfig(ProfileDto profile, TimezoneListResponse.Timezone timezone, IResponseHandler<ApiBaseResponse> handler);

    void doSetProfileConfig(ProfileDto profile, boolean unlimited, double dailyHours, IResponseHandler<ApiBaseResponse> handler);

    void getProfiles(IResponseHandler<ProfileListResponse> handler);

    /**
     * The set, update and delete rule calls share SetProfileScheduleRuleReq as input and
     * ScheduleChangeResponse as result.
     */
    void doSetProfileRule(ProfileDto profile, SetProfileScheduleRuleReq rule, IResponseHandler<ScheduleChangeResponse> handler);

    void doUpdateProfileRule(ProfileDto profile, SetProfileScheduleRuleReq rule, IResponseHandler<ScheduleChangeResponse> handler);

    void doClearAllNotifications(IResponseHandler<ApiBaseResponse> handler);

    void isEmailValid(String email, IResponseHandler<ApiBaseResponse> handler);

    void doDelProfileRule(ProfileDto profile, SetProfileScheduleRuleReq rule, IResponseHandler<ScheduleChangeResponse> handler);

    /**
     * Locations come back as a list of raw Object arrays.
     */
    void getDeviceLocations(DeviceListResponse.Device device, IResponseHandler<List<Object[]>> handler);

    void getAppVersion(IResponseHandler<AppVersionResponse> handler);

    void getSilentCatsAndAppBlockedList(ProfileDto profile, IResponseHandler<SilentCatsAndAppBlockedResponse> handler);

    void doCancelSubscription(IResponseHandler<ApiBaseResponse> handler);

    void getPlanList(IResponseHandler<PlanListResponse> handler);

    /**
     * Device counts are ints, while the two payment amounts and the plan id are strings.
     */
    void doChangeSubsPlan(int addDevices, int totalDevices, String monthlyPay, String todayPay, String planId, IResponseHandler<ApiBaseResponse> handler);

    void getBillingInfo(IResponseHandler<BillingInformationResponse> handler);

    void getBillingHistory(IResponseHandler<BillingHistoryResponse> handler);

    /**
     * Takes the same addDevices and planId values that doChangeSubsPlan sends.
     */
    void getCalculateSubscriptionPlan(int addDevices, String planId, IResponseHandler<CalcResponse> handler);

    /**
     * Sends category ids as Long values with one silent flag for all of them;
     * getUnnotifiedCategories reads the setting back.
     */
    void setUnnotifiedCategories(ProfileDto profile, boolean silent, List<Long> categoryIds, IResponseHandler<Void> handler);

    void getUnnotifiedCategories(ProfileDto profile, IResponseHandler<SilentNotificationConfigResponse> handler);

    void doRequestLocation(DeviceListResponse.Device device, IResponseHandler<Void> handler);

    void getAvatarList(IResponseHandler<AvatarListResponse> handler);

    /**
     * The list overload sends blocked app ids and gets an ApiBaseResponse. The map overload sends
     * app id to Boolean and gets the same AppRestriction list that getAppsRestrictions returns.
     */
    void saveAppsRestrictions(ProfileDto profile, List<Long> blockedAppIds, IResponseHandler<ApiBaseResponse> handler);

    void saveAppsRestrictions(ProfileDto profile, Map<Long,Boolean> restrictions, IResponseHandler<List<AppsRestrictionsResponse.AppRestriction>> handler);

    void getAppsRestrictions(ProfileDto profile, IResponseHandler<List<AppsRestrictionsResponse.AppRestriction>> handler);

    /**
     * doUpdateMember takes the same fields plus the profileId of the member to change.
     */
    void doAddMember(String name, int ageRangeId, String avatarUrl, boolean admin, String email, String password, boolean useSameLogin, IResponseHandler<ApiBaseResponse> handler);

    void doUpdateMember(String profileId, String name, int ageRangeId, String avatarUrl, boolean admin, String email, String password, boolean useSameLogin, IResponseHandler<ApiBaseResponse> handler);

    void doSendNetUsage(boolean screenOn, String day, String clientId, long usageMs, IResponseHandler<Object> handler);

    void doBlockOrAllowApp(String action, long logId, String appName, ProfileDto profile, IResponseHandler<Void> handler);

    /**
     * The image travels as a String.
     */
    void doUploadAvatar(String image, IResponseHandler<UploadAvatarResponse> handler);

    void doRemoveAvatar(MgrAddMemberActivity.AvatarItem avatarItem, IResponseHandler<ApiBaseResponse> handler);

    void sendLocation(String providerName, Location location, boolean shouldUpdateProp, IResponseHandler<Void> handler);

    /**
     * The only method with no handler, so callers get neither a success nor a failure signal.
     */
    void doFirebaseTokenRegister(String clientId, String profileId, String pushToken);

    void getProfileDetail(ProfileDto profile, IResponseHandler<ProfileDetailResponse> handler);

    void doSetInternetProfile(ProfileDto profile, int state, IResponseHandler<ApiBaseResponse> handler);

    void doDeviceInetChange(DeviceListResponse.Device device, boolean state, IResponseHandler<ApiBaseResponse> handler);

    void setPausePermission(DeviceListResponse.Device device, int minutes, IResponseHandler<ApiBaseResponse> handler);

    void doUpdateDevice(ProfileDto profile, DeviceListResponse.Device device, String deviceName, IResponseHandler<ApiBaseResponse> handler);

    void doDeleteDevice(ProfileDto profile, DeviceListResponse.Device device, IResponseHandler<ApiBaseResponse> handler);

    void doUpdatePassword(String oldPassword, String newPassword, IResponseHandler<ApiBaseResponse> handler);

    void doResetPassword(String email, IResponseHandler<ApiBaseResponse> handler);

    void doLogin(String email, String password, IResponseHandler<LoginResponse> handler);

    /**
     * HttpConnectionManager calls this with a map describing a failed request, and a handler that
     * ignores every outcome.
     */
    void sendDebug(Object trace, IResponseHandler<Void> handler);

    void doBind(DeviceDto device, IResponseHandler<Void> handler);
}
