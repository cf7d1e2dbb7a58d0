package org.prirevia.clearimageiptv;

public final class R {
    private R() {}

    public static final class color {
        public static int clear_cyan = 0x7f030004;
        public static int clear_navy = 0x7f030005;

        private color() {}
    }

    public static final class drawable {
        public static int brand_hero = 0x7f050000;
        public static int brand_icon = 0x7f050001;
        public static int tv_banner = 0x7f0500b2;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b0001;

        private string() {}
    }

    public static final class style {
        public static int Theme_ClearImageIPTV = 0x7f0c002f;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0e0000;

        private xml() {}
    }
}
