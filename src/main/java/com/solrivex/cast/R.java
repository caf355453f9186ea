package com.solrivex.cast;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_back = 2131034193;
        public static int ic_clean = 2131034194;
        public static int ic_close = 2131034195;
        public static int ic_launcher = 2131034196;
        public static int ic_power = 2131034197;
        public static int ic_reload = 2131034198;
        public static int ic_subtitles = 2131034199;
        public static int ic_update = 2131034200;
        public static int ic_wifi = 2131034201;
        public static int splash_logo = 2131034214;
        public static int tv_banner = 2131034215;
    }
}
