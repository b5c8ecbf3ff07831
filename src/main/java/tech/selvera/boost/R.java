package tech.selvera.boost;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {}
    }

    public static final class drawable {
        public static int google_g = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;
        public static int ic_tab_boost = 0x7f020002;
        public static int ic_tab_games = 0x7f020003;
        public static int ic_tab_home = 0x7f020004;
        public static int ic_tab_profile = 0x7f020005;
        public static int ic_tab_rooms = 0x7f020006;

        private drawable() {}
    }
}
