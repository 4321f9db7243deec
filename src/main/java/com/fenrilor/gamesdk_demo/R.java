package com.fenrilor.gamesdk_demo;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class layout {
        public static final int activity_main22=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
