package com.renrira.grass;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int grass_navigation_bar_background = 2130837508;
    }

    public static final class drawable {
        private drawable() {}
        public static int back = 2130968576;
        public static int common_address = 2130968577;
        public static int common_bank = 2130968578;
        public static int common_chevron = 2130968579;
        public static int common_close = 2130968580;
        public static int common_copy = 2130968581;
        public static int common_edit = 2130968582;
        public static int common_identification = 2130968583;
        public static int common_phone = 2130968584;
        public static int custom_service_head = 2130968585;
        public static int custom_service_send_btn = 2130968586;
        public static int custom_service_tail = 2130968587;
        public static int grass_launcher_art = 2130968588;
        public static int ic_launcher_background = 2130968595;
        public static int ic_launcher_foreground = 2130968596;
        public static int login_apple = 2130968597;
        public static int login_phone = 2130968598;
        public static int login_wechat = 2130968599;
        public static int pay_alipay = 2130968613;
        public static int pay_wechat = 2130968614;
        public static int plane_demand_contacts = 2130968615;
        public static int plane_demand_curve_arrow = 2130968616;
        public static int plane_demand_icon_plane2 = 2130968617;
        public static int plane_demand_minigo = 2130968618;
        public static int plane_ticket_icon = 2130968619;
        public static int user_common_info = 2130968620;
        public static int user_customer_service = 2130968621;
        public static int user_feedback = 2130968622;
        public static int user_invoice = 2130968623;
        public static int user_settings = 2130968624;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_round_v8 = 2131230720;
        public static int ic_launcher_v8 = 2131230721;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296260;
    }

    public static final class style {
        private style() {}
        public static int Theme_Grasscompose = 2131361800;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
    }
}
