package com.calrelio.mobile;

public final class R {
    public static final class color {
        public static final int paper = 0x7f010000;
        public static final int snow = 0x7f010001;
    }

    public static final class drawable {
        public static final int brand = 0x7f020000;
        public static final int heart = 0x7f020001;
        public static final int madang = 0x7f020002;
        public static final int ministry = 0x7f020003;
        public static final int notice = 0x7f020004;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class raw {
        public static final int sectigo_r46 = 0x7f040000;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int shortcut_madang = 0x7f050001;
        public static final int shortcut_ministry = 0x7f050002;
        public static final int shortcut_notice = 0x7f050003;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }

    public static final class xml {
        public static final int data_extraction_rules = 0x7f070000;
        public static final int shortcuts = 0x7f070001;
        public static final int site_trust = 0x7f070002;
    }
}
