package ru.telrito.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class color {
        private color() {}
        public static int launcher_background = 0x7f020000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0d0000;
        public static int debug_network_security = 0x7f0d0001;
    }
}
