package com.example.hellyonline;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        public static int ic_launcher_placeholder = 2131165333;
        public static int app_icon = 2131165304;
        public static int splash_background = 2131165415;
        public static int helly_logo = 2131165320;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class xml {
        private xml() { }
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }

    public static final class color {
        private color() { }
        public static int black = 2131034145;
        public static int purple_200 = 2131034872;
        public static int purple_500 = 2131034873;
        public static int purple_700 = 2131034874;
        public static int teal_200 = 2131034887;
        public static int teal_700 = 2131034888;
        public static int white = 2131034891;
    }

    public static final class string {
        private string() { }
        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() { }
        public static int Theme_HellyOnline = 2131755559;
        public static int Theme_HellyOnline_NoActionBar = 2131755560;
        public static int Theme_HellyOnline_SplashCompat = 2131755561;
        public static int Theme_Transparent = 2131755639;
    }
}
