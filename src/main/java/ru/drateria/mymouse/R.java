package ru.drateria.mymouse;

public final class R {

    private R() {
    }

    public static final class xml {

        public static int tts_engine = 0x7f020000;

        private xml() {
        }
    }

    public static final class style {

        public static int AppTheme = 0x7f010000;

        private style() {
        }
    }
}
