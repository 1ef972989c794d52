package com.priterex.replaykitplugin;

public final class R {
    private R() {}

    public static final class attr {
        public static int metaButtonBarButtonStyle = 2130969163;
        public static int metaButtonBarStyle = 2130969164;

        private attr() {}
    }

    public static final class color {
        public static int black_overlay = 2131099688;
        public static int colorAccent = 2131099707;
        public static int colorPrimary = 2131099708;
        public static int colorPrimaryDark = 2131099709;

        private color() {}
    }

    public static final class raw {
        public static int replaykit_service_icon = 2131689472;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131755202;
        public static int failure_when_recording = 2131755294;
        public static int play_preview = 2131755491;
        public static int recording_api_unavailable = 2131755752;
        public static int request_required_permissions = 2131755757;
        public static int screen_capture_permission_denied = 2131755767;
        public static int share = 2131755785;
        public static int title_activity_preview_recording = 2131755957;

        private string() {}
    }

    public static final class styleable {
        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle;
        public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;
        public static int[] ButtonBarContainerTheme = {2130969163, 2130969164};

        private styleable() {}
    }

    public static final class xml {
        public static int replay_kit_file_paths = 2131951619;

        private xml() {}
    }
}
