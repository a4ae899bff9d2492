/*
 * Holds a fixed table of named int identifiers as public static final fields, with no methods or
 * instance state. 62 of its 108 fields are initialized at their declaration and are compile-time
 * constants that javac copies into readers. The other 46 are blank finals assigned in the static
 * block at the end, so reading one goes through the field and triggers this class's static
 * initialization first. Values rise by one in declaration order within each group, and none
 * repeats.
 */
package app.res;

/**
 * Final and holding only static fields, so no instance is needed to use any value.
 */
public final class DrawableIds
{
    /**
     * Blank final that receives 2131230726 in the static block, one below 2131230727 on the next
     * field. It cannot be a switch case label, and its value is read at run time.
     */
    public static final int abc_ab_share_pack_mtrl_alpha;

    /**
     * Initialized inline, so this is a constant expression: readers get 2131230727 compiled into
     * their own class files and need recompiling if it changes.
     */
    public static final int abc_action_bar_item_background_material = 2131230727;

    /**
     * Three blank finals in a row take 2131230728 to 2131230730 from the static block, ahead of
     * the inline 2131230731.
     */
    public static final int abc_btn_borderless_material;

    public static final int abc_btn_check_material;

    public static final int abc_btn_check_material_anim;

    /**
     * This inline pair, 2131230731 and 2131230732, sits between blank finals on either side; the
     * numeric suffixes are part of the names only and play no role in the values.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230731;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230732;

    /**
     * Four blank finals, 2131230733 to 2131230736, are assigned in the static block.
     */
    public static final int abc_btn_colored_material;

    public static final int abc_btn_default_mtrl_shape;

    public static final int abc_btn_radio_material;

    public static final int abc_btn_radio_material_anim;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230737;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230738;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230739;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230740;

    /**
     * Blank finals 2131230741 to 2131230743; the field after them, 2131230744, is again inline.
     */
    public static final int abc_cab_background_internal_bg;

    public static final int abc_cab_background_top_material;

    public static final int abc_cab_background_top_mtrl_alpha;

    public static final int abc_control_background_material = 2131230744;

    /**
     * Three more blank finals, 2131230745 to 2131230747, are set in the static block.
     */
    public static final int abc_dialog_material_background;

    public static final int abc_edit_text_material;

    public static final int abc_ic_ab_back_material;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230748;

    public static final int abc_ic_clear_material = 2131230749;

    public static final int abc_ic_commit_search_api_mtrl_alpha;

    public static final int abc_ic_go_search_api_material = 2131230751;

    public static final int abc_ic_menu_copy_mtrl_am_alpha;

    public static final int abc_ic_menu_cut_mtrl_alpha;

    public static final int abc_ic_menu_overflow_material = 2131230754;

    public static final int abc_ic_menu_paste_mtrl_am_alpha;

    public static final int abc_ic_menu_selectall_mtrl_alpha;

    public static final int abc_ic_menu_share_mtrl_alpha;

    public static final int abc_ic_search_api_material = 2131230758;

    public static final int abc_ic_star_black_16dp = 2131230759;

    public static final int abc_ic_star_black_36dp = 2131230760;

    public static final int abc_ic_star_black_48dp = 2131230761;

    public static final int abc_ic_star_half_black_16dp = 2131230762;

    public static final int abc_ic_star_half_black_36dp = 2131230763;

    public static final int abc_ic_star_half_black_48dp = 2131230764;

    public static final int abc_ic_voice_search_api_material = 2131230765;

    public static final int abc_item_background_holo_dark = 2131230766;

    public static final int abc_item_background_holo_light = 2131230767;

    public static final int abc_list_divider_material = 2131230768;

    /**
     * A lone blank final within an inline run: 2131230769 sits between 2131230768 above and
     * 2131230770 below.
     */
    public static final int abc_list_divider_mtrl_alpha;

    public static final int abc_list_focused_holo = 2131230770;

    public static final int abc_list_longpressed_holo = 2131230771;

    public static final int abc_list_pressed_holo_dark = 2131230772;

    public static final int abc_list_pressed_holo_light = 2131230773;

    public static final int abc_list_selector_background_transition_holo_dark = 2131230774;

    public static final int abc_list_selector_background_transition_holo_light = 2131230775;

    public static final int abc_list_selector_disabled_holo_dark = 2131230776;

    public static final int abc_list_selector_disabled_holo_light = 2131230777;

    public static final int abc_list_selector_holo_dark = 2131230778;

    public static final int abc_list_selector_holo_light = 2131230779;

    /**
     * Five blank finals, 2131230780 to 2131230784, are set in the static block.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult;

    public static final int abc_popup_background_mtrl_mult;

    public static final int abc_ratingbar_indicator_material;

    public static final int abc_ratingbar_material;

    public static final int abc_ratingbar_small_material;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230785;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230786;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230787;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131230788;

    public static final int abc_scrubber_track_mtrl_alpha = 2131230789;

    /**
     * From here through the textfield search entries, every field is a blank final except the one
     * initialized inline to 2131230798. Values 2131230790 to 2131230810 therefore come mostly from
     * the static block.
     */
    public static final int abc_seekbar_thumb_material;

    public static final int abc_seekbar_tick_mark_material;

    public static final int abc_seekbar_track_material;

    public static final int abc_spinner_mtrl_am_alpha;

    public static final int abc_spinner_textfield_background_material;

    public static final int abc_switch_thumb_material;

    public static final int abc_switch_track_mtrl_alpha;

    public static final int abc_tab_indicator_material;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230798;

    public static final int abc_text_cursor_material;

    public static final int abc_text_select_handle_left_mtrl_dark;

    public static final int abc_text_select_handle_left_mtrl_light;

    public static final int abc_text_select_handle_middle_mtrl_dark;

    public static final int abc_text_select_handle_middle_mtrl_light;

    public static final int abc_text_select_handle_right_mtrl_dark;

    public static final int abc_text_select_handle_right_mtrl_light;

    public static final int abc_textfield_activated_mtrl_alpha;

    public static final int abc_textfield_default_mtrl_alpha;

    public static final int abc_textfield_search_activated_mtrl_alpha;

    public static final int abc_textfield_search_default_mtrl_alpha;

    public static final int abc_textfield_search_material;

    /**
     * Last of the run that starts at 2131230726. It is inline, so it is a compile-time constant.
     */
    public static final int abc_vector_test = 2131230811;

    /**
     * The checkbox and radio entries form two separate runs, 2131230876 to 2131230879 and
     * 2131230904 to 2131230907, all of them inline.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230876;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230877;

    public static final int btn_checkbox_unchecked_mtrl = 2131230878;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230879;

    public static final int btn_radio_off_mtrl = 2131230904;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131230905;

    public static final int btn_radio_on_mtrl = 2131230906;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131230907;

    /**
     * Notification values are consecutive from 2131231915 to 2131231925. The next field jumps to
     * 2131231927, so this class does not use 2131231926.
     */
    public static final int notification_action_background = 2131231915;

    public static final int notification_bg = 2131231916;

    public static final int notification_bg_low = 2131231917;

    public static final int notification_bg_low_normal = 2131231918;

    public static final int notification_bg_low_pressed = 2131231919;

    public static final int notification_bg_normal = 2131231920;

    public static final int notification_bg_normal_pressed = 2131231921;

    public static final int notification_icon_background = 2131231922;

    public static final int notification_template_icon_bg = 2131231923;

    public static final int notification_template_icon_low_bg = 2131231924;

    public static final int notification_tile_bg = 2131231925;

    public static final int notify_panel_notification_icon_bg = 2131231927;

    /**
     * This tooltip pair, 2131232081 and 2131232082, is inline, like every field from the checkbox
     * entries down.
     */
    public static final int tooltip_frame_dark = 2131232081;

    public static final int tooltip_frame_light = 2131232082;

    /**
     * Runs once at class initialization. Every blank final above must be assigned exactly once
     * here or compilation fails, and since no assignment reads another field, their order does not
     * change the result.
     */
    static
    {
        // Assignments follow ascending value and declaration order. A value for a new blank final
        // must avoid both these and the inline ones above.
        abc_ab_share_pack_mtrl_alpha = 2131230726;
        abc_btn_borderless_material = 2131230728;
        abc_btn_check_material = 2131230729;
        abc_btn_check_material_anim = 2131230730;
        abc_btn_colored_material = 2131230733;
        abc_btn_default_mtrl_shape = 2131230734;
        abc_btn_radio_material = 2131230735;
        abc_btn_radio_material_anim = 2131230736;
        abc_cab_background_internal_bg = 2131230741;
        abc_cab_background_top_material = 2131230742;
        abc_cab_background_top_mtrl_alpha = 2131230743;
        abc_dialog_material_background = 2131230745;
        abc_edit_text_material = 2131230746;
        abc_ic_ab_back_material = 2131230747;
        abc_ic_commit_search_api_mtrl_alpha = 2131230750;
        abc_ic_menu_copy_mtrl_am_alpha = 2131230752;
        abc_ic_menu_cut_mtrl_alpha = 2131230753;
        abc_ic_menu_paste_mtrl_am_alpha = 2131230755;
        abc_ic_menu_selectall_mtrl_alpha = 2131230756;
        abc_ic_menu_share_mtrl_alpha = 2131230757;
        abc_list_divider_mtrl_alpha = 2131230769;
        // These five values, 2131230780 to 2131230784, match the five consecutive blank finals
        // declared between the inline 2131230779 and 2131230785.
        abc_menu_hardkey_panel_mtrl_mult = 2131230780;
        abc_popup_background_mtrl_mult = 2131230781;
        abc_ratingbar_indicator_material = 2131230782;
        abc_ratingbar_material = 2131230783;
        abc_ratingbar_small_material = 2131230784;
        abc_seekbar_thumb_material = 2131230790;
        abc_seekbar_tick_mark_material = 2131230791;
        abc_seekbar_track_material = 2131230792;
        abc_spinner_mtrl_am_alpha = 2131230793;
        abc_spinner_textfield_background_material = 2131230794;
        abc_switch_thumb_material = 2131230795;
        abc_switch_track_mtrl_alpha = 2131230796;
        abc_tab_indicator_material = 2131230797;
        // Values 2131230799 to 2131230810 run unbroken through the end of this block. 2131230798,
        // which falls between these and 2131230797, belongs to the inline tab indicator field.
        abc_text_cursor_material = 2131230799;
        abc_text_select_handle_left_mtrl_dark = 2131230800;
        abc_text_select_handle_left_mtrl_light = 2131230801;
        abc_text_select_handle_middle_mtrl_dark = 2131230802;
        abc_text_select_handle_middle_mtrl_light = 2131230803;
        abc_text_select_handle_right_mtrl_dark = 2131230804;
        abc_text_select_handle_right_mtrl_light = 2131230805;
        abc_textfield_activated_mtrl_alpha = 2131230806;
        abc_textfield_default_mtrl_alpha = 2131230807;
        abc_textfield_search_activated_mtrl_alpha = 2131230808;
        abc_textfield_search_default_mtrl_alpha = 2131230809;
        abc_textfield_search_material = 2131230810;
    }
}
