package com.caldato.audioplayer;

public final class R {
    private R() {
    }

    public static final class raw {
        public static final int zhangguorong = 0x7f0c0000;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0d0028;

        private string() {
        }
    }
}
