package kg.delivery.redhouse.app;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 2131034145;
        public static int brand = 2131034146;
        public static int brand_dark = 2131034147;
        public static int divider = 2131034204;
        public static int st_border = 2131034881;
        public static int st_china = 2131034882;
        public static int st_crossed = 2131034883;
        public static int st_delivered = 2131034884;
        public static int st_ready = 2131034885;
        public static int st_warehouse = 2131034886;
        public static int text_main = 2131034893;
        public static int text_muted = 2131034894;
        public static int whatsapp = 2131034897;

        private color() {}
    }

    public static final class drawable {
        public static int badge_bg = 2131165305;
        public static int dot = 2131165319;
        public static int ic_stat_box = 2131165338;
        public static int logo = 2131165340;

        private drawable() {}
    }

    public static final class id {
        public static int announce_box = 2131230794;
        public static int badge = 2131230802;
        public static int banner = 2131230803;
        public static int banner_btn = 2131230804;
        public static int chips = 2131230823;
        public static int empty = 2131230877;
        public static int error = 2131230882;
        public static int lang = 2131230932;
        public static int list = 2131230940;
        public static int login = 2131230943;
        public static int login_layout = 2131230944;
        public static int meta = 2131230971;
        public static int password = 2131231043;
        public static int password_layout = 2131231044;
        public static int product = 2131231055;
        public static int progress = 2131231056;
        public static int search = 2131231080;
        public static int server = 2131231094;
        public static int server_layout = 2131231095;
        public static int sign_in = 2131231100;
        public static int support = 2131231129;
        public static int swipe = 2131231130;
        public static int toolbar = 2131231166;
        public static int track = 2131231170;

        private id() {}
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_packages = 2131427357;
        public static int item_package = 2131427376;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {}
    }

    public static final class string {
        public static int announce_channel = 2131689500;
        public static int announce_title = 2131689501;
        public static int announce_urgent = 2131689502;
        public static int app_name = 2131689503;
        public static int change_password_banner = 2131689518;
        public static int change_password_btn = 2131689519;
        public static int close = 2131689524;
        public static int copied = 2131689525;
        public static int copy_track = 2131689526;
        public static int empty = 2131689527;
        public static int empty_filter = 2131689528;
        public static int err_bad_credentials = 2131689529;
        public static int err_login_empty = 2131689530;
        public static int err_network = 2131689531;
        public static int err_no_access = 2131689532;
        public static int err_no_api = 2131689533;
        public static int err_no_server = 2131689534;
        public static int err_parse = 2131689535;
        public static int err_parse_packages = 2131689536;
        public static int err_parse_profile = 2131689537;
        public static int err_redirect = 2131689538;
        public static int err_save_session = 2131689539;
        public static int err_server = 2131689540;
        public static int err_server_http = 2131689541;
        public static int err_server_https = 2131689542;
        public static int err_session_ended = 2131689543;
        public static int err_temp_password = 2131689544;
        public static int field_arrival = 2131689550;
        public static int field_customer = 2131689551;
        public static int field_departed = 2131689552;
        public static int field_notes = 2131689553;
        public static int field_places = 2131689554;
        public static int field_volume = 2131689555;
        public static int field_weight = 2131689556;
        public static int filter_all = 2131689557;
        public static int filter_delivered = 2131689558;
        public static int filter_ready = 2131689559;
        public static int filter_transit = 2131689560;
        public static int language = 2131689564;
        public static int login = 2131689565;
        public static int login_subtitle = 2131689566;
        public static int login_title = 2131689567;
        public static int logout = 2131689568;
        public static int my_packages = 2131689669;
        public static int no_product = 2131689670;
        public static int no_track = 2131689671;
        public static int notif_changed_many = 2131689672;
        public static int notif_channel = 2131689673;
        public static int notif_channel_desc = 2131689674;
        public static int notif_more = 2131689675;
        public static int notif_open_app = 2131689676;
        public static int notif_parcel = 2131689677;
        public static int notif_ready_many = 2131689678;
        public static int notif_signin_text = 2131689679;
        public static int notif_signin_title = 2131689680;
        public static int open_site = 2131689681;
        public static int password = 2131689682;
        public static int pull_to_retry = 2131689688;
        public static int relogin_toast = 2131689689;
        public static int search = 2131689690;
        public static int server = 2131689695;
        public static int server_hint = 2131689696;
        public static int short_china = 2131689697;
        public static int sign_in = 2131689700;
        public static int stage_border = 2131689701;
        public static int stage_china = 2131689702;
        public static int stage_crossed = 2131689703;
        public static int stage_delivered = 2131689704;
        public static int stage_ready = 2131689705;
        public static int subtitle_ready = 2131689707;
        public static int subtitle_transit = 2131689708;
        public static int support = 2131689709;
        public static int support_login = 2131689710;
        public static int unit_kg = 2131689711;
        public static int unit_m3 = 2131689712;
        public static int unit_places_short = 2131689713;
        public static int update_channel = 2131689714;
        public static int update_text = 2131689715;
        public static int update_title = 2131689716;
        public static int where_is = 2131689717;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;

        private style() {}
    }

    public static final class xml {
        public static int locales_config = 2131886080;
        public static int network_security_config = 2131886081;
        public static int network_security_config_http = 2131886082;

        private xml() {}
    }
}
