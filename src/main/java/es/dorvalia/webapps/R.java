package es.dorvalia.webapps;

public final class R {

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f020000;
        public static int ic_stat_webapp = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f040000;
    }

    private R() {
    }
}
