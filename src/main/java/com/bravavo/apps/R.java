package com.bravavo.apps;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 2130968578;
        public static int ic_launcher_background = 2130968585;
        public static int ic_launcher_foreground = 2130968586;
        public static int launch_background = 2130968587;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296259;
    }

    public static final class style {
        private style() {}
        public static int LabAppsTheme = 2131361796;
    }
}
