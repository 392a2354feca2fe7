/*
 * Re-exports generated resource ids from the R class as int constants, grouped into layouts, view
 * ids, drawables and strings. Each constant copies exactly one R field, so code in this package
 * refers to resources through the names here; SdkUrls reads two of the strings. A few constants
 * are named differently from the resource they point at, so renaming a resource means changing
 * only the right-hand side. A resource added to a resource file gets no constant here until it is
 * listed by hand.
 */
package com.almeren.client.android;

import com.almeren.client.charity.R;

/**
 * Contains class(es) for SDK resources like layouts, drawables, etc..
 */
@SuppressWarnings("unused")
public final class SdkResources {
    /**
     * SDK Layouts
     */
    public static final class Layouts {
        /**
         * Every Layouts constant equals the R.layout field of the same name. The values are
         * resource ids that must be inflated, not views.
         */
        public static final int activity_debug = R.layout.activity_debug;
        /**
         * The notification layouts are split into template parts (custom big, time, chronometer,
         * icon group) plus action and tombstone layouts, and each part is exposed separately.
         */
        public static final int notification_template_custom_big =
                R.layout.notification_template_custom_big;
        public static final int notification_template_part_time =
                R.layout.notification_template_part_time;
        public static final int notification_template_part_chronometer =
                R.layout.notification_template_part_chronometer;
        public static final int notification_template_icon_group =
                R.layout.notification_template_icon_group;
        public static final int notification_action_tombstone =
                R.layout.notification_action_tombstone;
        public static final int notification_action = R.layout.notification_action;
        /**
         * The opt_in_ constants at the end of Ids and Strings share this layout's prefix.
         */
        public static final int opt_in_dialog = R.layout.opt_in_dialog;
    }

    /**
     * SDK Identifiers
     */
    public static final class Ids {
        /**
         * Ids holds R.id values, which identify views inside an inflated layout and are used with
         * lookups such as findViewById. They are not layout ids, so a value from Ids cannot be
         * inflated.
         */
        public static final int force_sync_button = R.id.force_sync_button;
        public static final int force_config_button = R.id.force_config_button;
        public static final int update_log = R.id.update_log;
        public static final int debug_log_type = R.id.debug_log_type;
        public static final int debug_log_priority = R.id.debug_log_priority;
        /**
         * Most Ids constants keep the resource's own name, so renaming the resource breaks only
         * the matching line here, at compile time.
         */
        public static final int adjust_width = R.id.adjust_width;
        public static final int adjust_height = R.id.adjust_height;
        public static final int chronometer = R.id.chronometer;
        public static final int standard = R.id.standard;
        public static final int auto = R.id.auto;
        public static final int forever = R.id.forever;
        public static final int light = R.id.light;
        public static final int dark = R.id.dark;
        public static final int line1 = R.id.line1;
        public static final int line3 = R.id.line3;
        public static final int none = R.id.none;
        public static final int right_icon = R.id.right_icon;
        public static final int right_side = R.id.right_side;
        public static final int tag_transition_group = R.id.tag_transition_group;
        public static final int text = R.id.text;
        public static final int text2 = R.id.text2;
        public static final int time = R.id.time;
        public static final int title = R.id.title;
        public static final int icon = R.id.icon;
        public static final int info = R.id.info;
        /**
         * async, blocking and normal are plain id names like the rest; the constants only mirror
         * R.id and carry no behaviour of their own.
         */
        public static final int async = R.id.async;
        public static final int blocking = R.id.blocking;
        public static final int normal = R.id.normal;
        public static final int action_container = R.id.action_container;
        public static final int action_divider = R.id.action_divider;
        public static final int action_image = R.id.action_image;
        public static final int action_text = R.id.action_text;
        public static final int actions = R.id.actions;
        public static final int notification_background = R.id.notification_background;
        public static final int notification_main_column = R.id.notification_main_column;
        public static final int notification_main_column_container =
                R.id.notification_main_column_container;
        public static final int icon_only = R.id.icon_only;
        public static final int wide = R.id.wide;
        public static final int icon_group = R.id.icon_group;
        public static final int italic = R.id.italic;
        public static final int description = R.id.description;
        /**
         * From here on, the constant names differ from the resources: opt_in_btn_accept points at
         * R.id.btn_accept, and cancel, privacy and terms follow the same pattern, so search for
         * the R.id name when editing the layout.
         */
        public static final int opt_in_btn_accept = R.id.btn_accept;
        public static final int opt_in_btn_cancel = R.id.btn_cancel;
        public static final int opt_in_btn_privacy = R.id.btn_privacy;
        public static final int opt_in_btn_terms = R.id.btn_terms;
        /**
         * opt_in_title and opt_in_message point at R.id.dialog_title and R.id.dialog_message.
         */
        public static final int opt_in_title = R.id.dialog_title;
        public static final int opt_in_message = R.id.dialog_message;
    }

    public static final class Drawables {
        /**
         * Drawables holds R.drawable ids, and each constant keeps the resource's name unchanged,
         * so the class adds no mapping beyond a single access point.
         */
        public static final int ic_new_tab = R.drawable.ic_new_tab;
        /**
         * The googleg_ and common_ entries cover sign-in buttons in dark, light and disabled
         * variants, each with focused, normal and normal_background states where listed.
         */
        public static final int googleg_disabled_color_18 = R.drawable.googleg_disabled_color_18;
        public static final int googleg_standard_color_18 = R.drawable.googleg_standard_color_18;
        public static final int common_full_open_on_phone = R.drawable.common_full_open_on_phone;
        public static final int common_google_signin_btn_icon_dark =
                R.drawable.common_google_signin_btn_icon_dark;
        public static final int common_google_signin_btn_icon_dark_focused =
                R.drawable.common_google_signin_btn_icon_dark_focused;
        public static final int common_google_signin_btn_icon_dark_normal =
                R.drawable.common_google_signin_btn_icon_dark_normal;
        public static final int common_google_signin_btn_icon_dark_normal_background =
                R.drawable.common_google_signin_btn_icon_dark_normal_background;
        public static final int common_google_signin_btn_icon_disabled =
                R.drawable.common_google_signin_btn_icon_disabled;
        public static final int common_google_signin_btn_icon_light =
                R.drawable.common_google_signin_btn_icon_light;
        public static final int common_google_signin_btn_icon_light_focused =
                R.drawable.common_google_signin_btn_icon_light_focused;
        public static final int common_google_signin_btn_icon_light_normal =
                R.drawable.common_google_signin_btn_icon_light_normal;
        public static final int common_google_signin_btn_icon_light_normal_background =
                R.drawable.common_google_signin_btn_icon_light_normal_background;
        public static final int common_google_signin_btn_text_dark =
                R.drawable.common_google_signin_btn_text_dark;
        public static final int common_google_signin_btn_text_dark_focused =
                R.drawable.common_google_signin_btn_text_dark_focused;
        public static final int common_google_signin_btn_text_dark_normal =
                R.drawable.common_google_signin_btn_text_dark_normal;
        public static final int common_google_signin_btn_text_dark_normal_background =
                R.drawable.common_google_signin_btn_text_dark_normal_background;
        public static final int common_google_signin_btn_text_disabled =
                R.drawable.common_google_signin_btn_text_disabled;
        public static final int common_google_signin_btn_text_light =
                R.drawable.common_google_signin_btn_text_light;
        public static final int common_google_signin_btn_text_light_focused =
                R.drawable.common_google_signin_btn_text_light_focused;
        public static final int common_google_signin_btn_text_light_normal =
                R.drawable.common_google_signin_btn_text_light_normal;
        public static final int common_google_signin_btn_text_light_normal_background =
                R.drawable.common_google_signin_btn_text_light_normal_background;
        /**
         * The notification_ drawables give backgrounds for notification actions, tiles and icons,
         * with normal, low and pressed variants listed separately.
         */
        public static final int notification_action_background =
                R.drawable.notification_action_background;
        public static final int notification_bg = R.drawable.notification_bg;
        public static final int notification_bg_low = R.drawable.notification_bg_low;
        public static final int notification_bg_low_normal = R.drawable.notification_bg_low_normal;
        public static final int notification_bg_low_pressed =
                R.drawable.notification_bg_low_pressed;
        public static final int notification_bg_normal = R.drawable.notification_bg_normal;
        public static final int notification_bg_normal_pressed =
                R.drawable.notification_bg_normal_pressed;
        public static final int notification_icon_background = R.drawable.notification_icon_background;
        public static final int notification_template_icon_bg = R.drawable.notification_template_icon_bg;
        public static final int notification_template_icon_low_bg =
                R.drawable.notification_template_icon_low_bg;
        public static final int notification_tile_bg = R.drawable.notification_tile_bg;
        public static final int notify_panel_notification_icon_bg =
                R.drawable.notify_panel_notification_icon_bg;
        /**
         * rounded_corners_shape is listed alone. Like the rest, it is only an id and must be
         * resolved through Resources or a view to get the drawable.
         */
        public static final int rounded_corners_shape = R.drawable.rounded_corners_shape;
    }

    /**
     * SDK Strings
     */
    public static final class Strings {
        /**
         * Strings holds R.string ids, and the text is read with Context.getString, as SdkUrls does
         * for host_name and impression_ping_url. The debug_ strings here share their prefix with
         * the debug_ and force_ ids.
         */
        public static final int debug_description = R.string.debug_description;
        public static final int debug_log_type_prompt = R.string.debug_log_type_prompt;
        public static final int debug_update_log_priority = R.string.debug_update_log_priority;
        public static final int debug_log_priority_prompt = R.string.debug_log_priority_prompt;
        public static final int debug_force_sync = R.string.debug_force_sync;
        /**
         * Read by SdkUrls.getHostName, which falls back to a built-in address when this lookup
         * throws NoClassDefFoundError.
         */
        public static final int host_name = R.string.host_name;
        /**
         * Read by SdkUrls.getImpressionPingUrl, under the same fallback rule.
         */
        public static final int impression_ping_url = R.string.impression_ping_url;
        public static final int debug_force_config = R.string.debug_force_config;
        public static final int app_name = R.string.app_name;
        public static final int s1 = R.string.s1;
        public static final int s2 = R.string.s2;
        public static final int s3 = R.string.s3;
        public static final int s4 = R.string.s4;
        public static final int s5 = R.string.s5;
        public static final int s6 = R.string.s6;
        public static final int s7 = R.string.s7;
        /**
         * The common_google_play_services_ strings give button, text and title triples for the
         * enable, install and update states, plus entries for the channel name, ticker, and the
         * unknown, unsupported, updating and wear cases.
         */
        public static final int common_google_play_services_enable_button =
                R.string.common_google_play_services_enable_button;
        public static final int common_google_play_services_enable_text =
                R.string.common_google_play_services_enable_text;
        public static final int common_google_play_services_enable_title =
                R.string.common_google_play_services_enable_title;
        public static final int common_google_play_services_install_button =
                R.string.common_google_play_services_install_button;
        public static final int common_google_play_services_install_text =
                R.string.common_google_play_services_install_text;
        public static final int common_google_play_services_install_title =
                R.string.common_google_play_services_install_title;
        public static final int common_google_play_services_notification_channel_name =
                R.string.common_google_play_services_notification_channel_name;
        public static final int common_google_play_services_notification_ticker =
                R.string.common_google_play_services_notification_ticker;
        public static final int common_google_play_services_unknown_issue =
                R.string.common_google_play_services_unknown_issue;
        public static final int common_google_play_services_unsupported_text =
                R.string.common_google_play_services_unsupported_text;
        public static final int common_google_play_services_update_button =
                R.string.common_google_play_services_update_button;
        public static final int common_google_play_services_update_text =
                R.string.common_google_play_services_update_text;
        public static final int common_google_play_services_update_title =
                R.string.common_google_play_services_update_title;
        public static final int common_google_play_services_updating_text =
                R.string.common_google_play_services_updating_text;
        public static final int common_google_play_services_wear_update_text =
                R.string.common_google_play_services_wear_update_text;
        public static final int common_open_on_phone = R.string.common_open_on_phone;
        public static final int common_signin_button_text = R.string.common_signin_button_text;
        public static final int common_signin_button_text_long =
                R.string.common_signin_button_text_long;
        public static final int status_bar_notification_info_overflow =
                R.string.status_bar_notification_info_overflow;
        /**
         * The opt_in_dialog_ strings give the accept and cancel labels, the message, the privacy
         * and terms titles and the dialog title. Unlike the opt_in_ ids, they keep the resource
         * names as they are.
         */
        public static final int opt_in_dialog_accept_btn = R.string.opt_in_dialog_accept_btn;
        public static final int opt_in_dialog_cancel_btn = R.string.opt_in_dialog_cancel_btn;
        public static final int opt_in_dialog_message = R.string.opt_in_dialog_message;
        public static final int opt_in_dialog_privacy_title = R.string.opt_in_dialog_privacy_title;
        public static final int opt_in_dialog_terms_title = R.string.opt_in_dialog_terms_title;
        public static final int opt_in_dialog_title = R.string.opt_in_dialog_title;
    }
}
