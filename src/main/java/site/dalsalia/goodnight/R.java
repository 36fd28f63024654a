package site.dalsalia.goodnight;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0005;

        private style() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f07005d;
        public static int tv_banner = 0x7f07006e;

        private drawable() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0000;

        private xml() {
        }
    }
}
