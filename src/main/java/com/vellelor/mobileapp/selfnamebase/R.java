package com.vellelor.mobileapp.selfnamebase;

/**
 * The class R holds a static reference to all resources stored in sub-folders
 */
public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int notification_channels = 0x7f030000;
  }

  public static final class color {
    private color() {}

    public static int colorAccent = 0x7f06002d;
    public static int colorOverlay = 0x7f06002e;
    public static int colorPrimary = 0x7f06002f;
    public static int colorPrimaryDark = 0x7f060030;
  }

  public static final class drawable {
    private drawable() {}

    public static int icon = 0x7f0800a7;
  }

  public static final class id {
    private id() {}

    public static int layout = 0x7f0900e9;
    public static int splash = 0x7f090198;
    public static int webview = 0x7f0901ea;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001c;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110028;
    public static int content_description = 0x7f11003b;
    public static int default_web_client_id = 0x7f11003c;
    public static int fcm_group = 0x7f110043;
    public static int firebase_database_url = 0x7f110044;
    public static int gcm_defaultSenderId = 0x7f110045;
    public static int google_api_key = 0x7f110046;
    public static int google_app_id = 0x7f110047;
    public static int google_crash_reporting_api_key = 0x7f110048;
    public static int google_public_key = 0x7f110049;
    public static int google_storage_bucket = 0x7f11004a;
    public static int notice_download_body = 0x7f1100b1;
    public static int notice_download_completed = 0x7f1100b2;
    public static int notice_download_title = 0x7f1100b3;
    public static int notice_finish = 0x7f1100b4;
    public static int preference_name = 0x7f1100ba;
    public static int project_id = 0x7f1100bb;
    public static int share_app_not_installed = 0x7f1100c0;
    public static int share_title = 0x7f1100c1;
    public static int store_name = 0x7f1100c5;
    public static int url_scheme = 0x7f1100c6;
    public static int webview_url = 0x7f1100c7;
    public static int webview_url_org = 0x7f1100c8;
    public static int webview_url_test = 0x7f1100c9;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f120009;
  }

  public static final class xml {
    private xml() {}

    public static int file_provider_paths = 0x7f140000;
    public static int network_security_config = 0x7f140001;
  }
}
