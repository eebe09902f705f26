package ru.rustore.sdk.pushclient;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int push_client_alert_dialog_button = 2131034737;
  }

  public static final class drawable {
    private drawable() {}

    public static int vkpns_default_notification_icon = 2131165388;
  }

  public static final class string {
    private string() {}

    public static int push_client_common_cancel = 2131755368;

    public static int push_client_common_close = 2131755369;

    public static int push_client_common_not_now = 2131755370;

    public static int push_client_common_ok = 2131755371;

    public static int push_client_default_open_error = 2131755372;

    public static int ru_store_push_client_background_work_unavailable_button = 2131755384;

    public static int ru_store_push_client_background_work_unavailable_text = 2131755385;

    public static int ru_store_push_client_background_work_unavailable_title = 2131755386;

    public static int ru_store_push_client_not_installed_button = 2131755387;

    public static int ru_store_push_client_not_installed_text = 2131755388;

    public static int ru_store_push_client_not_installed_title = 2131755389;

    public static int ru_store_push_client_outdated_button = 2131755390;

    public static int ru_store_push_client_outdated_text = 2131755391;

    public static int ru_store_push_client_outdated_title = 2131755392;

    public static int ru_store_push_client_unknown_feature_text = 2131755393;

    public static int ru_store_push_client_unknown_feature_title = 2131755394;

    public static int ru_store_push_client_user_unauthorized_button = 2131755395;

    public static int ru_store_push_client_user_unauthorized_text = 2131755396;

    public static int ru_store_push_client_user_unauthorized_title = 2131755397;

    public static int vkpns_default_notification_channel_name = 2131755432;
  }

  public static final class style {
    private style() {}

    public static int Theme_PushClient_Transparent = 2131821218;
  }
}
