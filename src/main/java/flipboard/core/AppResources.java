package flipboard.core;

/**
 * The app's resource ids under the names that Java code and some Kotlin files use; each equals the
 * one of {@link R}.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class string {
        public static final int authenticating = R.string.authenticating;
        public static final int dot_separator = R.string.dot_separator;
        public static final int flipboard_app_title = R.string.flipboard_app_title;
        public static final int loading = R.string.loading;
        public static final int ok_button = R.string.ok_button;
        public static final int on_service = R.string.on_service;
        public static final int read_more_on_flipboard = R.string.read_more_on_flipboard;
        public static final int today_tab_good_afternoon_greeting = R.string.today_tab_good_afternoon_greeting;
        public static final int today_tab_good_evening_greeting = R.string.today_tab_good_evening_greeting;
        public static final int today_tab_good_morning_greeting = R.string.today_tab_good_morning_greeting;
        public static final int youtube = R.string.youtube;

        private string() {
        }
    }

    public static final class drawable {
        public static final int flipboard_status_bar = R.drawable.flipboard_status_bar;

        private drawable() {
        }
    }
}
