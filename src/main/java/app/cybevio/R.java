package app.cybevio;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f060019;
        public static int bg = 0x7f060022;
        public static int panel = 0x7f06004d;
        public static int text = 0x7f060062;
        public static int text_dim = 0x7f060063;
        private color() {}
    }

    public static final class drawable {
        public static int banner = 0x7f08004f;
        public static int bg_button = 0x7f080050;
        public static int bg_item = 0x7f080051;
        public static int bg_panel_round = 0x7f080052;
        public static int bg_poster = 0x7f080053;
        public static int bg_tile = 0x7f080054;
        public static int logo = 0x7f0800b4;
        private drawable() {}
    }

    public static final class id {
        public static int bar = 0x7f0a0040;
        public static int btnFav = 0x7f0a0044;
        public static int btnPlay = 0x7f0a0045;
        public static int btnStart = 0x7f0a0046;
        public static int btnUrl = 0x7f0a0047;
        public static int btnXtream = 0x7f0a0048;
        public static int channels = 0x7f0a004d;
        public static int content = 0x7f0a0052;
        public static int count = 0x7f0a0054;
        public static int cover = 0x7f0a0055;
        public static int epg = 0x7f0a0060;
        public static int episodes = 0x7f0a0061;
        public static int group = 0x7f0a009c;
        public static int groups = 0x7f0a009e;
        public static int heroImg = 0x7f0a009f;
        public static int heroMeta = 0x7f0a00a0;
        public static int heroPlot = 0x7f0a00a1;
        public static int heroTitle = 0x7f0a00a2;
        public static int hint = 0x7f0a00a4;
        public static int homeStatus = 0x7f0a00a7;
        public static int img = 0x7f0a00ac;
        public static int info = 0x7f0a00ad;
        public static int infoEpg = 0x7f0a00ae;
        public static int infoHint = 0x7f0a00af;
        public static int infoSub = 0x7f0a00b0;
        public static int infoTitle = 0x7f0a00b1;
        public static int logo = 0x7f0a00b9;
        public static int meta = 0x7f0a00bd;
        public static int msg = 0x7f0a00bf;
        public static int name = 0x7f0a00c1;
        public static int panel = 0x7f0a00cb;
        public static int pipView = 0x7f0a00cd;
        public static int playerView = 0x7f0a00ce;
        public static int plot = 0x7f0a00cf;
        public static int poster = 0x7f0a00d1;
        public static int posters = 0x7f0a00d2;
        public static int prog = 0x7f0a00d3;
        public static int progress = 0x7f0a00d4;
        public static int rail = 0x7f0a00d8;
        public static int rowTitle = 0x7f0a00dc;
        public static int rows = 0x7f0a00dd;
        public static int seasons = 0x7f0a00ec;
        public static int setupAddress = 0x7f0a00ee;
        public static int setupPanel = 0x7f0a00ef;
        public static int star = 0x7f0a00fb;
        public static int status = 0x7f0a00fc;
        public static int tabHome = 0x7f0a0101;
        public static int tabLive = 0x7f0a0102;
        public static int tabMovies = 0x7f0a0104;
        public static int tabSearch = 0x7f0a0105;
        public static int tabSettings = 0x7f0a0106;
        public static int tabShows = 0x7f0a0107;
        public static int timeText = 0x7f0a011b;
        public static int title = 0x7f0a011c;
        private id() {}
    }

    public static final class layout {
        public static int activity_home = 0x7f0d001c;
        public static int activity_main = 0x7f0d001d;
        public static int activity_movie = 0x7f0d001e;
        public static int activity_player = 0x7f0d001f;
        public static int activity_series = 0x7f0d0020;
        public static int item_channel = 0x7f0d002e;
        public static int item_group = 0x7f0d002f;
        public static int item_poster = 0x7f0d0030;
        public static int item_row = 0x7f0d0031;
        public static int item_tile = 0x7f0d0032;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        private string() {}
    }

    public static final class style {
        public static int AppDialog = 0x7f110005;
        public static int AppTheme = 0x7f110006;
        public static int ListText = 0x7f1100c3;
        public static int Tab = 0x7f1100df;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;
        private xml() {}
    }
}
