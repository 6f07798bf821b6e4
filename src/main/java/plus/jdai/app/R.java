package plus.jdai.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int app_background = 2130837506;
        public static int brand_text = 2130837507;
        public static int muted_text = 2130837510;
        public static int progress = 2130837513;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_icon = 2130968576;
        public static int startup_background = 2130968596;

        private drawable() {
        }
    }

    public static final class id {
        public static int browser_button = 2131034152;
        public static int error_message = 2131034156;
        public static int error_panel = 2131034157;
        public static int progress_bar = 2131034170;
        public static int retry_button = 2131034171;
        public static int root = 2131034174;
        public static int startup_message = 2131034175;
        public static int startup_panel = 2131034176;
        public static int web_view = 2131034195;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131165184;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131230721;
        public static int browser_download = 2131230722;
        public static int cannot_open_link = 2131230730;
        public static int load_failed = 2131230731;
        public static int load_timed_out = 2131230732;
        public static int open_browser = 2131230733;
        public static int opening = 2131230734;
        public static int page_released = 2131230735;
        public static int picker_unavailable = 2131230736;
        public static int retry = 2131230737;
        public static int secure_connection_failed = 2131230738;
        public static int slow_connection = 2131230739;
        public static int tagline = 2131230741;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131296256;
        public static int AppThemeBase = 2131296257;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131427328;
        public static int poster_paths = 2131427329;

        private xml() {
        }
    }
}
