package com.fenmetro.fpslibrary;

public final class R {
    private R() {}

    public static final class dimen {
        public static final int metric_band_width = 0x7f0701c5;

        private dimen() {}
    }

    public static final class drawable {
        public static final int fpsmeterring_bad = 0x7f0800de;
        public static final int fpsmeterring_good = 0x7f0800df;
        public static final int fpsmeterring_medium = 0x7f0800e0;

        private drawable() {}
    }

    public static final class layout {
        public static final int meter_view = 0x7f0c01fa;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 0x7f11002b;

        private string() {}
    }
}
