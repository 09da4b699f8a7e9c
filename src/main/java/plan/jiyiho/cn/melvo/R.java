package plan.jiyiho.cn.melvo;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int splash_bg = 2130837513;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_am_lyrics = 2130968577;
        public static int ic_launcher_background = 2130968584;
        public static int ic_launcher_foreground = 2130968585;
        public static int ic_notif_heart_filled = 2130968586;
        public static int ic_notif_heart_outline = 2130968587;
        public static int ic_notif_next = 2130968588;
        public static int ic_notif_pause = 2130968589;
        public static int ic_notif_play = 2130968590;
        public static int ic_notif_prev = 2130968591;
        public static int ic_notif_queue = 2130968592;
        public static int ic_stat_melvo = 2130968593;
    }

    public static final class font {
        private font() {}

        public static int greatvibes = 2131034112;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {}

        public static int Theme_MELVO = 2131427343;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
    }
}
