package pt.observador.mobile.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099840;
    public static int splashscreen_background = 2131100406;
    public static int splashscreen_statusbar_color = 2131100407;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_small_icon = 2131230959;
    public static int icon_radio = 2131230960;
    public static int node_modules_reactnativebouncycheckbox_build_dist_localassets_check = 2131231008;
    public static int node_modules_reactnativedynamicsearchbar_build_dist_localassets_clearicon = 2131231009;
    public static int node_modules_reactnativedynamicsearchbar_build_dist_localassets_cleariconwhite = 2131231010;
    public static int node_modules_reactnativedynamicsearchbar_build_dist_localassets_searchicon = 2131231011;
    public static int node_modules_reactnativedynamicsearchbar_build_dist_localassets_searchiconwhite = 2131231012;
    public static int node_modules_reactnativeratings_dist_images_airbnbstar = 2131231013;
    public static int node_modules_reactnativeratings_dist_images_airbnbstarselected = 2131231014;
    public static int node_modules_reactnativeratings_dist_images_bell = 2131231015;
    public static int node_modules_reactnativeratings_dist_images_heart = 2131231016;
    public static int node_modules_reactnativeratings_dist_images_rocket = 2131231017;
    public static int node_modules_reactnativeratings_dist_images_star = 2131231018;
    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 2131231019;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231020;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231021;
    public static int node_modules_rneui_base_node_modules_reactnativeratings_dist_images_airbnbstar = 2131231022;
    public static int node_modules_rneui_base_node_modules_reactnativeratings_dist_images_airbnbstarselected = 2131231023;
    public static int node_modules_rneui_base_node_modules_reactnativeratings_dist_images_bell = 2131231024;
    public static int node_modules_rneui_base_node_modules_reactnativeratings_dist_images_heart = 2131231025;
    public static int node_modules_rneui_base_node_modules_reactnativeratings_dist_images_rocket = 2131231026;
    public static int node_modules_rneui_base_node_modules_reactnativeratings_dist_images_star = 2131231027;
    public static int splashscreen = 2131231043;
    public static int splashscreen_image = 2131231044;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427384;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_foreground = 2131623937;
    public static int ic_launcher_round = 2131623938;
  }

  public static final class raw {
    private raw() {}

    public static int notification = 2131755012;
  }

  public static final class string {
    private string() {}

    public static int ads_application_id = 2131820572;
    public static int app_name = 2131820575;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131820611;
    public static int facebook_app_id = 2131820720;
    public static int facebook_client_token = 2131820721;
    public static int firebase_database_url = 2131820726;
    public static int gcm_defaultSenderId = 2131820727;
    public static int geo_api_key = 2131820729;
    public static int google_api_key = 2131820730;
    public static int google_app_id = 2131820731;
    public static int google_crash_reporting_api_key = 2131820732;
    public static int google_storage_bucket = 2131820733;
    public static int project_id = 2131820844;
  }

  public static final class style {
    private style() {}

    public static int Theme_App_SplashScreen = 2131886693;
  }

  public static final class xml {
    private xml() {}

    public static int automotive_app_desc = 2132017152;
    public static int data_extraction_rules = 2132017154;
  }
}
