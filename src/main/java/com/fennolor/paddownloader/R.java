package com.fennolor.paddownloader;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int Layout = 2131165184;
        public static final int btn_action = 2131165197;
        public static final int iv_background = 2131165219;
        public static final int progress_download = 2131165238;
        public static final int text_progress = 2131165252;
        public static final int text_state = 2131165253;
        public static final int text_title = 2131165254;
        public static final int view_bottom = 2131165259;
        public static final int view_top = 2131165260;
        private id() {
        }
    }

    public static final class drawable {
        public static final int paddownloader_background = 2131099664;
        private drawable() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131296256;
        private layout() {
        }
    }
    public static final class string {
        public static final int pad_downloader_alert_dialog_btn_exit = 2131361797;
        public static final int pad_downloader_alert_dialog_btn_retry = 2131361798;
        public static final int pad_downloader_alert_dialog_message = 2131361799;
        public static final int pad_downloader_alert_dialog_title = 2131361800;
        public static final int pad_downloader_complete = 2131361801;
        public static final int pad_downloader_downloading = 2131361802;
        public static final int pad_downloader_pause = 2131361803;
        public static final int pad_downloader_retry = 2131361804;
        public static final int pad_downloader_startgame = 2131361805;
        public static final int pad_downloader_title = 2131361806;
        public static final int pad_downloader_wait = 2131361807;
        private string() {
        }
    }
}
