/*
 * Nested holder classes named after the resource kinds string, dimen, attr, color, anim and
 * drawable copy resource ids from R under the same field names. Each holder class reads its fields
 * from R when it is first used. A caller that reaches an id through this class gets the same int
 * as one that reads R directly. A name is reachable here only if a field for it is added to the
 * matching holder class. The field must point at the R entry of the same kind.
 */
package flipboard.core;

/**
 * The app's resource ids under the names that Java code and some Kotlin files use; each equals the
 * one of {@link R}.
 */
public final class AppResources {
    /**
     * Private, so nothing creates an instance; the class and its holder classes only group static
     * fields.
     */
    private AppResources() {
    }

    /**
     * String resource ids. The text itself comes from resolving the id against a Context, so it
     * follows the device's locale.
     */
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
        public static final int something_wrong_error_message = R.string.something_wrong_error_message;
        public static final int back_to_top = R.string.back_to_top;
        public static final int action_sheet_flip_item_into_magazine = R.string.action_sheet_flip_item_into_magazine;
        public static final int share_button = R.string.share_button;
        public static final int invite_button_title = R.string.invite_button_title;
        public static final int edit_magazine_title = R.string.edit_magazine_title;
        public static final int edit_custom_feed = R.string.edit_custom_feed;
        public static final int show_less_mute_user = R.string.show_less_mute_user;
        public static final int unblock_user_with_name = R.string.unblock_user_with_name;
        public static final int block_user_with_name = R.string.block_user_with_name;
        public static final int flag_inappropriate = R.string.flag_inappropriate;
        public static final int action_sheet_remove_self_from_contributors = R.string.action_sheet_remove_self_from_contributors;

        /**
         * Same private-constructor rule as the outer class: the holder class is only a namespace.
         */
        private string() {
        }
    }

    /**
     * Dimension resource ids, not sizes. Pixels come from resolving the id, for example with
     * getDimensionPixelSize, so the value can differ by screen density.
     */
    public static final class dimen {
        public static final int home_carousel_title_bar_height = R.dimen.home_carousel_title_bar_height;
        public static final int bottom_nav_height = R.dimen.bottom_nav_height;
        public static final int package_action_bar_height = R.dimen.package_action_bar_height;
        public static final int package_max_width = R.dimen.package_max_width;
        public static final int home_carousel_pull_to_refresh_offset = R.dimen.home_carousel_pull_to_refresh_offset;

        private dimen() {
        }
    }

    /**
     * Theme attribute ids. They name an attribute to look up in the current theme, so the colour
     * or drawable they lead to depends on the theme in use.
     */
    public static final class attr {
        public static final int backgroundDefault = R.attr.backgroundDefault;
        public static final int packageLetterboxBackground = R.attr.packageLetterboxBackground;

        private attr() {
        }
    }

    /**
     * Colour resource ids. Resolve them through a Context to get the colour value.
     */
    public static final class color {
        public static final int brand_red = R.color.brand_red;

        private color() {
        }
    }

    /**
     * Animation resource ids, for example to pass as activity transition animations.
     */
    public static final class anim {
        public static final int stack_pop = R.anim.stack_pop;
        public static final int slide_out_to_end = R.anim.slide_out_to_end;

        private anim() {
        }
    }

    /**
     * Drawable resource ids.
     */
    public static final class drawable {
        public static final int flipboard_status_bar = R.drawable.flipboard_status_bar;

        private drawable() {
        }
    }
}
