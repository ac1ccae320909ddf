package com.rennevan.qxjy;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f020006;
        public static int bg_fab_circle = 0x7f020002;
        public static int bg_fab_circle_off = 0x7f020003;
        public static int bg_btn_outline = 0x7f020001;
        public static int bg_badge_circle = 0x7f020000;
        public static int bg_toast_card = 0x7f020005;
        public static int bg_refresh_hint = 0x7f020004;

        private drawable() {}
    }

    public static final class id {
        public static int fab_net = 0x7f030003;
        public static int dlg_sw_net = 0x7f030002;
        public static int dlg_net_state = 0x7f030001;
        public static int dlg_btn_close = 0x7f030000;

        private id() {}
    }

    public static final class layout {
        public static int fab_net = 0x7f040000;
        public static int net_dialog = 0x7f040001;
        public static int toast_hint = 0x7f040002;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f050000;

        private string() {}
    }

    public static final class color {
        public static int net_switch_track = 0x7f010001;
        public static int net_switch_thumb = 0x7f010000;

        private color() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f060000;

        private xml() {}
    }
}
