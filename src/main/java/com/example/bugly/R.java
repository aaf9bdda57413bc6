package com.example.bugly;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int activity_test_bugly = 0x7f0a001d;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0d0028;

        private string() {
        }
    }
}
