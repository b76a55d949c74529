package ir.belberia.app;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 0x7f020000;
        public static int splash = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f040000;
        public static int asset_statements = 0x7f040001;
    }

    public static final class style {
        private style() {}

        public static int Theme_BelbeRia = 0x7f050000;
    }

    public static final class xml {
        private xml() {}

        public static int filepaths = 0x7f060000;
    }

    public static final class color {
        private color() {}

        public static int frame = 0x7f010000;
    }
}
