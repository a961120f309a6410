package com.pelririo.nelkano.modular;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int nelkano_launcher_background = 2131099676;
    public static int nelkano_launch_window = 2131099675;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int nelkano_launcher = 2131361792;
    public static int nelkano_launcher_round = 2131361794;
    public static int nelkano_launcher_foreground = 2131361793;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Nelkano = 2131558409;
  }

  public static final class xml {
    private xml() {
    }

    public static int app_update_paths = 2131689472;
    public static int native_engine_paths = 2131689473;
    public static int nelkan_local_network = 2131689474;
    public static int ps1_card_share_paths = 2131689475;
  }

  public static final class string {
    private string() {
    }

    public static int google_app_id = 2131492912;
    public static int gcm_defaultSenderId = 2131492910;
    public static int google_api_key = 2131492911;
    public static int google_crash_reporting_api_key = 2131492913;
    public static int google_storage_bucket = 2131492914;
    public static int project_id = 2131492985;
    public static int app_name = 2131492867;
    public static int community_group_notification_title = 2131492895;
    public static int community_notification_channel = 2131492899;
    public static int community_notification_title = 2131492900;
    public static int community_notification_body = 2131492898;
    public static int community_notification_unavailable = 2131492901;
    public static int community_invitation_title = 2131492897;
    public static int community_invitation_body = 2131492896;
    public static int steam_library_loading = 2131492997;
    public static int steam_library_close = 2131492996;
    public static int steam_library_retry = 2131492999;
    public static int steam_library_account_error = 2131492994;
    public static int steam_library_storage_error = 2131493000;
    public static int steam_library_network_error = 2131492998;
    public static int steam_library_catalog_error = 2131492995;
  }
}
