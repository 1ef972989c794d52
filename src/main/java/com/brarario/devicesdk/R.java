package com.brarario.devicesdk;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int close_button_background = 2131230835;
        public static int floating_button_background = 2131230858;
    }

    public static final class id {
        private id() {
        }

        public static int btn_close = 2131296391;
        public static int btn_copy = 2131296392;
        public static int btn_diagnosis = 2131296393;
        public static int btn_start = 2131296401;
        public static int close_button = 2131296439;
        public static int diagnosis_button=2131296505;
        public static int scrollView = 2131296857;
        public static int tv_log = 2131297124;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_button = 2131492900;
        public static int activity_diagnosis = 2131492906;
        public static int layout_floating_window = 2131492988;
    }
}
