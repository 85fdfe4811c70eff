package com.lorsatix.app;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 2131558428;
        public static int start_url = 2131558440;
        public static int current_url_endpoint = 2131558437;
        public static int update_url = 2131558446;
        public static int update_title = 2131558445;
        public static int update_message = 2131558444;
        public static int update_download = 2131558442;
        public static int update_later = 2131558443;
        public static int download_started = 2131558438;
        public static int choose_file = 2131558436;
        private string() {}
    }
    public static final class id {
        public static int web = 2131230902;
        public static int progress = 2131230832;
        public static int swipe = 2131230868;
        public static int root = 2131230839;
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher_round = 2131492867;
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        private mipmap() {}
    }
    public static final class drawable {
        public static int ic_launcher_monochrome = 2131165279;
        public static int splash_mark = 2131165294;
        private drawable() {}
    }
    public static final class xml {
        public static int network_security_config = 2131755009;
        public static int file_paths = 2131755008;
        private xml() {}
    }
    public static final class color {
        public static int brand_bg = 2131034145;
        public static int brand_gold = 2131034146;
        public static int brand_green = 2131034147;
        public static int brand_mint = 2131034148;
        private color() {}
    }
    public static final class style {
        public static int Theme_LorsaTix = 2131624209;
        public static int Theme_LorsaTix_Splash = 2131624210;
        private style() {}
    }
}
