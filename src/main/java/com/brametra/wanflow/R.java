package com.brametra.wanflow;

public final class R {

  private R() {
  }

  public static final class anim {
    private anim() {
    }

    public static int bar_animation = 2130837516;
  }

  public static final class color {
    private color() {
    }

    public static int black = 2131034145;

    public static int colorPrimary = 2131034160;

    public static int connected_green = 2131034161;

    public static int dark_text = 2131034162;

    public static int disconnected_gray = 2131034205;

    public static int ic_launcher_background = 2131034212;

    public static int light_gray = 2131034213;

    public static int primary = 2131034870;

    public static int privacy_border = 2131034879;

    public static int privacy_icon_bg = 2131034880;

    public static int privacy_ripple_blue = 2131034881;

    public static int privacy_ripple_light = 2131034882;

    public static int privacy_text_body = 2131034883;

    public static int privacy_text_muted = 2131034884;

    public static int privacy_text_title = 2131034885;

    public static int purple_200 = 2131034886;

    public static int purple_500 = 2131034887;

    public static int purple_700 = 2131034888;

    public static int teal_200 = 2131034901;

    public static int teal_700 = 2131034902;

    public static int white = 2131034905;
  }

  public static final class dimen {
    private dimen() {
    }

    public static int activity_horizontal_margin = 2131099729;

    public static int activity_vertical_margin = 2131099730;

    public static int chart_text_size = 2131099735;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int app_logo = 2131165304;

    public static int bg_admin_role = 2131165307;

    public static int bg_privacy_btn_primary = 2131165308;

    public static int bg_privacy_btn_secondary = 2131165309;

    public static int bg_privacy_dialog_card = 2131165310;

    public static int bg_privacy_icon_circle = 2131165311;

    public static int bg_status_current = 2131165312;

    public static int bg_status_offline = 2131165313;

    public static int bg_status_online = 2131165314;

    public static int bg_user_role = 2131165315;

    public static int card_background = 2131165324;

    public static int default_flag = 2131165325;

    public static int divider = 2131165331;

    public static int download_box_background = 2131165332;

    public static int flag_background = 2131165333;

    public static int ic_announcement = 2131165334;

    public static int ic_back = 2131165336;

    public static int ic_calendar = 2131165337;

    public static int ic_close_black = 2131165346;

    public static int ic_dashboard_black_24dp = 2131165347;

    public static int ic_device = 2131165348;

    public static int ic_device_android = 2131165349;

    public static int ic_device_ios = 2131165350;

    public static int ic_device_ipad = 2131165351;

    public static int ic_device_macos = 2131165352;

    public static int ic_device_windows = 2131165353;

    public static int ic_dns = 2131165354;

    public static int ic_download = 2131165355;

    public static int ic_empty_device = 2131165356;

    public static int ic_filter = 2131165357;

    public static int ic_home_black_24dp = 2131165358;

    public static int ic_home_selected = 2131165359;

    public static int ic_home_unselected = 2131165360;

    public static int ic_launcher_background = 2131165362;

    public static int ic_launcher_foreground = 2131165363;

    public static int ic_log = 2131165364;

    public static int ic_logout = 2131165365;

    public static int ic_no_data = 2131165373;

    public static int ic_notifications_black_24dp = 2131165374;

    public static int ic_privacy = 2131165375;

    public static int ic_right_arrow = 2131165376;

    public static int ic_saas_selected = 2131165377;

    public static int ic_saas_unselected = 2131165378;

    public static int ic_security = 2131165380;

    public static int ic_selected = 2131165381;

    public static int ic_server = 2131165382;

    public static int ic_service_data = 2131165383;

    public static int ic_service_fee = 2131165384;

    public static int ic_service_usage = 2131165385;

    public static int ic_settings_selected = 2131165386;

    public static int ic_settings_unselected = 2131165387;

    public static int ic_smart_routing = 2131165388;

    public static int ic_stats = 2131165389;

    public static int ic_traffic_analysis = 2131165390;

    public static int ic_unselected = 2131165391;

    public static int ic_upload = 2131165392;

    public static int ic_usage = 2131165393;

    public static int ic_user = 2131165394;

    public static int ic_version = 2131165395;

    public static int item_divider = 2131165397;

    public static int launch_background = 2131165398;

    public static int progress_circular = 2131165471;

    public static int rounded_rect_blue = 2131165472;

    public static int security_box_background = 2131165473;

    public static int selector_home = 2131165474;

    public static int selector_saas = 2131165475;

    public static int selector_settings = 2131165476;

    public static int service_data_icon_background = 2131165477;

    public static int service_usage_icon_background = 2131165478;

    public static int settings_icon_background = 2131165479;

    public static int switch_selector = 2131165480;

    public static int switch_thumb = 2131165481;

    public static int switch_thumb_custom = 2131165482;

    public static int switch_thumb_ios = 2131165483;

    public static int switch_track_custom = 2131165484;

    public static int switch_track_ios = 2131165485;

    public static int switch_track_off = 2131165486;

    public static int switch_track_on = 2131165487;

    public static int traffic_analysis_icon_background = 2131165491;

    public static int upload_box_background = 2131165492;

    public static int us_flag = 2131165493;

    public static int user_badge_background = 2131165494;

    public static int user_icon_background = 2131165495;

    public static int wanflow_icon_main = 2131165496;
  }

  public static final class id {
    private id() {
    }

    public static int bottom_nav_spacer = 2131230818;

    public static int btn_agree = 2131230823;

    public static int btn_back = 2131230824;

    public static int btn_disagree = 2131230825;

    public static int btn_login = 2131230826;

    public static int btn_logout = 2131230827;

    public static int button_reload = 2131230829;

    public static int button_start = 2131230830;

    public static int button_stop = 2131230831;

    public static int cancelDownloadButton = 2131230834;

    public static int card_download = 2131230836;

    public static int card_server_info = 2131230837;

    public static int card_service_rule = 2131230838;

    public static int card_service_status = 2131230839;

    public static int card_singbox_info = 2131230840;

    public static int card_upload = 2131230841;

    public static int cb_agree_terms = 2131230843;

    public static int chart_container = 2131230852;

    public static int cl_announcement = 2131230857;

    public static int cl_app_version = 2131230858;

    public static int cl_device_management = 2131230859;

    public static int cl_privacy_policy = 2131230860;

    public static int cl_remote_dns = 2131230861;

    public static int cl_service_terms = 2131230862;

    public static int cl_smart_routing = 2131230863;

    public static int cl_top_bar = 2131230864;

    public static int cl_usage_log = 2131230865;

    public static int cl_vpn_core = 2131230866;

    public static int cv_cpe_device = 2131230889;

    public static int cv_employee_auth = 2131230890;

    public static int cv_saas_bandwidth = 2131230891;

    public static int cv_saas_service = 2131230892;

    public static int cv_service_usage = 2131230893;

    public static int cv_traffic_analysis = 2131230894;

    public static int device_icon = 2131230907;

    public static int device_id = 2131230908;

    public static int device_name = 2131230909;

    public static int device_status = 2131230910;

    public static int devices_recycler_view = 2131230911;

    public static int divider = 2131230920;

    public static int downloadCardView = 2131230921;

    public static int downloadPercentTextView = 2131230922;

    public static int downloadProgressBar = 2131230923;

    public static int downloadStatusTextView = 2131230924;

    public static int empty_view = 2131230943;

    public static int et_password = 2131230949;

    public static int et_username = 2131230950;

    public static int fl_flag_container = 2131230965;

    public static int fragment_container = 2131230969;

    public static int header_layout = 2131230982;

    public static int include = 2131230998;

    public static int iv_announcement_arrow = 2131231006;

    public static int iv_announcement_icon = 2131231007;

    public static int iv_arrow = 2131231008;

    public static int iv_device_arrow = 2131231009;

    public static int iv_device_icon = 2131231010;

    public static int iv_dns_icon = 2131231011;

    public static int iv_flag = 2131231012;

    public static int iv_icon = 2131231013;

    public static int iv_log_arrow = 2131231014;

    public static int iv_log_icon = 2131231015;

    public static int iv_logo = 2131231016;

    public static int iv_privacy_arrow = 2131231017;

    public static int iv_privacy_icon = 2131231018;

    public static int iv_rule_icon = 2131231019;

    public static int iv_security = 2131231020;

    public static int iv_selected = 2131231021;

    public static int iv_server_arrow = 2131231022;

    public static int iv_service_terms_arrow = 2131231023;

    public static int iv_service_terms_icon = 2131231024;

    public static int iv_service_usage_icon = 2131231025;

    public static int iv_smart_routing_icon = 2131231026;

    public static int iv_traffic_analysis_icon = 2131231027;

    public static int iv_user_icon = 2131231028;

    public static int iv_version_icon = 2131231029;

    public static int layout_traffic = 2131231034;

    public static int ll_service_data = 2131231043;

    public static int ll_terms = 2131231044;

    public static int ll_user_info = 2131231045;

    public static int logoImageView = 2131231047;

    public static int nav_view = 2131231111;

    public static int navigation_home = 2131231119;

    public static int navigation_saas = 2131231120;

    public static int navigation_settings = 2131231121;

    public static int progressBar = 2131231168;

    public static int progressBar_loading = 2131231169;

    public static int progress_bar = 2131231170;

    public static int progress_loading = 2131231173;

    public static int radio_select = 2131231175;

    public static int recycler_view_nodes = 2131231178;

    public static int recycler_view_rules = 2131231179;

    public static int sloganTextView = 2131231224;

    public static int swipe_refresh_layout = 2131231253;

    public static int switch_dns = 2131231254;

    public static int switch_option = 2131231255;

    public static int switch_rule = 2131231256;

    public static int switch_service = 2131231257;

    public static int switch_smart_routing = 2131231258;

    public static int switch_vpn_core = 2131231259;

    public static int tab_layout = 2131231261;

    public static int text_arch_info = 2131231282;

    public static int text_dashboard = 2131231283;

    public static int text_notifications = 2131231287;

    public static int text_status = 2131231288;

    public static int text_title = 2131231289;

    public static int til_password = 2131231296;

    public static int til_username = 2131231297;

    public static int titleTextView = 2131231301;

    public static int title_text = 2131231303;

    public static int toolbar = 2131231305;

    public static int tv_app_name = 2131231320;

    public static int tv_avatar_initial = 2131231321;

    public static int tv_company = 2131231322;

    public static int tv_connection_status = 2131231323;

    public static int tv_cpe_device_count = 2131231324;

    public static int tv_download_speed = 2131231325;

    public static int tv_employee_auth_count = 2131231326;

    public static int tv_expiry_date = 2131231327;

    public static int tv_expiry_label = 2131231328;

    public static int tv_loading_text = 2131231329;

    public static int tv_no_data = 2131231330;

    public static int tv_node_name = 2131231331;

    public static int tv_privacy_policy = 2131231332;

    public static int tv_region = 2131231333;

    public static int tv_rule_count = 2131231334;

    public static int tv_rule_info = 2131231335;

    public static int tv_rule_label = 2131231336;

    public static int tv_rule_name = 2131231337;

    public static int tv_rule_type = 2131231338;

    public static int tv_saas_credit_count = 2131231339;

    public static int tv_saas_service_count = 2131231340;

    public static int tv_security_mode = 2131231341;

    public static int tv_server_location = 2131231342;

    public static int tv_server_name = 2131231343;

    public static int tv_service_status_label = 2131231344;

    public static int tv_service_usage_title = 2131231345;

    public static int tv_singbox_conn_in = 2131231346;

    public static int tv_singbox_conn_out = 2131231347;

    public static int tv_singbox_downlink = 2131231348;

    public static int tv_singbox_downlink_total = 2131231349;

    public static int tv_singbox_memory = 2131231350;

    public static int tv_singbox_uplink = 2131231351;

    public static int tv_singbox_uplink_total = 2131231352;

    public static int tv_terms_content = 2131231353;

    public static int tv_title = 2131231354;

    public static int tv_traffic_analysis_title = 2131231355;

    public static int tv_upload_speed = 2131231356;

    public static int tv_user_agreement = 2131231357;

    public static int tv_user_email = 2131231358;

    public static int tv_user_email_label = 2131231359;

    public static int tv_user_type = 2131231360;

    public static int tv_version = 2131231361;

    public static int tv_version_number = 2131231362;

    public static int view_no_data = 2131231370;

    public static int webView = 2131231379;

    public static int webView_privacy = 2131231380;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_device_management = 2131427356;

    public static int activity_face_verify = 2131427357;

    public static int activity_launcher = 2131427358;

    public static int activity_login = 2131427359;

    public static int activity_main = 2131427360;

    public static int activity_node_selection = 2131427361;

    public static int activity_rule_package = 2131427362;

    public static int activity_saas_rule = 2131427363;

    public static int activity_webview = 2131427364;

    public static int dialog_privacy_policy = 2131427381;

    public static int dialog_privacy_policy_agreement = 2131427382;

    public static int fragment_dashboard = 2131427383;

    public static int fragment_device_management = 2131427384;

    public static int fragment_home = 2131427385;

    public static int fragment_notifications = 2131427386;

    public static int fragment_saas = 2131427387;

    public static int fragment_settings = 2131427388;

    public static int item_device = 2131427391;

    public static int item_node = 2131427392;

    public static int item_rule_package = 2131427393;

    public static int item_saas_rule = 2131427394;

    public static int item_settings_arrow = 2131427395;

    public static int item_settings_switch = 2131427396;

    public static int item_settings_user = 2131427397;

    public static int item_settings_version = 2131427398;
  }

  public static final class menu {
    private menu() {
    }

    public static int bottom_nav_menu = 2131558400;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;

    public static int wanflowi_icon_android = 2131623939;

    public static int wanflowi_icon_ios = 2131623940;

    public static int wanflowi_icon_ipad = 2131623941;

    public static int wanflowi_icon_macos = 2131623942;

    public static int wanflowi_icon_win = 2131623943;
  }

  public static final class string {
    private string() {
    }

    public static int admin_label = 2131755035;

    public static int agree_to_terms = 2131755036;

    public static int and = 2131755037;

    public static int app_logo = 2131755039;

    public static int app_name = 2131755040;

    public static int app_slogan = 2131755041;

    public static int app_version = 2131755042;

    public static int australia = 2131755044;

    public static int back = 2131755045;

    public static int background_image = 2131755046;

    public static int company_name = 2131755064;

    public static int connected = 2131755065;

    public static int cpe_device = 2131755066;

    public static int device_current = 2131755068;

    public static int device_info_format = 2131755069;

    public static int device_management = 2131755070;

    public static int device_management_title = 2131755071;

    public static int device_offline = 2131755072;

    public static int device_online = 2131755073;

    public static int direct_broadcast = 2131755074;

    public static int download = 2131755075;

    public static int employee_auth = 2131755076;

    public static int expiry_date = 2131755079;

    public static int home_title = 2131755084;

    public static int hong_kong = 2131755085;

    public static int japan = 2131755088;

    public static int kbps = 2131755089;

    public static int latest_announcements = 2131755090;

    public static int library_not_loaded = 2131755091;

    public static int loading = 2131755092;

    public static int login = 2131755093;

    public static int login_error = 2131755094;

    public static int logout = 2131755095;

    public static int network_error = 2131755198;

    public static int no_data = 2131755199;

    public static int no_rules_available = 2131755200;

    public static int node_selection_title = 2131755201;

    public static int north_america = 2131755202;

    public static int not_connected = 2131755203;

    public static int ok = 2131755204;

    public static int password = 2131755205;

    public static int password_empty = 2131755206;

    public static int please_agree_terms = 2131755212;

    public static int please_check_network = 2131755213;

    public static int please_login = 2131755214;

    public static int please_login_first = 2131755215;

    public static int press_again_to_exit = 2131755216;

    public static int privacy_policy = 2131755217;

    public static int privacy_policy_short = 2131755218;

    public static int privacy_welcome_title = 2131755219;

    public static int reload_config = 2131755220;

    public static int remote_dns = 2131755221;

    public static int retry = 2131755222;

    public static int rule_selection = 2131755223;

    public static int saas_bandwidth = 2131755224;

    public static int saas_service = 2131755225;

    public static int saas_service_default = 2131755226;

    public static int saas_service_info = 2131755227;

    public static int saas_service_type = 2131755228;

    public static int saas_title = 2131755229;

    public static int security_mode = 2131755234;

    public static int server_info = 2131755235;

    public static int server_location = 2131755236;

    public static int service_data = 2131755237;

    public static int service_expiry = 2131755238;

    public static int service_rule = 2131755239;

    public static int service_status = 2131755240;

    public static int service_terms = 2131755241;

    public static int service_usage = 2131755242;

    public static int settings_title = 2131755243;

    public static int smart_routing = 2131755246;

    public static int start_service = 2131755247;

    public static int stop_service = 2131755249;

    public static int tab_month = 2131755250;

    public static int tab_today = 2131755251;

    public static int tab_week = 2131755252;

    public static int title_dashboard = 2131755253;

    public static int title_home = 2131755254;

    public static int title_notifications = 2131755255;

    public static int title_saas = 2131755256;

    public static int title_settings = 2131755257;

    public static int traffic_analysis = 2131755258;

    public static int upload = 2131755259;

    public static int usage_log = 2131755260;

    public static int user_agreement = 2131755261;

    public static int user_label = 2131755262;

    public static int username = 2131755263;

    public static int username_empty = 2131755264;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_OSDWAN_NoActionBar = 2131821172;

    public static int Theme_WanFlow_NoActionBar = 2131821173;

    public static int Theme_万联SDWAN = 2131821174;
  }

  public static final class xml {
    private xml() {
    }

    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;

    public static int file_paths = 2131951618;

    public static int network_security_config = 2131951619;
  }
}
