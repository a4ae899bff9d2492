/*
 * Holds a flat table of named int constants and no behaviour, so callers only read the fields by
 * name. Every field but one is initialized in its declaration with a constant expression, so javac
 * copies its value into each class that reads it. dropdown_offset_y_fix_value is assigned in the
 * static initializer instead, so it is read from this class at run time, and the first such read
 * triggers this class's initialization.
 */
package moe.seldato.common.view.breadcrumbs;

/**
 * Declared final so it cannot be subclassed; with no constructor declared, the compiler supplies a
 * public no-argument one.
 */
public final class DimenIds {
    /**
     * Values rise strictly from each line to the next, so no two fields share a value; a changed
     * value here only reaches callers once they are recompiled, because the constant is inlined
     * into them.
     */
    public final static int abc_action_bar_content_inset_material = 2131165197;
    public final static int abc_action_bar_content_inset_with_nav = 2131165198;
    public final static int abc_action_bar_default_height_material = 2131165199;
    public final static int abc_action_bar_default_padding_end_material = 2131165200;
    public final static int abc_action_bar_default_padding_start_material = 2131165201;
    public final static int abc_action_bar_elevation_material = 2131165202;
    public final static int abc_action_bar_icon_vertical_padding_material = 2131165203;
    public final static int abc_action_bar_overflow_padding_end_material = 2131165204;
    public final static int abc_action_bar_overflow_padding_start_material = 2131165205;
    public final static int abc_action_bar_stacked_max_height = 2131165206;
    public final static int abc_action_bar_stacked_tab_max_width = 2131165207;
    public final static int abc_action_bar_subtitle_bottom_margin_material = 2131165208;
    public final static int abc_action_bar_subtitle_top_margin_material = 2131165209;
    public final static int abc_action_button_min_height_material = 2131165210;
    public final static int abc_action_button_min_width_material = 2131165211;
    public final static int abc_action_button_min_width_overflow_material = 2131165212;
    public final static int abc_alert_dialog_button_bar_height = 2131165213;
    public final static int abc_alert_dialog_button_dimen = 2131165214;
    public final static int abc_button_inset_horizontal_material = 2131165215;
    public final static int abc_button_inset_vertical_material = 2131165216;
    public final static int abc_button_padding_horizontal_material = 2131165217;
    public final static int abc_button_padding_vertical_material = 2131165218;
    public final static int abc_cascading_menus_min_smallest_width = 2131165219;
    public final static int abc_config_prefDialogWidth = 2131165220;
    public final static int abc_control_corner_material = 2131165221;
    public final static int abc_control_inset_material = 2131165222;
    public final static int abc_control_padding_material = 2131165223;
    public final static int abc_dialog_corner_radius_material = 2131165224;
    public final static int abc_dialog_fixed_height_major = 2131165225;
    public final static int abc_dialog_fixed_height_minor = 2131165226;
    public final static int abc_dialog_fixed_width_major = 2131165227;
    public final static int abc_dialog_fixed_width_minor = 2131165228;
    public final static int abc_dialog_list_padding_bottom_no_buttons = 2131165229;
    public final static int abc_dialog_list_padding_top_no_title = 2131165230;
    public final static int abc_dialog_min_width_major = 2131165231;
    public final static int abc_dialog_min_width_minor = 2131165232;
    public final static int abc_dialog_padding_material = 2131165233;
    public final static int abc_dialog_padding_top_material = 2131165234;
    public final static int abc_dialog_title_divider_material = 2131165235;
    public final static int abc_disabled_alpha_material_dark = 2131165236;
    public final static int abc_disabled_alpha_material_light = 2131165237;
    public final static int abc_dropdownitem_icon_width = 2131165238;
    public final static int abc_dropdownitem_text_padding_left = 2131165239;
    public final static int abc_dropdownitem_text_padding_right = 2131165240;
    public final static int abc_edit_text_inset_bottom_material = 2131165241;
    public final static int abc_edit_text_inset_horizontal_material = 2131165242;
    public final static int abc_edit_text_inset_top_material = 2131165243;
    public final static int abc_floating_window_z = 2131165244;
    public final static int abc_list_item_height_large_material = 2131165245;
    public final static int abc_list_item_height_material = 2131165246;
    public final static int abc_list_item_height_small_material = 2131165247;
    public final static int abc_list_item_padding_horizontal_material = 2131165248;
    public final static int abc_panel_menu_list_width = 2131165249;
    public final static int abc_progress_bar_height_material = 2131165250;
    public final static int abc_search_view_preferred_height = 2131165251;
    public final static int abc_search_view_preferred_width = 2131165252;
    public final static int abc_seekbar_track_background_height_material = 2131165253;
    public final static int abc_seekbar_track_progress_height_material = 2131165254;
    public final static int abc_select_dialog_padding_start_material = 2131165255;
    public final static int abc_switch_padding = 2131165256;
    public final static int abc_text_size_body_1_material = 2131165257;
    public final static int abc_text_size_body_2_material = 2131165258;
    public final static int abc_text_size_button_material = 2131165259;
    public final static int abc_text_size_caption_material = 2131165260;
    public final static int abc_text_size_display_1_material = 2131165261;
    public final static int abc_text_size_display_2_material = 2131165262;
    public final static int abc_text_size_display_3_material = 2131165263;
    public final static int abc_text_size_display_4_material = 2131165264;
    public final static int abc_text_size_headline_material = 2131165265;
    public final static int abc_text_size_large_material = 2131165266;
    public final static int abc_text_size_medium_material = 2131165267;
    public final static int abc_text_size_menu_header_material = 2131165268;
    public final static int abc_text_size_menu_material = 2131165269;
    public final static int abc_text_size_small_material = 2131165270;
    public final static int abc_text_size_subhead_material = 2131165271;
    public final static int abc_text_size_subtitle_material_toolbar = 2131165272;
    public final static int abc_text_size_title_material = 2131165273;
    public final static int abc_text_size_title_material_toolbar = 2131165274;
    /**
     * The values jump here from 2131165274 to 2131165310, so the table is not one contiguous range
     * and no field's value can be computed from a neighbour's by offset.
     */
    public final static int cardview_compat_inset_shadow = 2131165310;
    public final static int cardview_default_elevation = 2131165311;
    public final static int cardview_default_radius = 2131165312;
    public final static int compat_button_inset_horizontal_material = 2131165374;
    public final static int compat_button_inset_vertical_material = 2131165375;
    public final static int compat_button_padding_horizontal_material = 2131165376;
    public final static int compat_button_padding_vertical_material = 2131165377;
    public final static int compat_control_corner_material = 2131165378;
    public final static int compat_notification_large_icon_max_height = 2131165379;
    public final static int compat_notification_large_icon_max_width = 2131165380;
    /**
     * Another jump, from 2131165380 to 2131165398; the ascending order still holds.
     */
    public final static int design_appbar_elevation = 2131165398;
    public final static int design_bottom_navigation_active_item_max_width = 2131165399;
    public final static int design_bottom_navigation_active_item_min_width = 2131165400;
    public final static int design_bottom_navigation_active_text_size = 2131165401;
    public final static int design_bottom_navigation_elevation = 2131165402;
    public final static int design_bottom_navigation_height = 2131165403;
    public final static int design_bottom_navigation_icon_size = 2131165404;
    public final static int design_bottom_navigation_item_max_width = 2131165405;
    public final static int design_bottom_navigation_item_min_width = 2131165406;
    /**
     * 2131165407 has no field, so this entry is two above the one before it.
     */
    public final static int design_bottom_navigation_margin = 2131165408;
    public final static int design_bottom_navigation_shadow_height = 2131165409;
    public final static int design_bottom_navigation_text_size = 2131165410;
    /**
     * 2131165411 is skipped as well; lookups by value must not assume each integer in a run is
     * present.
     */
    public final static int design_bottom_sheet_modal_elevation = 2131165412;
    public final static int design_bottom_sheet_peek_height_min = 2131165413;
    public final static int design_fab_border_width = 2131165414;
    public final static int design_fab_elevation = 2131165415;
    public final static int design_fab_image_size = 2131165416;
    public final static int design_fab_size_mini = 2131165417;
    public final static int design_fab_size_normal = 2131165418;
    public final static int design_fab_translation_z_hovered_focused = 2131165419;
    public final static int design_fab_translation_z_pressed = 2131165420;
    public final static int design_navigation_elevation = 2131165421;
    public final static int design_navigation_icon_padding = 2131165422;
    public final static int design_navigation_icon_size = 2131165423;
    public final static int design_navigation_item_horizontal_padding = 2131165424;
    public final static int design_navigation_item_icon_padding = 2131165425;
    public final static int design_navigation_max_width = 2131165426;
    public final static int design_navigation_padding_bottom = 2131165427;
    public final static int design_navigation_separator_vertical_padding = 2131165428;
    public final static int design_snackbar_action_inline_max_width = 2131165429;
    public final static int design_snackbar_action_text_color_alpha = 2131165430;
    public final static int design_snackbar_background_corner_radius = 2131165431;
    public final static int design_snackbar_elevation = 2131165432;
    public final static int design_snackbar_extra_spacing_horizontal = 2131165433;
    public final static int design_snackbar_max_width = 2131165434;
    public final static int design_snackbar_min_width = 2131165435;
    public final static int design_snackbar_padding_horizontal = 2131165436;
    public final static int design_snackbar_padding_vertical = 2131165437;
    public final static int design_snackbar_padding_vertical_2lines = 2131165438;
    public final static int design_snackbar_text_size = 2131165439;
    public final static int design_tab_max_width = 2131165440;
    public final static int design_tab_scrollable_min_width = 2131165441;
    public final static int design_tab_text_size = 2131165442;
    public final static int design_tab_text_size_2line = 2131165443;
    public final static int design_textinput_caption_translate_y = 2131165444;
    public final static int disabled_alpha_material_dark = 2131165448;
    public final static int disabled_alpha_material_light = 2131165449;
    /**
     * A blank final with no initializer; Java requires the static block at the end of the class to
     * assign it exactly once. Because that value is not a constant expression, this field is not a
     * constant variable, so it cannot serve as a switch case label and is not inlined into other
     * classes.
     */
    public final static int dropdown_offset_y_fix_value;
    /**
     * The values on either side, 2131165449 above and 2131165451 here, bracket the one assigned to
     * dropdown_offset_y_fix_value, so the ascending order holds across that field too.
     */
    public final static int dropdown_start_padding_increase = 2131165451;
    public final static int fastscroll_default_thickness = 2131165461;
    public final static int fastscroll_margin = 2131165462;
    public final static int fastscroll_minimum_range = 2131165463;
    public final static int highlight_alpha_material_colored = 2131165520;
    public final static int highlight_alpha_material_dark = 2131165521;
    public final static int highlight_alpha_material_light = 2131165522;
    public final static int hint_alpha_material_dark = 2131165533;
    public final static int hint_alpha_material_light = 2131165534;
    public final static int hint_pressed_alpha_material_dark = 2131165535;
    public final static int hint_pressed_alpha_material_light = 2131165536;
    public final static int item_touch_helper_max_drag_scroll_per_frame = 2131165537;
    public final static int item_touch_helper_swipe_escape_max_velocity = 2131165538;
    public final static int item_touch_helper_swipe_escape_velocity = 2131165539;
    public final static int mtrl_alert_dialog_background_inset_bottom = 2131165609;
    public final static int mtrl_alert_dialog_background_inset_end = 2131165610;
    public final static int mtrl_alert_dialog_background_inset_start = 2131165611;
    public final static int mtrl_alert_dialog_background_inset_top = 2131165612;
    public final static int mtrl_alert_dialog_picker_background_inset = 2131165613;
    public final static int mtrl_bottomappbar_fabOffsetEndMode = 2131165622;
    public final static int mtrl_bottomappbar_fab_bottom_margin = 2131165623;
    public final static int mtrl_bottomappbar_fab_cradle_margin = 2131165624;
    public final static int mtrl_bottomappbar_fab_cradle_rounded_corner_radius = 2131165625;
    public final static int mtrl_bottomappbar_fab_cradle_vertical_offset = 2131165626;
    public final static int mtrl_bottomappbar_height = 2131165627;
    public final static int mtrl_btn_corner_radius = 2131165628;
    public final static int mtrl_btn_dialog_btn_min_width = 2131165629;
    public final static int mtrl_btn_disabled_elevation = 2131165630;
    public final static int mtrl_btn_disabled_z = 2131165631;
    public final static int mtrl_btn_elevation = 2131165632;
    public final static int mtrl_btn_focused_z = 2131165633;
    public final static int mtrl_btn_hovered_z = 2131165634;
    public final static int mtrl_btn_icon_btn_padding_left = 2131165635;
    public final static int mtrl_btn_icon_padding = 2131165636;
    public final static int mtrl_btn_inset = 2131165637;
    public final static int mtrl_btn_letter_spacing = 2131165638;
    public final static int mtrl_btn_padding_bottom = 2131165639;
    public final static int mtrl_btn_padding_left = 2131165640;
    public final static int mtrl_btn_padding_right = 2131165641;
    public final static int mtrl_btn_padding_top = 2131165642;
    public final static int mtrl_btn_pressed_z = 2131165643;
    /**
     * 2131165644 is skipped, so this entry follows the previous one by two.
     */
    public final static int mtrl_btn_stroke_size = 2131165645;
    public final static int mtrl_btn_text_btn_icon_padding = 2131165646;
    public final static int mtrl_btn_text_btn_padding_left = 2131165647;
    public final static int mtrl_btn_text_btn_padding_right = 2131165648;
    public final static int mtrl_btn_text_size = 2131165649;
    public final static int mtrl_btn_z = 2131165650;
    public final static int mtrl_card_checked_icon_margin = 2131165693;
    public final static int mtrl_card_checked_icon_size = 2131165694;
    public final static int mtrl_card_corner_radius = 2131165695;
    public final static int mtrl_card_dragged_z = 2131165696;
    public final static int mtrl_card_elevation = 2131165697;
    public final static int mtrl_card_spacing = 2131165698;
    public final static int mtrl_chip_pressed_translation_z = 2131165699;
    public final static int mtrl_chip_text_size = 2131165700;
    public final static int mtrl_extended_fab_bottom_padding = 2131165705;
    public final static int mtrl_extended_fab_corner_radius = 2131165706;
    public final static int mtrl_extended_fab_disabled_elevation = 2131165707;
    public final static int mtrl_extended_fab_disabled_translation_z = 2131165708;
    public final static int mtrl_extended_fab_elevation = 2131165709;
    public final static int mtrl_extended_fab_end_padding = 2131165710;
    public final static int mtrl_extended_fab_end_padding_icon = 2131165711;
    public final static int mtrl_extended_fab_icon_size = 2131165712;
    public final static int mtrl_extended_fab_icon_text_spacing = 2131165713;
    public final static int mtrl_extended_fab_min_height = 2131165714;
    public final static int mtrl_extended_fab_min_width = 2131165715;
    public final static int mtrl_extended_fab_start_padding = 2131165716;
    public final static int mtrl_extended_fab_start_padding_icon = 2131165717;
    public final static int mtrl_extended_fab_top_padding = 2131165718;
    public final static int mtrl_extended_fab_translation_z_base = 2131165719;
    public final static int mtrl_extended_fab_translation_z_hovered_focused = 2131165720;
    public final static int mtrl_extended_fab_translation_z_pressed = 2131165721;
    public final static int mtrl_fab_elevation = 2131165722;
    public final static int mtrl_fab_min_touch_target = 2131165723;
    public final static int mtrl_fab_translation_z_hovered_focused = 2131165724;
    public final static int mtrl_fab_translation_z_pressed = 2131165725;
    public final static int mtrl_min_touch_target_size = 2131165735;
    public final static int mtrl_navigation_elevation = 2131165736;
    public final static int mtrl_navigation_item_horizontal_padding = 2131165737;
    public final static int mtrl_navigation_item_icon_padding = 2131165738;
    public final static int mtrl_shape_corner_size_large_component = 2131165756;
    public final static int mtrl_shape_corner_size_medium_component = 2131165757;
    public final static int mtrl_shape_corner_size_small_component = 2131165758;
    public final static int mtrl_snackbar_action_text_color_alpha = 2131165769;
    public final static int mtrl_snackbar_background_corner_radius = 2131165770;
    public final static int mtrl_snackbar_background_overlay_color_alpha = 2131165771;
    public final static int mtrl_snackbar_margin = 2131165772;
    public final static int mtrl_switch_thumb_elevation = 2131165775;
    public final static int mtrl_textinput_box_corner_radius_medium = 2131165776;
    public final static int mtrl_textinput_box_corner_radius_small = 2131165777;
    public final static int mtrl_textinput_box_label_cutout_padding = 2131165778;
    public final static int mtrl_textinput_box_stroke_width_default = 2131165779;
    public final static int mtrl_textinput_box_stroke_width_focused = 2131165780;
    public final static int mtrl_textinput_outline_box_expanded_padding = 2131165783;
    public final static int mtrl_toolbar_default_height = 2131165785;
    public final static int notification_action_icon_size = 2131165844;
    public final static int notification_action_text_size = 2131165845;
    public final static int notification_big_circle_margin = 2131165846;
    public final static int notification_content_margin_start = 2131165847;
    public final static int notification_large_icon_height = 2131165848;
    public final static int notification_large_icon_width = 2131165849;
    public final static int notification_main_column_padding_top = 2131165850;
    public final static int notification_media_narrow_margin = 2131165851;
    public final static int notification_right_icon_size = 2131165852;
    public final static int notification_right_side_padding_top = 2131165853;
    public final static int notification_small_icon_background_padding = 2131165854;
    public final static int notification_small_icon_size_as_large = 2131165855;
    public final static int notification_subtext_size = 2131165856;
    public final static int notification_top_pad = 2131165857;
    public final static int notification_top_pad_large_text = 2131165858;
    /**
     * The last run starts at 2131166011, after a jump from 2131165858, and continues one step at a
     * time to the end of the table.
     */
    public final static int tooltip_corner_radius = 2131166011;
    public final static int tooltip_horizontal_padding = 2131166012;
    public final static int tooltip_margin = 2131166013;
    public final static int tooltip_precise_anchor_extra_offset = 2131166014;
    public final static int tooltip_precise_anchor_threshold = 2131166015;
    public final static int tooltip_vertical_padding = 2131166016;
    public final static int tooltip_y_offset_non_touch = 2131166017;
    public final static int tooltip_y_offset_touch = 2131166018;

    static {
        // Runs once during class initialization, before other classes can read the field; only a
        // read made from a circular initialization that re-enters this class before this line runs
        // would see the default 0.
        dropdown_offset_y_fix_value = 2131165450;
    }

}
