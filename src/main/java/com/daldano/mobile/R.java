package com.daldano.mobile;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_DaldaNo = 0x7f0b0009;

        private style() {}
    }

    public static final class color {
        public static int backdrop = 0x7f020002;
        public static int icon_bg = 0x7f020005;

        private color() {}
    }

    public static final class drawable {
        public static int daldano_desktop_preview = 0x7f040008;
        public static int ic_daldano = 0x7f04000f;
        public static int ic_daldano_background = 0x7f040010;
        public static int ic_daldano_foreground = 0x7f040011;
        public static int ic_daldano_monochrome = 0x7f040012;

        private drawable() {}
    }

    public static final class font {
        public static int nunito = 0x7f050000;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_daldano = 0x7f090000;

        private mipmap() {}
    }

    public static final class xml {
        public static int daldano_file_paths = 0x7f0d0000;

        private xml() {}
    }
}
