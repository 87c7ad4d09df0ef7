package it.alsanor.qromo;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int accent = 2131034137;
        public static final int black = 2131034146;
        public static final int ic_launcher_background = 2131034230;
        public static final int primary = 2131034889;
        public static final int primaryDark = 2131034890;
        public static final int primaryLight = 2131034891;
        public static final int secondary = 2131034902;
        public static final int sun = 2131034908;
        public static final int white = 2131034924;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099729;
        public static final int activity_vertical_margin = 2131099730;
        public static final int status_bar_overlay_min_height = 2131100456;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int background_blue = 2131165310;
        public static final int ic_battery_charging = 2131165349;
        public static final int ic_battery_full = 2131165350;
        public static final int ic_battery_high = 2131165351;
        public static final int ic_battery_low = 2131165352;
        public static final int ic_battery_mid = 2131165353;
        public static final int ic_close_white = 2131165364;
        public static final int ic_launcher_background = 2131165369;
        public static final int ic_launcher_foreground = 2131165370;
        public static final int ic_stat_name = 2131165381;
        public static final int icon_navigation_color = 2131165384;
        public static final int icon_order = 2131165385;
        public static final int icon_pos = 2131165386;
        public static final int icon_settings = 2131165387;

        private drawable() {
        }
    }

    public static final class id {
        public static final int batteryIndicator = 2131296353;
        public static final int btnClose = 2131296364;
        public static final int clockIndicator = 2131296388;
        public static final int container = 2131296396;
        public static final int fragment_container_view = 2131296476;
        public static final int overlayView = 2131296627;
        public static final int previewView = 2131296645;
        public static final int progressBarSecondScreen = 2131296646;
        public static final int progressBarWebView = 2131296647;
        public static final int qrScannerContainer = 2131296650;
        public static final int statusBarOverlay = 2131296722;
        public static final int txtInstruction = 2131296789;
        public static final int webViewOrders = 2131296806;
        public static final int webViewSecondScreen = 2131296807;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_tab = 2131492894;
        public static final int fragment_orders = 2131492920;
        public static final int fragment_qr_scanner = 2131492921;
        public static final int presentation_second_screen = 2131492982;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int sound0 = 2131755009;
        public static final int sound1 = 2131755010;
        public static final int sound2 = 2131755011;
        public static final int sound3 = 2131755012;
        public static final int sound4 = 2131755013;
        public static final int sound5 = 2131755014;
        public static final int sound6 = 2131755015;
        public static final int sound7 = 2131755016;
        public static final int sound8 = 2131755017;
        public static final int sound9 = 2131755018;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820572;
        public static final int close_scanner = 2131820591;
        public static final int default_notification_channel_id = 2131820639;
        public static final int default_web_client_id = 2131820640;
        public static final int gcm_defaultSenderId = 2131820647;
        public static final int google_api_key = 2131820648;
        public static final int google_app_id = 2131820649;
        public static final int google_crash_reporting_api_key = 2131820650;
        public static final int google_storage_bucket = 2131820651;
        public static final int project_id = 2131820760;
        public static final int qr_scanner_instruction = 2131820761;
        public static final int title_activity_tab = 2131820769;

        private string() {
        }
    }

    public static final class style {
        public static final int App_Custom_Indicator = 2131886091;
        public static final int Theme_QromoSun = 2131886711;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132017152;
        public static final int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
