package com.renvonia.gateway;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background;

        private color() {
        }

        static {
            ic_launcher_background = 2130903055;
        }
    }

    public static final class drawable {
        public static int ic_launcher_fg;

        private drawable() {
        }

        static {
            ic_launcher_fg = 2131034139;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            ic_launcher = 2131296256;
            ic_launcher_round = 2131296257;
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId;
        public static int google_api_key;
        public static int google_app_id;
        public static int google_crash_reporting_api_key;
        public static int google_storage_bucket;
        public static int project_id;

        private string() {
        }

        static {
            gcm_defaultSenderId = 2131427360;
            google_api_key = 2131427361;
            google_app_id = 2131427362;
            google_crash_reporting_api_key = 2131427363;
            google_storage_bucket = 2131427364;
            project_id = 2131427426;
        }
    }
}
