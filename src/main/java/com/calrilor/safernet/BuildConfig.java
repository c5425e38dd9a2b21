package com.calrilor.safernet;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calrilor.safernet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normal";
  public static final int VERSION_CODE = 270;
  public static final String VERSION_NAME = "1.0.14";
  public static final String AVATAR_URL = "https://app-proto.vendor.example/bundles/web/assets/img/avatars/avatar{0}.jpg";
  public static final String BUILD_NOTE = "";
  public static final boolean openvpn3 = true;
  public static final String APP_API_URL = "https://app-proto.vendor.example/api/";
  public static final String APP_SERVER_URL = "https://app-proto.vendor.example/network-manager/dns/device";
  public static final String APP_SERVER_MDM_CTRL = "https://app-proto.vendor.example/vendor-auth/h-auth/modules/vendor-mod-mdm/mdm/device/{deviceId}/app/{suffix}";
  public static final String APP_SERVER_MDM_APP_ICON = "https://s3.us-east-2.amazonaws.com/vendor.example/appicons/80x80/{filename}";
  public static final String APP_SERVER_DBG_URL = "https://test-app.vendor.example/network-manager/dns/device/error-trace";
  public static final String HTTP_HOST = "app.vendor.example";
}
