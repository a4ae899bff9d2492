/*
 * Holds a fixed table of named int identifiers as public static final fields, with no methods and
 * no instance state, so callers only read the values. 105 of its 117 fields are initialized where
 * declared and are therefore compile-time constants that javac copies into every class that reads
 * them. The other 12 are blank finals given their value in the static block at the end, so reading
 * one is an ordinary field access that runs this class's static initializer first. Within each
 * name group the values rise by one in declaration order, and no value repeats.
 */
package app.res;

/**
 * Final and holding only static members, so nothing here depends on creating an instance.
 */
public final class DimenIds
{
    /**
     * Values from here through the last abc_ entry run consecutively from 2131165197 to
     * 2131165274, counting the blank finals whose values sit in the static block, so a new entry
     * needs a value not already taken.
     */
    public static final int abc_action_bar_content_inset_material = 2131165197;

    public static final int abc_action_bar_content_inset_with_nav = 2131165198;

    public static final int abc_action_bar_default_height_material = 2131165199;

    public static final int abc_action_bar_default_padding_end_material = 2131165200;

    public static final int abc_action_bar_default_padding_start_material = 2131165201;

    public static final int abc_action_bar_elevation_material = 2131165202;

    public static final int abc_action_bar_icon_vertical_padding_material = 2131165203;

    public static final int abc_action_bar_overflow_padding_end_material = 2131165204;

    public static final int abc_action_bar_overflow_padding_start_material = 2131165205;

    /**
     * Blank final assigned 2131165206 in the static block, between 2131165205 above and 2131165208
     * below. It is not a constant expression, so it cannot serve as a switch case label, and
     * callers read it at run time rather than having it copied in.
     */
    public static final int abc_action_bar_stacked_max_height;

    /**
     * Second blank final in the same stretch, set to 2131165207 in the static block.
     */
    public static final int abc_action_bar_stacked_tab_max_width;

    public static final int abc_action_bar_subtitle_bottom_margin_material = 2131165208;

    public static final int abc_action_bar_subtitle_top_margin_material = 2131165209;

    public static final int abc_action_button_min_height_material = 2131165210;

    public static final int abc_action_button_min_width_material = 2131165211;

    public static final int abc_action_button_min_width_overflow_material = 2131165212;

    public static final int abc_alert_dialog_button_bar_height = 2131165213;

    public static final int abc_alert_dialog_button_dimen = 2131165214;

    public static final int abc_button_inset_horizontal_material = 2131165215;

    public static final int abc_button_inset_vertical_material = 2131165216;

    public static final int abc_button_padding_horizontal_material = 2131165217;

    public static final int abc_button_padding_vertical_material = 2131165218;

    /**
     * Together with the next field, assigned in the static block (2131165219 and 2131165220),
     * between 2131165218 above and 2131165221 below.
     */
    public static final int abc_cascading_menus_min_smallest_width;

    public static final int abc_config_prefDialogWidth;

    public static final int abc_control_corner_material = 2131165221;

    public static final int abc_control_inset_material = 2131165222;

    public static final int abc_control_padding_material = 2131165223;

    public static final int abc_dialog_corner_radius_material = 2131165224;

    public static final int abc_dialog_fixed_height_major = 2131165225;

    public static final int abc_dialog_fixed_height_minor = 2131165226;

    public static final int abc_dialog_fixed_width_major = 2131165227;

    public static final int abc_dialog_fixed_width_minor = 2131165228;

    public static final int abc_dialog_list_padding_bottom_no_buttons = 2131165229;

    public static final int abc_dialog_list_padding_top_no_title = 2131165230;

    public static final int abc_dialog_min_width_major = 2131165231;

    public static final int abc_dialog_min_width_minor = 2131165232;

    public static final int abc_dialog_padding_material = 2131165233;

    public static final int abc_dialog_padding_top_material = 2131165234;

    public static final int abc_dialog_title_divider_material = 2131165235;

    public static final int abc_disabled_alpha_material_dark = 2131165236;

    public static final int abc_disabled_alpha_material_light = 2131165237;

    /**
     * Same pattern: 2131165238 and 2131165239 come from the static block, ahead of the inline
     * 2131165240.
     */
    public static final int abc_dropdownitem_icon_width;

    public static final int abc_dropdownitem_text_padding_left;

    public static final int abc_dropdownitem_text_padding_right = 2131165240;

    public static final int abc_edit_text_inset_bottom_material = 2131165241;

    public static final int abc_edit_text_inset_horizontal_material = 2131165242;

    public static final int abc_edit_text_inset_top_material = 2131165243;

    public static final int abc_floating_window_z = 2131165244;

    public static final int abc_list_item_height_large_material = 2131165245;

    public static final int abc_list_item_height_material = 2131165246;

    public static final int abc_list_item_height_small_material = 2131165247;

    public static final int abc_list_item_padding_horizontal_material = 2131165248;

    public static final int abc_panel_menu_list_width = 2131165249;

    public static final int abc_progress_bar_height_material = 2131165250;

    /**
     * Both fields take 2131165251 and 2131165252 in the static block, between 2131165250 and
     * 2131165253.
     */
    public static final int abc_search_view_preferred_height;

    public static final int abc_search_view_preferred_width;

    public static final int abc_seekbar_track_background_height_material = 2131165253;

    public static final int abc_seekbar_track_progress_height_material = 2131165254;

    public static final int abc_select_dialog_padding_start_material = 2131165255;

    public static final int abc_switch_padding = 2131165256;

    public static final int abc_text_size_body_1_material = 2131165257;

    public static final int abc_text_size_body_2_material = 2131165258;

    public static final int abc_text_size_button_material = 2131165259;

    public static final int abc_text_size_caption_material = 2131165260;

    public static final int abc_text_size_display_1_material = 2131165261;

    public static final int abc_text_size_display_2_material = 2131165262;

    public static final int abc_text_size_display_3_material = 2131165263;

    public static final int abc_text_size_display_4_material = 2131165264;

    public static final int abc_text_size_headline_material = 2131165265;

    public static final int abc_text_size_large_material = 2131165266;

    public static final int abc_text_size_medium_material = 2131165267;

    public static final int abc_text_size_menu_header_material = 2131165268;

    public static final int abc_text_size_menu_material = 2131165269;

    public static final int abc_text_size_small_material = 2131165270;

    public static final int abc_text_size_subhead_material = 2131165271;

    public static final int abc_text_size_subtitle_material_toolbar = 2131165272;

    public static final int abc_text_size_title_material = 2131165273;

    public static final int abc_text_size_title_material_toolbar = 2131165274;

    /**
     * The compat group starts a new run, 2131165374 to 2131165380, rather than continuing from
     * 2131165274.
     */
    public static final int compat_button_inset_horizontal_material = 2131165374;

    public static final int compat_button_inset_vertical_material = 2131165375;

    public static final int compat_button_padding_horizontal_material = 2131165376;

    public static final int compat_button_padding_vertical_material = 2131165377;

    public static final int compat_control_corner_material = 2131165378;

    public static final int compat_notification_large_icon_max_height = 2131165379;

    public static final int compat_notification_large_icon_max_width = 2131165380;

    /**
     * Each of these short groups forms its own consecutive run, for example 2131165520 to
     * 2131165522 for the highlight entries and 2131165533 to 2131165536 for the hint entries.
     */
    public static final int disabled_alpha_material_dark = 2131165448;

    public static final int disabled_alpha_material_light = 2131165449;

    public static final int highlight_alpha_material_colored = 2131165520;

    public static final int highlight_alpha_material_dark = 2131165521;

    public static final int highlight_alpha_material_light = 2131165522;

    public static final int hint_alpha_material_dark = 2131165533;

    public static final int hint_alpha_material_light = 2131165534;

    public static final int hint_pressed_alpha_material_dark = 2131165535;

    public static final int hint_pressed_alpha_material_light = 2131165536;

    /**
     * Notification entries run from 2131165844 to 2131165858 with no blank finals among them, so
     * every one is inlined into callers.
     */
    public static final int notification_action_icon_size = 2131165844;

    public static final int notification_action_text_size = 2131165845;

    public static final int notification_big_circle_margin = 2131165846;

    public static final int notification_content_margin_start = 2131165847;

    public static final int notification_large_icon_height = 2131165848;

    public static final int notification_large_icon_width = 2131165849;

    public static final int notification_main_column_padding_top = 2131165850;

    public static final int notification_media_narrow_margin = 2131165851;

    public static final int notification_right_icon_size = 2131165852;

    public static final int notification_right_side_padding_top = 2131165853;

    public static final int notification_small_icon_background_padding = 2131165854;

    public static final int notification_small_icon_size_as_large = 2131165855;

    public static final int notification_subtext_size = 2131165856;

    public static final int notification_top_pad = 2131165857;

    public static final int notification_top_pad_large_text = 2131165858;

    /**
     * Tooltip values run from 2131166011 to 2131166018. Four of the eight are assigned in the
     * static block below, which makes them the only non-constant fields in this group.
     */
    public static final int tooltip_corner_radius = 2131166011;

    public static final int tooltip_horizontal_padding = 2131166012;

    public static final int tooltip_margin = 2131166013;

    public static final int tooltip_precise_anchor_extra_offset;

    public static final int tooltip_precise_anchor_threshold;

    public static final int tooltip_vertical_padding = 2131166016;

    public static final int tooltip_y_offset_non_touch;

    public static final int tooltip_y_offset_touch;

    /**
     * Runs once when the class is initialized. Java requires each blank final above to be assigned
     * exactly once here, so dropping or duplicating an assignment fails compilation. Changing a
     * value here reaches callers without recompiling them, unlike the inline constants.
     */
    static
    {
        // Assignments follow the declaration order of the blank finals, but the result does not
        // depend on that order because no assignment reads another field.
        abc_action_bar_stacked_max_height = 2131165206;
        abc_action_bar_stacked_tab_max_width = 2131165207;
        abc_cascading_menus_min_smallest_width = 2131165219;
        abc_config_prefDialogWidth = 2131165220;
        abc_dropdownitem_icon_width = 2131165238;
        abc_dropdownitem_text_padding_left = 2131165239;
        abc_search_view_preferred_height = 2131165251;
        abc_search_view_preferred_width = 2131165252;
        // The tooltip blank finals take 2131166014 and 2131166015 here, then 2131166017 and
        // 2131166018 below, leaving 2131166016 to the inline field declared between them.
        tooltip_precise_anchor_extra_offset = 2131166014;
        tooltip_precise_anchor_threshold = 2131166015;
        tooltip_y_offset_non_touch = 2131166017;
        tooltip_y_offset_touch = 2131166018;
    }
}
