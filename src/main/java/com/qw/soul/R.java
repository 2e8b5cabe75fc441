package com.qw.soul;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int permission_calender = 2131689607;
        public static final int permission_call = 2131689608;
        public static final int permission_camera = 2131689609;
        public static final int permission_contact = 2131689610;
        public static final int permission_jump_failed = 2131689611;
        public static final int permission_location = 2131689612;
        public static final int permission_microphone = 2131689613;
        public static final int permission_phone_status = 2131689614;
        public static final int permission_sensor = 2131689615;
        public static final int permission_sms = 2131689616;
        public static final int permission_storage = 2131689617;
        public static final int permission_undefined = 2131689618;

        private string() {
        }
    }
}
