package org.ixvarex.diskanalyzer;

/**
 * Resource IDs used in the compiled app.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        public static int ic_maskable = 0x7f0d0002;
    }

    public static final class style {
        private style() {}
        public static int Theme_DiskAnalyzer = 0x7f100227;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f120000;
    }
}
