package com.obvivio.app;

/** Resource IDs used by the app source code (mirrors the R class Gradle generates). */
public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int webview = 2131230921;
        public static int progress = 2131230850;
        public static int swipe = 2131230887;
        public static int offline = 2131230842;
        public static int retry = 2131230855;
        public static int splash = 2131230879;
        public static int btn_menu = 2131230793;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
    }

    public static final class color {
        private color() {
        }

        public static int splash_bg = 2131034212;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165300;
        public static int ic_stat_notify = 2131165302;
        public static int splash_logo = 2131165316;
        public static int fab_menu = 2131165290;
        public static int fab_share = 2131165291;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131689477;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131820544;
    }
}
