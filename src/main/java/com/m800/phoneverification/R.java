package com.m800.phoneverification;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837717;

        public drawable() {
        }
    }

    public static final class string {
        public static final int m800_sdk_ivs_server_scheme = 2131100452;
        public static final int m800_sdk_service_ip = 2131100453;
        public static final int sdk_build_time = 2131100572;
        public static final int sdk_version = 2131100573;

        public string() {
        }
    }
}
