package com.selnedor.birhic;

public final class R {
    private R() {}
    public static final class color {
        public static int ic_launcher_background=0x7f050044;
        private color() {}
    }
    public static final class drawable {
        public static int background=0x7f07004f;
        public static int ic_launcher_foreground=0x7f070075;
        public static int launch_background=0x7f070077;
        public static int splash_logo=0x7f070086;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_round=0x7f0d0001;
        private mipmap() {}
    }
    public static final class style {
        public static int LaunchTheme=0x7f0f00a4;
        public static int NormalTheme=0x7f0f00a5;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules=0x7f110000;
        public static int data_extraction_rules=0x7f110001;
        public static int network_security_config=0x7f110006;
        private xml() {}
    }
}
