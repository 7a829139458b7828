package com.welvitor.meeting;

public final class R {

    private R() {}

    public static final class color {
        public static int hh_bg = 0x7f050033;
        public static int hh_flame = 0x7f050034;
        public static int hh_flame_light = 0x7f050035;
        public static int hh_surface = 0x7f050036;
        public static int hh_text = 0x7f050037;
        public static int hh_text_dim = 0x7f050038;
        public static int ic_launcher_background = 0x7f05003b;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f07005d;
        public static int ic_stat_screen = 0x7f07005e;

        private drawable() {}
    }

    public static final class id {
        public static int btn_change_server = 0x7f080041;
        public static int btn_retry = 0x7f080042;
        public static int error_text = 0x7f080054;
        public static int error_view = 0x7f080055;
        public static int root = 0x7f08007a;
        public static int webview = 0x7f0800b7;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int channel_screen_name = 0x7f0d0024;
        public static int notif_stop = 0x7f0d0025;
        public static int notif_text = 0x7f0d0026;
        public static int notif_title = 0x7f0d0027;
        private string() {}
    }

    public static final class style {
        public static int Theme_WelvitorMeeting = 0x7f0e010a;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f100000;
        private xml() {}
    }
}
