package com.cyleto.capacitor.customerdisplay;

public final class R {

    public static final class id {
        public static int presentation_webview = 2131230841;

        private id() {
        }
    }

    public static final class layout {
        public static int presentation_webview = 2131427369;

        private layout() {
        }
    }

    private R() {
    }
}
