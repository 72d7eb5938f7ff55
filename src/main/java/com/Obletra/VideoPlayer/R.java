package com.Obletra.VideoPlayer;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 2130968606;
        public static final int logoBackgroundColor = 2130968659;
        public static final int subtitleBackgroundColor = 2130968694;
        public static final int subtitleTextColor = 2130968695;

        private color() {}
    }

    public static final class dimen {
        public static final int paddingBottom = 2131034245;
        public static final int paddingTop = 2131034246;

        private dimen() {}
    }

    public static final class drawable {
        public static final int back = 2131099744;
        public static final int company_logo = 2131099795;
        public static final int fade_background = 2131099805;
        public static final int ic_closed_caption_white = 2131099809;
        public static final int ic_mic_white = 2131099810;
        public static final int ic_volume_up_white = 2131099811;
        public static final int playerbackground = 2131099841;

        private drawable() {}
    }

    public static final class id {
        public static final int BumperPlayerView = 2131165185;
        public static final int ObletraMediaPlayerView1 = 2131165191;
        public static final int audio_language = 2131165259;
        public static final int caption1 = 2131165282;
        public static final int caption2 = 2131165283;
        public static final int caption3 = 2131165284;
        public static final int caption4 = 2131165285;
        public static final int closed_caption = 2131165295;
        public static final int company_logo = 2131165309;
        public static final int currentPosition = 2131165314;
        public static final int progressBar = 2131165405;
        public static final int remoteControlControls = 2131165410;
        public static final int speed = 2131165445;
        public static final int statusMessageTextView = 2131165453;
        public static final int volume_control = 2131165505;

        private id() {}
    }

    public static final class layout {
        public static final int fragment_player = 2131361844;
        public static final int remote_controls = 2131361865;

        private layout() {}
    }

    public static final class string {
        public static final int audioLanguageDescription = 2131492896;
        public static final int buffering = 2131492897;
        public static final int companyLogoDescription = 2131492940;
        public static final int error_516 = 2131492942;
        public static final int error_616 = 2131492943;
        public static final int error_618 = 2131492944;
        public static final int error_623 = 2131492945;
        public static final int error_699 = 2131492946;
        public static final int error_716 = 2131492947;
        public static final int error_799 = 2131492948;
        public static final int fast_forwarding = 2131492950;
        public static final int loading_content = 2131492961;
        public static final int marlin_not_supported = 2131492962;
        public static final int rewinding = 2131492976;
        public static final int subtitleDescription = 2131492988;
        public static final int volumeDescription = 2131493002;
        public static final int wasabi_personalizing = 2131493003;
        public static final int widevineNotSupported = 2131493004;
        public static final int widevineNotSupportedConfirm = 2131493005;

        private string() {}
    }

    public static final class style {
        public static final int AppBaseTheme = 2131558405;
        public static final int AppTheme = 2131558406;
        public static final int MyTheme = 2131558574;
        public static final int ObletraMediaPlayer = 2131558604;

        private style() {}
    }

    public static final class styleable {
        public static final int[] PlayerView = {};

        private styleable() {}
    }
}
