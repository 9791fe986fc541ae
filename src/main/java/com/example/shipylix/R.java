package com.example.shipylix;

/**
 * Auto-generated resource identifiers.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int purple_200 = 2131034188;
        public static int purple_500 = 2131034189;
        public static int purple_700 = 2131034190;
        public static int shipylix_blue = 2131034197;
        public static int teal_200 = 2131034204;
        public static int teal_700 = 2131034205;
        public static int white = 2131034208;
    }

    public static final class drawable {
        private drawable() {}

        public static int accept_button_background = 2131165264;
        public static int bottom_bar_background = 2131165265;
        public static int call_button_green = 2131165274;
        public static int call_button_red = 2131165275;
        public static int decline_button_background = 2131165276;
        public static int end_call_button_background = 2131165277;
        public static int ic_app_icon = 2131165278;
        public static int ic_call_accept = 2131165279;
        public static int ic_call_active = 2131165280;
        public static int ic_call_decline = 2131165285;
        public static int ic_call_end = 2131165287;
        public static int ic_call_end_white = 2131165288;
        public static int ic_call_white = 2131165289;
        public static int ic_launcher_background = 2131165290;
        public static int ic_launcher_foreground = 2131165291;
        public static int ic_shipylix_foreground = 2131165292;
        public static int modern_call_bar_background = 2131165293;
        public static int popup_background = 2131165307;
        public static int shipylix_logo = 2131165308;
        public static int timer_background = 2131165310;
    }

    public static final class id {
        private id() {}

        public static int active_call_section = 2131230785;
        public static int btn_accept_call = 2131230813;
        public static int btn_end_call = 2131230814;
        public static int btn_reject_call = 2131230815;
        public static int call_actions_section = 2131230819;
        public static int call_info_section = 2131230820;
        public static int splash_screen = 2131230972;
        public static int tv_active_phone_number = 2131231022;
        public static int tv_call_timer = 2131231023;
        public static int tv_phone_number = 2131231024;
        public static int webview = 2131231038;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int popup_call = 2131427366;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}

        public static int Theme_Shipylix = 2131624202;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
    }
}
