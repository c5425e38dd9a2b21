/*
 * Implements IRemoteEndpoint by turning each call into one request: body() gathers the named
 * arguments into an ordered map, and post() joins apiUrl() with the call's path, adds
 * authHeaders() and hands the map, the expected response class and the caller's handler to a new
 * HttpConnectionManager. The API URL, token and client id are read again on every request, so a
 * changed property or a new login takes effect on the next call without a new instance. doSignout
 * and sendDebug build their request themselves, getProfiles wraps the caller's handler to update
 * the stored login, and doFirebaseTokenRegister supplies its own handler.
 */
package com.calrilor.safernet.tools;

import android.content.Context;
import android.location.Location;

import com.calrilor.safernet.BuildConfig;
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The company's network service over HTTP. Each call POSTs its arguments as one JSON object to its
 * own path under the API URL, with the stored login's token as a header once the user is logged in.
 */
public class RemoteEndpoint implements IRemoteEndpoint {

    /**
     * System property that points the API at another server, e.g. "http://127.0.0.1:8080/api/".
     * The MDM and error-trace URLs then go to that server too. Unset, BuildConfig's URLs are used.
     */
    public static final String API_URL_PROPERTY = "safernet.api.url";

    /**
     * Used for the storage lookups and handed to every HttpConnectionManager this class creates.
     */
    private final Context ctx;

    public RemoteEndpoint(Context ctx) {
        this.ctx = ctx;
    }

    static String apiUrl() {
        String url = System.getProperty(API_URL_PROPERTY, BuildConfig.APP_API_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * A BuildConfig URL moved to the scheme, host and port of the API URL when the property is set:
     * "https://app-proto.vendor.example/x/y" with "http://127.0.0.1:8080/api/" gives
     * "http://127.0.0.1:8080/x/y".
     */
    static String onApiServer(String url) {
        // Read without a default: when the property is unset the URL comes back unchanged and
        // BuildConfig's server is kept.
        String api = System.getProperty(API_URL_PROPERTY);
        if (api == null) {
            return url;
        }
        String origin = api.replaceFirst("^(\\w+://[^/]+).*$", "$1");
        // Only the leading scheme and host of url are replaced; its path and query stay, and a url
        // with no scheme comes back as it is.
        return url.replaceFirst("^\\w+://[^/]+", origin);
    }

    /** Keys and values in turn: body("profileId", "12", "page", 1). */
    static Map<String, Object> body(Object... keysAndValues) {
        // A LinkedHashMap keeps the pairs in the order given; a repeated key keeps its first
        // position but takes the later value, and null values stay in the map as entries.
        Map<String, Object> map = new LinkedHashMap<>();
        // Expects an even count with a String at each even index: an odd count throws
        // ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
        // ClassCastException. No arguments give the empty map that the parameterless calls send.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The stored login's token, or no header before login. */
    static Header[] authHeaders(Context ctx) {
        LoginResponse login = Space.storage.getActiveLoginResponse(ctx);
        // A stored login without a token is treated like no login, so no header is sent rather
        // than one with nothing after "Bearer ".
        if (login == null || Utils.isEmptyString(login.token)) {
            return null;
        }
        // E.g. token "abc" gives the header Authorization: Bearer abc.
        return new Header[]{new Header("Authorization", "Bearer " + login.token)};
    }

    private <T> void post(String path, Map<String, Object> body, Class<?> responseType, IResponseHandler<T> handler) {
        // A new manager per request. responseType is not tied to T, which lets calls whose
        // handlers expect generic lists or maps pass the raw List.class or Map.class.
        new HttpConnectionManager(ctx, responseType).post(apiUrl() + path, body, authHeaders(ctx), handler);
    }

    private String clientId() {
        // Read from storage on each call rather than kept in a field, so a client id stored later
        // is picked up.
        return Space.storage.getClientId(ctx);
    }

    @Override
    public void getTimezoneList(IResponseHandler<TimezoneListResponse> handler) {
        post("timezones", body(), TimezoneListResponse.class, handler);
    }

    @Override
    public void getProfileWhilteList(ProfileDto profile, IResponseHandler<ProfileWhilteListResponse> handler) {
        // Like every call that takes a ProfileDto, this reads profile.profileId before anything is
        // sent, so a null profile throws NullPointerException and no request is made.
        post("profile/whitelist", body("profileId", profile.profileId), ProfileWhilteListResponse.class, handler);
    }

    @Override
    public void doAddDomain(ProfileDto profile, ProfileWhilteListResponse.WhiteListItem addedDomain, IResponseHandler<WhiteListItemAddResponse> handler) {
        // The item is put in the body whole, with its domain and action; the entry the server
        // created comes back in WhiteListItemAddResponse.item.
        post("profile/whitelist/add", body("profileId", profile.profileId, "item", addedDomain), WhiteListItemAddResponse.class, handler);
    }

    @Override
    public void doRemoveWhiteListItem(ProfileDto profile, ProfileWhilteListResponse.WhiteListItem toRemove, IResponseHandler<ApiBaseResponse> handler) {
        post("profile/whitelist/remove", body("profileId", profile.profileId, "item", toRemove), ApiBaseResponse.class, handler);
    }

    @Override
    public void doPauseAndResume(ProfileDto profile, int minutes, boolean isResumeAction, IResponseHandler<Object> handler) {
        // One path serves both pausing and resuming, told apart by the resume flag; the device's
        // client id is added from storage.
        post("profile/pause", body("profileId", profile.profileId, "clientId", clientId(), "minutes", minutes, "resume", isResumeAction), Object.class, handler);
    }

    @Override
    public void doInform(String clientId, String tunnelIp, String serverIp, IResponseHandler<Object> handler) {
        // Takes the client id as an argument instead of reading it from storage as the pause and
        // location calls do.
        post("device/inform", body("clientId", clientId, "tunnelIp", tunnelIp, "serverIp", serverIp), Object.class, handler);
    }

    @Override
    public void doCheckPassword(String password, IResponseHandler<ApiBaseResponse> handler) {
        post("user/check-password", body("password", password), ApiBaseResponse.class, handler);
    }

    @Override
    public void getProfileDevices(ProfileDto profile, IResponseHandler<DeviceListResponse> handler) {
        post("profile/devices", body("profileId", profile.profileId), DeviceListResponse.class, handler);
    }

    @Override
    public void getUserDetail(IResponseHandler<UserDetailResponse> handler) {
        // Differs from getUserDetails below: this posts to "user/detail" and parses the holder's
        // fields into UserDetailResponse.
        post("user/detail", body(), UserDetailResponse.class, handler);
    }

    @Override
    public void getUserDetails(IResponseHandler<ApiBaseResponse> handler) {
        // Posts to "user/details" and reads only the base response.
        post("user/details", body(), ApiBaseResponse.class, handler);
    }

    @Override
    public void doClearAllActivity(String profileId, String historyType, IResponseHandler<ApiBaseResponse> handler) {
        post("profile/activities/clear", body("profileId", profileId, "type", historyType), ApiBaseResponse.class, handler);
    }

    @Override
    public void getDeviceUsable(DeviceDto device, IResponseHandler<ApiBaseResponse> handler) {
        post("device/usable", body("device", device), ApiBaseResponse.class, handler);
    }

    @Override
    public void doUpdateUserInfo(String firstName, String lastName, String phoneNumber, IResponseHandler<ApiBaseResponse> handler) {
        post("user/update", body("firstName", firstName, "lastName", lastName, "phoneNumber", phoneNumber), ApiBaseResponse.class, handler);
    }

    @Override
    public void doUpdateLoginEmail(String email, IResponseHandler<ApiBaseResponse> handler) {
        post("user/email", body("email", email), ApiBaseResponse.class, handler);
    }

    /** Authorised by the token given, as the device's own log out sends it after the login is cleared. */
    @Override
    public void doSignout(String profileId, String deviceId, String loginToken, IResponseHandler<ApiBaseResponse> handler) {
        // Skips post() so the header carries loginToken itself instead of whatever authHeaders
        // finds in storage.
        new HttpConnectionManager(ctx, ApiBaseResponse.class).post(apiUrl() + "device/signout", body("profileId", profileId, "deviceId", deviceId),
                new Header[]{new Header("Authorization", "Bearer " + loginToken)}, handler);
    }

    @Override
    public void doDeleteProfile(String profileId, IResponseHandler<ApiBaseResponse> handler) {
        post("profile/delete", body("profileId", profileId), ApiBaseResponse.class, handler);
    }

    @Override
    public void getPauseInfo(int minutes, String password, IResponseHandler<ApiBaseResponse> handler) {
        // Same name as the overload below but a different path: with a password it goes to
        // "pause/password" and reads only the base response.
        post("pause/password", body("clientId", clientId(), "minutes", minutes, "password", password), ApiBaseResponse.class, handler);
    }

    @Override
    public void getPauseInfo(int minutes, IResponseHandler<PauseCheckResponse> handler) {
        // Without a password it asks "pause/check" and parses the answer as PauseCheckResponse.
        post("pause/check", body("clientId", clientId(), "minutes", minutes), PauseCheckResponse.class, handler);
    }

    @Override
    public void shouldContinueToVpnTunnel(IResponseHandler<ApiBaseResponse> handler) {
        post("device/continue", body("clientId", clientId()), ApiBaseResponse.class, handler);
    }

    @Override
    public void notifyHandDisconnection(IResponseHandler<Void> handler) {
        post("device/hand-disconnection", body("clientId", clientId()), Void.class, handler);
    }

    @Override
    public void getProfileActivites(ProfileDto profile, String type, int page, String keyword, AgeRangeFilterResponse.Category category, IResponseHandler<ProfileActiviesResponse> handler) {
        // With a null category "categoryId" is still sent, with a null value, because body() keeps
        // null entries.
        post("profile/activities", body("profileId", profile.profileId, "type", type, "page", page, "keyword", keyword,
                "categoryId", category != null ? category.id : null), ProfileActiviesResponse.class, handler);
    }

    @Override
    public void getProfileActivites(ProfileDto profile, String type, int page, boolean filtered, IResponseHandler<ProfileActiviesResponse> handler) {
        // The overload without keyword or category goes to "profile/activities/all" and sends a
        // filtered flag instead.
        post("profile/activities/all", body("profileId", profile.profileId, "type", type, "page", page, "filtered", filtered), ProfileActiviesResponse.class, handler);
    }

    @Override
    public void getProfileActivityDetails(ProfileDto profile, String domain, String date, String type, IResponseHandler<ProfileActiviesResponse> handler) {
        post("profile/activities/details", body("profileId", profile.profileId, "domain", domain, "date", date, "type", type), ProfileActiviesResponse.class, handler);
    }

    @Override
    public void getNotificationsList(int page, int limit, IResponseHandler<NotificationListResponse> handler) {
        post("notifications", body("page", page, "limit", limit), NotificationListResponse.class, handler);
    }

    @Override
    public void doRemoveNotification(NotificationListResponse.NotificationData notificationData, IResponseHandler<ApiBaseResponse> handler) {
        post("notifications/remove", body("notification", notificationData), ApiBaseResponse.class, handler);
    }

    @Override
    public void doRemoveActivity(String profileId, String domain, String date, String type, String activityIds, IResponseHandler<ApiBaseResponse> handler) {
        // activityIds is one String, sent under "ids" exactly as given.
        post("profile/activities/remove", body("profileId", profileId, "domain", domain, "date", date, "type", type, "ids", activityIds), ApiBaseResponse.class, handler);
    }

    @Override
    public void getDailyUsages(ProfileDto profile, IResponseHandler<Map<String, Object[]>> handler) {
        // Passes the raw Map.class because a class literal cannot name Map<String, Object[]>; the
        // List.class calls below do the same for their list handlers.
        post("profiles/daily-usages", body("profileId", profile.profileId), Map.class, handler);
    }

    @Override
    public void tryNowToPaid(IResponseHandler<TryNowToPaidResponse> handler) {
        post("billing/try-now", body(), TryNowToPaidResponse.class, handler);
    }

    @Override
    public void doSetFilterLevelEx(ProfileDto profile, ProfileDetailResponse.Role role, List<AgeRangeFilterResponse.Category> categories, IResponseHandler<AgeRangeFilterChangeResponse> handler) {
        // Sends the role and the full chosen category list to the custom-level path;
        // doSetFilterLevel below sends only a numeric level.
        post("profile/filter-level/custom", body("profileId", profile.profileId, "role", role, "categories", categories), AgeRangeFilterChangeResponse.class, handler);
    }

    @Override
    public void doSetFilterLevel(ProfileDto profile, int level, IResponseHandler<ApiBaseResponse> handler) {
        post("profile/filter-level", body("profileId", profile.profileId, "level", level), ApiBaseResponse.class, handler);
    }

    @Override
    public void getAgeRangeFilterList(IResponseHandler<AgeRangeFilterResponse> handler) {
        post("age-ranges", body(), AgeRangeFilterResponse.class, handler);
    }

    @Override
    public void doSetProfileConfig(ProfileDto profile, TimezoneListResponse.Timezone timezone, IResponseHandler<ApiBaseResponse> handler) {
        // The two doSetProfileConfig overloads go to different paths; this one sends the whole
        // Timezone object, whose only field is its full label.
        post("profile/timezone", body("profileId", profile.profileId, "timezone", timezone), ApiBaseResponse.class, handler);
    }

    @Override
    public void doSetProfileConfig(ProfileDto profile, boolean unlimited, double dailyHours, IResponseHandler<ApiBaseResponse> handler) {
        // Both values are always sent, so dailyHours goes out even when unlimited is true.
        post("profile/time-limit", body("profileId", profile.profileId, "unlimited", unlimited, "dailyHours", dailyHours), ApiBaseResponse.class, handler);
    }

    /**
     * The answer also carries the account's plan, which is copied into the stored login so that a
     * plan changed elsewhere (e.g. paid in the browser) is seen by Utils.isFreemium.
     */
    @Override
    public void getProfiles(final IResponseHandler<ProfileListResponse> handler) {
        // Posts with a wrapping handler so the stored login can be updated before the caller hears
        // of success.
        post("profiles", body(), ProfileListResponse.class, new IResponseHandler<ProfileListResponse>() {
            @Override
            public Parser<ProfileListResponse> getParser() {
                // Parsing is left to the caller's handler, so the wrapper changes nothing about
                // how the answer is read.
                return handler.getParser();
            }

            @Override
            public void onStarted() {
                handler.onStarted();
            }

            @Override
            public void onStarted(ICancellable cancellable) {
                handler.onStarted(cancellable);
            }

            @Override
            public void onSuccess(ProfileListResponse response) {
                LoginResponse login = Space.storage.getActiveLoginResponse(ctx);
                // The plan is copied only when a login is stored and the answer is successful and
                // names a plan; in every other case storage is left as it was.
                if (login != null && response != null && response.isSuccessful() && response.planId != null) {
                    login.planId = response.planId;
                    // Saved before handler.onSuccess runs, so a caller's handler that reads the
                    // stored login already sees the new plan.
                    Space.storage.setActiveLoginResponse(login, ctx);
                }
                handler.onSuccess(response);
            }

            @Override
            public void onFailure(int code, Throwable throwable) {
                // Failures pass through unchanged and leave the stored login untouched.
                handler.onFailure(code, throwable);
            }
        });
    }

    @Override
    public void doSetProfileRule(ProfileDto profile, SetProfileScheduleRuleReq rule, IResponseHandler<ScheduleChangeResponse> handler) {
        // Set, update and delete send the same rule object to three paths and all parse
        // ScheduleChangeResponse.
        post("profile/schedule/set", body("profileId", profile.profileId, "rule", rule), ScheduleChangeResponse.class, handler);
    }

    @Override
    public void doUpdateProfileRule(ProfileDto profile, SetProfileScheduleRuleReq rule, IResponseHandler<ScheduleChangeResponse> handler) {
        post("profile/schedule/update", body("profileId", profile.profileId, "rule", rule), ScheduleChangeResponse.class, handler);
    }

    @Override
    public void doClearAllNotifications(IResponseHandler<ApiBaseResponse> handler) {
        post("notifications/clear", body(), ApiBaseResponse.class, handler);
    }

    @Override
    public void isEmailValid(String email, IResponseHandler<ApiBaseResponse> handler) {
        post("user/email-valid", body("email", email), ApiBaseResponse.class, handler);
    }

    @Override
    public void doDelProfileRule(ProfileDto profile, SetProfileScheduleRuleReq rule, IResponseHandler<ScheduleChangeResponse> handler) {
        post("profile/schedule/delete", body("profileId", profile.profileId, "rule", rule), ScheduleChangeResponse.class, handler);
    }

    @Override
    public void getDeviceLocations(DeviceListResponse.Device device, IResponseHandler<List<Object[]>> handler) {
        // Only the device id is sent; the answer is parsed with the raw List class into lists of
        // Object arrays.
        post("device/locations", body("deviceId", device.deviceId), List.class, handler);
    }

    @Override
    public void getAppVersion(IResponseHandler<AppVersionResponse> handler) {
        post("app/version", body(), AppVersionResponse.class, handler);
    }

    @Override
    public void getSilentCatsAndAppBlockedList(ProfileDto profile, IResponseHandler<SilentCatsAndAppBlockedResponse> handler) {
        post("profile/silent-cats-apps", body("profileId", profile.profileId), SilentCatsAndAppBlockedResponse.class, handler);
    }

    @Override
    public void doCancelSubscription(IResponseHandler<ApiBaseResponse> handler) {
        post("billing/cancel", body(), ApiBaseResponse.class, handler);
    }

    @Override
    public void getPlanList(IResponseHandler<PlanListResponse> handler) {
        post("billing/plans", body(), PlanListResponse.class, handler);
    }

    /** Called with the devices to add, the new device total, the two prices shown and the plan id. */
    @Override
    public void doChangeSubsPlan(int addDevices, int totalDevices, String monthlyPay, String todayPay, String planId, IResponseHandler<ApiBaseResponse> handler) {
        // The two prices are passed as the Strings the caller already has, not as numbers.
        post("billing/change-plan", body("addDevices", addDevices, "totalDevices", totalDevices, "monthlyPay", monthlyPay,
                "todayPay", todayPay, "planId", planId), ApiBaseResponse.class, handler);
    }

    @Override
    public void getBillingInfo(IResponseHandler<BillingInformationResponse> handler) {
        post("billing/info", body(), BillingInformationResponse.class, handler);
    }

    @Override
    public void getBillingHistory(IResponseHandler<BillingHistoryResponse> handler) {
        post("billing/history", body(), BillingHistoryResponse.class, handler);
    }

    @Override
    public void getCalculateSubscriptionPlan(int addDevices, String planId, IResponseHandler<CalcResponse> handler) {
        post("billing/calculate", body("addDevices", addDevices, "planId", planId), CalcResponse.class, handler);
    }

    /** silent: no notifications at all; categoryIds: the categories not to be notified of. */
    @Override
    public void setUnnotifiedCategories(ProfileDto profile, boolean silent, List<Long> categoryIds, IResponseHandler<Void> handler) {
        // Sends the ids under "catIds", the same name that getUnnotifiedCategories reads back into
        // SilentNotificationConfigResponse.catIds.
        post("profile/notification-config/save", body("profileId", profile.profileId, "silent", silent, "catIds", categoryIds), Void.class, handler);
    }

    @Override
    public void getUnnotifiedCategories(ProfileDto profile, IResponseHandler<SilentNotificationConfigResponse> handler) {
        post("profile/notification-config", body("profileId", profile.profileId), SilentNotificationConfigResponse.class, handler);
    }

    @Override
    public void doRequestLocation(DeviceListResponse.Device device, IResponseHandler<Void> handler) {
        post("device/request-location", body("deviceId", device.deviceId), Void.class, handler);
    }

    @Override
    public void getAvatarList(IResponseHandler<AvatarListResponse> handler) {
        post("avatars", body(), AvatarListResponse.class, handler);
    }

    @Override
    public void saveAppsRestrictions(ProfileDto profile, List<Long> blockedAppIds, IResponseHandler<ApiBaseResponse> handler) {
        // This overload sends only the blocked app ids to "profile/apps/blocked" and reads the
        // base response; the one below sends an id-to-allowed map and gets the saved restrictions
        // back.
        post("profile/apps/blocked", body("profileId", profile.profileId, "appIds", blockedAppIds), ApiBaseResponse.class, handler);
    }

    /** restrictions: app id to allowed. */
    @Override
    public void saveAppsRestrictions(ProfileDto profile, Map<Long, Boolean> restrictions, IResponseHandler<List<AppsRestrictionsResponse.AppRestriction>> handler) {
        post("profile/apps/save", body("profileId", profile.profileId, "apps", restrictions), List.class, handler);
    }

    @Override
    public void getAppsRestrictions(ProfileDto profile, IResponseHandler<List<AppsRestrictionsResponse.AppRestriction>> handler) {
        post("profile/apps", body("profileId", profile.profileId), List.class, handler);
    }

    /** Called with the name, the age range id, the avatar URL and, for an admin, its login. */
    @Override
    public void doAddMember(String name, int ageRangeId, String avatarUrl, boolean admin, String email, String password, boolean useSameLogin, IResponseHandler<ApiBaseResponse> handler) {
        // The name goes out as "title" and ageRangeId as "roleId"; the body keys, not the
        // parameter names, are what the server receives. email, password and useSameLogin are sent
        // even when admin is false.
        post("profile/add", body("title", name, "roleId", ageRangeId, "avatar", avatarUrl, "admin", admin, "email", email,
                "password", password, "useSameLogin", useSameLogin), ApiBaseResponse.class, handler);
    }

    @Override
    public void doUpdateMember(String profileId, String name, int ageRangeId, String avatarUrl, boolean admin, String email, String password, boolean useSameLogin, IResponseHandler<ApiBaseResponse> handler) {
        // Same keys as doAddMember with profileId added first.
        post("profile/update", body("profileId", profileId, "title", name, "roleId", ageRangeId, "avatar", avatarUrl, "admin", admin,
                "email", email, "password", password, "useSameLogin", useSameLogin), ApiBaseResponse.class, handler);
    }

    /** screenOn: usage goes on; day: "yyyy-MM-dd"; usageMs: the time used since the last report. */
    @Override
    public void doSendNetUsage(boolean screenOn, String day, String clientId, long usageMs, IResponseHandler<Object> handler) {
        // usageMs goes out under "usage", and the client id comes from the caller rather than from
        // storage.
        post("device/usage", body("screenOn", screenOn, "day", day, "clientId", clientId, "usage", usageMs), Object.class, handler);
    }

    /** action: "block" or "allow"; logId: the activity row of the app. */
    @Override
    public void doBlockOrAllowApp(String action, long logId, String appName, ProfileDto profile, IResponseHandler<Void> handler) {
        // The app is identified both by its activity row, as logId, and by appName.
        post("profile/apps/action", body("profileId", profile.profileId, "action", action, "logId", logId, "appName", appName), Void.class, handler);
    }

    /** image: the picture as Base64 PNG. */
    @Override
    public void doUploadAvatar(String image, IResponseHandler<UploadAvatarResponse> handler) {
        post("avatars/upload", body("image", image), UploadAvatarResponse.class, handler);
    }

    @Override
    public void doRemoveAvatar(MgrAddMemberActivity.AvatarItem avatarItem, IResponseHandler<ApiBaseResponse> handler) {
        // Reads avatarItem.item.id, so an AvatarItem whose item is null throws before any request
        // is made.
        post("avatars/remove", body("avatarId", avatarItem.item.id, "url", avatarItem.url), ApiBaseResponse.class, handler);
    }

    @Override
    public void sendLocation(String providerName, Location location, boolean shouldUpdateProp, IResponseHandler<Void> handler) {
        // The Location is read field by field: latitude and longitude in degrees, accuracy in
        // metres and time in milliseconds since the epoch, as Android's Location gives them; a
        // null location throws here.
        post("device/location", body("clientId", clientId(), "provider", providerName, "latitude", location.getLatitude(),
                "longitude", location.getLongitude(), "accuracy", location.getAccuracy(), "time", location.getTime(),
                "update", shouldUpdateProp), Void.class, handler);
    }

    /** Called with this device's id, the profile on it (or "") and the push token (or ""). */
    @Override
    public void doFirebaseTokenRegister(String clientId, String profileId, String pushToken) {
        // No handler comes from the caller, so this one is supplied: success is ignored and a
        // failure is only logged under "ERR".
        post("device/push-token", body("clientId", clientId, "profileId", profileId, "token", pushToken), Void.class, new IResponseHandler<Void>() {
            @Override
            public Parser<Void> getParser() {
                // Parser lookup and onStarted with a cancellable go to ResponseHandlerDefaults, as
                // for a handler with no parsing or cancel handling of its own.
                return ResponseHandlerDefaults.getParser(this);
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onStarted(ICancellable cancellable) {
                ResponseHandlerDefaults.onStarted(this, cancellable);
            }

            @Override
            public void onSuccess(Void response) {
            }

            @Override
            public void onFailure(int code, Throwable throwable) {
                Utils.log("ERR", throwable);
            }
        });
    }

    @Override
    public void getProfileDetail(ProfileDto profile, IResponseHandler<ProfileDetailResponse> handler) {
        post("profile/detail", body("profileId", profile.profileId), ProfileDetailResponse.class, handler);
    }

    /** state: 1 internet on, 0 off. */
    @Override
    public void doSetInternetProfile(ProfileDto profile, int state, IResponseHandler<ApiBaseResponse> handler) {
        // The profile switch sends an int state, while doDeviceInetChange below sends a boolean.
        post("profile/internet", body("profileId", profile.profileId, "internet", state), ApiBaseResponse.class, handler);
    }

    @Override
    public void doDeviceInetChange(DeviceListResponse.Device device, boolean state, IResponseHandler<ApiBaseResponse> handler) {
        post("device/internet", body("deviceId", device.deviceId, "internet", state), ApiBaseResponse.class, handler);
    }

    @Override
    public void setPausePermission(DeviceListResponse.Device device, int minutes, IResponseHandler<ApiBaseResponse> handler) {
        post("device/pause-permission", body("deviceId", device.deviceId, "minutes", minutes), ApiBaseResponse.class, handler);
    }

    @Override
    public void doUpdateDevice(ProfileDto profile, DeviceListResponse.Device device, String deviceName, IResponseHandler<ApiBaseResponse> handler) {
        post("device/rename", body("profileId", profile.profileId, "deviceId", device.deviceId, "name", deviceName), ApiBaseResponse.class, handler);
    }

    @Override
    public void doDeleteDevice(ProfileDto profile, DeviceListResponse.Device device, IResponseHandler<ApiBaseResponse> handler) {
        post("device/delete", body("profileId", profile.profileId, "deviceId", device.deviceId), ApiBaseResponse.class, handler);
    }

    @Override
    public void doUpdatePassword(String oldPassword, String newPassword, IResponseHandler<ApiBaseResponse> handler) {
        post("user/password", body("oldPassword", oldPassword, "newPassword", newPassword), ApiBaseResponse.class, handler);
    }

    @Override
    public void doResetPassword(String email, IResponseHandler<ApiBaseResponse> handler) {
        post("user/reset-password", body("email", email), ApiBaseResponse.class, handler);
    }

    @Override
    public void doLogin(String email, String password, IResponseHandler<LoginResponse> handler) {
        // Built through post() like the other calls, so if a token is still stored it is sent with
        // the login request too.
        post("login", body("email", email, "password", password), LoginResponse.class, handler);
    }

    /** A failed request's trace, to the error-trace URL (whose own failures are not reported). */
    @Override
    public void sendDebug(Object trace, IResponseHandler<Void> handler) {
        // Posts the trace object itself instead of a body() map, and takes its URL through
        // onApiServer rather than apiUrl(), so it follows the property's server but keeps
        // BuildConfig's path.
        new HttpConnectionManager(ctx, Void.class).post(onApiServer(BuildConfig.APP_SERVER_DBG_URL), trace, authHeaders(ctx), handler);
    }

    @Override
    public void doBind(DeviceDto device, IResponseHandler<Void> handler) {
        // Sends the DeviceDto whole under "device", as getDeviceUsable does.
        post("device/bind", body("device", device), Void.class, handler);
    }
}
