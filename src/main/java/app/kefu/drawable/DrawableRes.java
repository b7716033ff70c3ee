/*
 * Holds named int constants, one per field, that other code reads by name instead of by raw
 * number. There are no methods, no changing state and no required call order. Each field is a
 * compile-time constant, so javac copies its number into every class that reads it, and those
 * classes keep the old number until they are recompiled. Fields are listed in the string order of
 * their names, and their values rise strictly from top to bottom, so no two fields share a value.
 */
package app.kefu.drawable;

/**
 * Declared final with only static members, so no subclass can add or hide fields and callers write
 * DrawableRes.name without creating an instance. Because every field is a constant expression,
 * each one can also serve as a case label in a switch statement.
 */
public final class DrawableRes {
    /**
     * From this field down to abc_vector_test the values run 2131230726 to 2131230809 in steps of
     * exactly one, which gives 84 fields for 84 consecutive numbers. Inside this run the value of
     * a field equals its predecessor plus one, but that does not hold across the whole class.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;

    public static final int abc_action_bar_item_background_material = 2131230727;

    public static final int abc_btn_borderless_material = 2131230728;

    public static final int abc_btn_check_material = 2131230729;

    /**
     * The _000 and _015 suffixes sort as strings, and here that matches numeric order, so
     * 2131230730 comes before 2131230731. This is not true of every numbered group below.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;

    public static final int abc_btn_colored_material = 2131230732;

    public static final int abc_btn_default_mtrl_shape = 2131230733;

    public static final int abc_btn_radio_material = 2131230734;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;

    public static final int abc_cab_background_internal_bg = 2131230739;

    public static final int abc_cab_background_top_material = 2131230740;

    public static final int abc_cab_background_top_mtrl_alpha = 2131230741;

    public static final int abc_control_background_material = 2131230742;

    public static final int abc_dialog_material_background = 2131230743;

    public static final int abc_edit_text_material = 2131230744;

    public static final int abc_ic_ab_back_material = 2131230745;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;

    public static final int abc_ic_clear_material = 2131230747;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;

    public static final int abc_ic_go_search_api_material = 2131230749;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;

    public static final int abc_ic_menu_overflow_material = 2131230752;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;

    public static final int abc_ic_search_api_material = 2131230756;

    public static final int abc_ic_star_black_16dp = 2131230757;

    public static final int abc_ic_star_black_36dp = 2131230758;

    public static final int abc_ic_star_black_48dp = 2131230759;

    public static final int abc_ic_star_half_black_16dp = 2131230760;

    public static final int abc_ic_star_half_black_36dp = 2131230761;

    public static final int abc_ic_star_half_black_48dp = 2131230762;

    public static final int abc_ic_voice_search_api_material = 2131230763;

    public static final int abc_item_background_holo_dark = 2131230764;

    public static final int abc_item_background_holo_light = 2131230765;

    public static final int abc_list_divider_material = 2131230766;

    public static final int abc_list_divider_mtrl_alpha = 2131230767;

    public static final int abc_list_focused_holo = 2131230768;

    public static final int abc_list_longpressed_holo = 2131230769;

    public static final int abc_list_pressed_holo_dark = 2131230770;

    public static final int abc_list_pressed_holo_light = 2131230771;

    public static final int abc_list_selector_background_transition_holo_dark = 2131230772;

    public static final int abc_list_selector_background_transition_holo_light = 2131230773;

    public static final int abc_list_selector_disabled_holo_dark = 2131230774;

    public static final int abc_list_selector_disabled_holo_light = 2131230775;

    public static final int abc_list_selector_holo_dark = 2131230776;

    public static final int abc_list_selector_holo_light = 2131230777;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230778;

    public static final int abc_popup_background_mtrl_mult = 2131230779;

    public static final int abc_ratingbar_indicator_material = 2131230780;

    public static final int abc_ratingbar_material = 2131230781;

    public static final int abc_ratingbar_small_material = 2131230782;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230783;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230784;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230785;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131230786;

    public static final int abc_scrubber_track_mtrl_alpha = 2131230787;

    public static final int abc_seekbar_thumb_material = 2131230788;

    public static final int abc_seekbar_tick_mark_material = 2131230789;

    public static final int abc_seekbar_track_material = 2131230790;

    public static final int abc_spinner_mtrl_am_alpha = 2131230791;

    public static final int abc_spinner_textfield_background_material = 2131230792;

    public static final int abc_switch_thumb_material = 2131230793;

    public static final int abc_switch_track_mtrl_alpha = 2131230794;

    public static final int abc_tab_indicator_material = 2131230795;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230796;

    public static final int abc_text_cursor_material = 2131230797;

    public static final int abc_text_select_handle_left_mtrl_dark = 2131230798;

    public static final int abc_text_select_handle_left_mtrl_light = 2131230799;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230800;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131230801;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131230802;

    public static final int abc_text_select_handle_right_mtrl_light = 2131230803;

    public static final int abc_textfield_activated_mtrl_alpha = 2131230804;

    public static final int abc_textfield_default_mtrl_alpha = 2131230805;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230806;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131230807;

    public static final int abc_textfield_search_material = 2131230808;

    public static final int abc_vector_test = 2131230809;

    /**
     * The sequence skips here, from 2131230809 on abc_vector_test to 2131230813. Never compute a
     * field's value from its neighbour by adding one; read the named field instead.
     */
    public static final int avd_hide_password = 2131230813;

    public static final int avd_show_password = 2131230814;

    public static final int bg_bottom_sheet = 2131230815;

    public static final int bg_chat_tag_label = 2131230816;

    public static final int bg_circle_fe6b6b = 2131230817;

    /**
     * Another skip, from 2131230817 to 2131230819, and the next field jumps again to 2131230823.
     * Code that stores these numbers, for example in saved settings, must compare them for
     * equality only and not assume a dense range.
     */
    public static final int bg_flow_item = 2131230819;

    public static final int bg_order_bg_radis = 2131230823;

    public static final int bg_order_button = 2131230824;

    public static final int bg_order_button_fill = 2131230825;

    public static final int bg_search = 2131230826;

    /**
     * chat_unreadcount (2131230837) and kf_chat_unreadcount (2131231029) are separate fields with
     * different values. Swapping one name for the other still compiles but yields a different
     * number.
     */
    public static final int chat_unreadcount = 2131230837;

    /**
     * The six design_ fields run 2131230859 to 2131230864 without a gap. dialog_background then
     * skips to 2131230866.
     */
    public static final int design_bottom_navigation_item_background = 2131230859;

    public static final int design_fab_background = 2131230860;

    public static final int design_ic_visibility = 2131230861;

    public static final int design_ic_visibility_off = 2131230862;

    public static final int design_password_eye = 2131230863;

    public static final int design_snackbar_background = 2131230864;

    public static final int dialog_background = 2131230866;

    /**
     * The forty emoji_kf_ fields hold the consecutive values 2131230868 to 2131230907, but they
     * are ordered by name as text, not by the number in the name. emoji_kf_1 is 2131230868,
     * emoji_kf_10 is 2131230869 and emoji_kf_2 is 2131230879, so emoji_kf_1 plus (n minus 1) gives
     * the wrong field for any n from 2 to 40 except 10. A lookup from index to field has to name
     * each constant explicitly.
     */
    public static final int emoji_kf_1 = 2131230868;

    public static final int emoji_kf_10 = 2131230869;

    public static final int emoji_kf_11 = 2131230870;

    public static final int emoji_kf_12 = 2131230871;

    public static final int emoji_kf_13 = 2131230872;

    public static final int emoji_kf_14 = 2131230873;

    public static final int emoji_kf_15 = 2131230874;

    public static final int emoji_kf_16 = 2131230875;

    public static final int emoji_kf_17 = 2131230876;

    public static final int emoji_kf_18 = 2131230877;

    public static final int emoji_kf_19 = 2131230878;

    /**
     * Worked example of the ordering above. emoji_kf_2 comes after emoji_kf_19 (2131230878),
     * because "2" sorts after "19" as text. Its value is therefore 2131230879, not 2131230869.
     */
    public static final int emoji_kf_2 = 2131230879;

    public static final int emoji_kf_20 = 2131230880;

    public static final int emoji_kf_21 = 2131230881;

    public static final int emoji_kf_22 = 2131230882;

    public static final int emoji_kf_23 = 2131230883;

    public static final int emoji_kf_24 = 2131230884;

    public static final int emoji_kf_25 = 2131230885;

    public static final int emoji_kf_26 = 2131230886;

    public static final int emoji_kf_27 = 2131230887;

    public static final int emoji_kf_28 = 2131230888;

    public static final int emoji_kf_29 = 2131230889;

    public static final int emoji_kf_3 = 2131230890;

    public static final int emoji_kf_30 = 2131230891;

    public static final int emoji_kf_31 = 2131230892;

    public static final int emoji_kf_32 = 2131230893;

    public static final int emoji_kf_33 = 2131230894;

    public static final int emoji_kf_34 = 2131230895;

    public static final int emoji_kf_35 = 2131230896;

    public static final int emoji_kf_36 = 2131230897;

    public static final int emoji_kf_37 = 2131230898;

    public static final int emoji_kf_38 = 2131230899;

    public static final int emoji_kf_39 = 2131230900;

    /**
     * emoji_kf_4 at 2131230901 sits eleven places after emoji_kf_3 at 2131230890, because
     * emoji_kf_30 through emoji_kf_39 fall between them in string order.
     */
    public static final int emoji_kf_4 = 2131230901;

    public static final int emoji_kf_40 = 2131230902;

    public static final int emoji_kf_5 = 2131230903;

    public static final int emoji_kf_6 = 2131230904;

    public static final int emoji_kf_7 = 2131230905;

    public static final int emoji_kf_8 = 2131230906;

    public static final int emoji_kf_9 = 2131230907;

    /**
     * The values jump from 2131230907 to 2131230954 here. The three ic_mtrl_chip_ fields then take
     * 2131230954 to 2131230956 in sequence.
     */
    public static final int ic_mtrl_chip_checked_black = 2131230954;

    public static final int ic_mtrl_chip_checked_circle = 2131230955;

    public static final int ic_mtrl_chip_close_circle = 2131230956;

    /**
     * The icon_ fields are not contiguous: icon_back is 2131230989 and icon_checkmore is
     * 2131230991. The following four run 2131230992 to 2131230995, then icon_shop_close jumps to
     * 2131230999.
     */
    public static final int icon_back = 2131230989;

    public static final int icon_checkmore = 2131230991;

    public static final int icon_common_problem_group_close = 2131230992;

    public static final int icon_common_problem_group_open = 2131230993;

    public static final int icon_common_problem_search_close = 2131230994;

    /**
     * Field names are used exactly as spelled, here and in names such as timelline_dot_first or
     * kf_face_del_ico_dafeult. Renaming a field breaks every reference at compile time. Changing
     * only its number compiles silently, but classes that are not rebuilt keep the old value.
     */
    public static final int icon_cpmmon_problem_child = 2131230995;

    public static final int icon_shop_close = 2131230999;

    /**
     * image_download_fail_icon (2131231002) and kf_image_download_fail_icon (2131231068) are
     * distinct values. The same applies to pic_thumb_bg (2131231134) and kf_pic_thumb_bg
     * (2131231079).
     */
    public static final int image_download_fail_icon = 2131231002;

    /**
     * From this field to kf_voice_to_short the values run 2131231012 to 2131231101 with no gap.
     * That is 90 consecutive numbers for the 90 fields in this run.
     */
    public static final int kf_ask_like_icon_liked = 2131231012;

    public static final int kf_bg_my_label_selected = 2131231013;

    public static final int kf_bg_my_label_unselected = 2131231014;

    public static final int kf_btn_recorder_normal = 2131231015;

    public static final int kf_btn_recorder_press = 2131231016;

    public static final int kf_calling_linear = 2131231017;

    public static final int kf_cancel = 2131231018;

    public static final int kf_chat_camera = 2131231019;

    public static final int kf_chat_camera_f = 2131231020;

    public static final int kf_chat_camera_t = 2131231021;

    public static final int kf_chat_failure_msgs = 2131231022;

    public static final int kf_chat_file_download = 2131231023;

    public static final int kf_chat_file_icon = 2131231024;

    public static final int kf_chat_file_icon_from = 2131231025;

    public static final int kf_chat_press_speak_btn = 2131231026;

    public static final int kf_chat_send_btn_selector = 2131231027;

    public static final int kf_chat_tips_bg = 2131231028;

    public static final int kf_chat_unreadcount = 2131231029;

    public static final int kf_chatfrom_bg_normal = 2131231030;

    public static final int kf_chatfrom_voice_playing = 2131231031;

    /**
     * The frame fields _f1, _f2 and _f3 hold 2131231032, 2131231033 and 2131231034. Their suffixes
     * are single digits, so string order and numeric order agree here, unlike in the emoji_kf_
     * group.
     */
    public static final int kf_chatfrom_voice_playing_f1 = 2131231032;

    public static final int kf_chatfrom_voice_playing_f2 = 2131231033;

    public static final int kf_chatfrom_voice_playing_f3 = 2131231034;

    public static final int kf_chatting_setmode_keyboard_btn = 2131231035;

    public static final int kf_chatting_setmode_keyboard_btn_normal = 2131231036;

    public static final int kf_chatting_setmode_keyboard_btn_pressed = 2131231037;

    public static final int kf_chatto_bg_normal = 2131231038;

    public static final int kf_chatto_bg_normal2 = 2131231039;

    public static final int kf_chatto_voice_playing = 2131231040;

    /**
     * The same three-frame pattern repeats for kf_chatto_voice_playing_f1 to _f3, at 2131231041 to
     * 2131231043, directly after their base field at 2131231040.
     */
    public static final int kf_chatto_voice_playing_f1 = 2131231041;

    public static final int kf_chatto_voice_playing_f2 = 2131231042;

    public static final int kf_chatto_voice_playing_f3 = 2131231043;

    public static final int kf_coner_bg = 2131231044;

    public static final int kf_d1 = 2131231045;

    public static final int kf_d2 = 2131231046;

    public static final int kf_dialog_loading_bg = 2131231047;

    public static final int kf_face_del_ico_dafeult = 2131231048;

    public static final int kf_face_del_ico_pressed = 2131231049;

    public static final int kf_face_del_icon = 2131231050;

    public static final int kf_head_default_local = 2131231051;

    public static final int kf_head_default_robot = 2131231052;

    public static final int kf_ic_arrow_left = 2131231053;

    public static final int kf_ic_cycle = 2131231054;

    public static final int kf_ic_get_app_grey600_36dp = 2131231055;

    public static final int kf_ic_launcher = 2131231056;

    public static final int kf_icon_chat_emoji_checked = 2131231057;

    public static final int kf_icon_chat_emoji_normal = 2131231058;

    public static final int kf_icon_chat_file = 2131231059;

    public static final int kf_icon_chat_investigate = 2131231060;

    public static final int kf_icon_chat_photo = 2131231061;

    public static final int kf_icon_chat_pic = 2131231062;

    public static final int kf_icon_chat_question = 2131231063;

    public static final int kf_icon_chat_vedio = 2131231064;

    public static final int kf_icon_chat_voice = 2131231065;

    public static final int kf_icon_chattype_add = 2131231066;

    public static final int kf_icon_main_button = 2131231067;

    public static final int kf_image_download_fail_icon = 2131231068;

    public static final int kf_input_bar_bg_active = 2131231069;

    public static final int kf_input_bar_bg_normal = 2131231070;

    public static final int kf_investigate_cancel_btn = 2131231071;

    public static final int kf_investigate_edittext = 2131231072;

    public static final int kf_investigate_ok_btn = 2131231073;

    public static final int kf_investigate_select = 2131231074;

    public static final int kf_investigate_unselect = 2131231075;

    public static final int kf_item_viewpager = 2131231076;

    public static final int kf_main_background = 2131231077;

    public static final int kf_offlinedialog_et_bg = 2131231078;

    public static final int kf_pic_thumb_bg = 2131231079;

    public static final int kf_radiobutton_selector = 2131231080;

    public static final int kf_recorder = 2131231081;

    public static final int kf_robot_useful_blue = 2131231082;

    public static final int kf_robot_useful_grey = 2131231083;

    public static final int kf_robot_useless_blue = 2131231084;

    public static final int kf_robot_useless_grey = 2131231085;

    public static final int kf_selector_firstmine_text_color = 2131231086;

    public static final int kf_selector_select_my_labels = 2131231087;

    /**
     * kf_v1 to kf_v7 take 2131231088 to 2131231094. The kf_v_anim fields follow them, because the
     * character '1' sorts before '_' in the string order used for the listing.
     */
    public static final int kf_v1 = 2131231088;

    public static final int kf_v2 = 2131231089;

    public static final int kf_v3 = 2131231090;

    public static final int kf_v4 = 2131231091;

    public static final int kf_v5 = 2131231092;

    public static final int kf_v6 = 2131231093;

    public static final int kf_v7 = 2131231094;

    /**
     * Each kf_v_animN is followed by kf_v_animN_left, because a name sorts directly before any
     * longer name it prefixes. kf_v_anim1 is 2131231095, kf_v_anim1_left is 2131231096 and
     * kf_v_anim2 is 2131231097.
     */
    public static final int kf_v_anim1 = 2131231095;

    public static final int kf_v_anim1_left = 2131231096;

    public static final int kf_v_anim2 = 2131231097;

    public static final int kf_v_anim2_left = 2131231098;

    public static final int kf_v_anim3 = 2131231099;

    public static final int kf_v_anim3_left = 2131231100;

    public static final int kf_voice_to_short = 2131231101;

    /**
     * The values jump from 2131231101 to 2131231109 here. The next two fields then skip again to
     * 2131231113 and 2131231114.
     */
    public static final int marker = 2131231109;

    public static final int mtrl_snackbar_background = 2131231113;

    public static final int mtrl_tabs_default_indicator = 2131231114;

    public static final int navigation_empty_icon = 2131231120;

    /**
     * The notification_ and notify_panel_ fields run 2131231121 to 2131231132 in steps of one,
     * directly after navigation_empty_icon at 2131231120.
     */
    public static final int notification_action_background = 2131231121;

    public static final int notification_bg = 2131231122;

    public static final int notification_bg_low = 2131231123;

    public static final int notification_bg_low_normal = 2131231124;

    public static final int notification_bg_low_pressed = 2131231125;

    public static final int notification_bg_normal = 2131231126;

    public static final int notification_bg_normal_pressed = 2131231127;

    public static final int notification_icon_background = 2131231128;

    public static final int notification_template_icon_bg = 2131231129;

    public static final int notification_template_icon_low_bg = 2131231130;

    public static final int notification_tile_bg = 2131231131;

    public static final int notify_panel_notification_icon_bg = 2131231132;

    public static final int pic_thumb_bg = 2131231134;

    /**
     * The last fields are widely spaced: 2131231144, 2131231154 and then 2131231172. Only the
     * three timelline_dot_ fields and the following three run in sequence.
     */
    public static final int progressbar_refresh = 2131231144;

    public static final int setting = 2131231154;

    public static final int timelline_dot_bottom = 2131231172;

    public static final int timelline_dot_first = 2131231173;

    public static final int timelline_dot_normal = 2131231174;

    public static final int title_bar_back = 2131231176;

    public static final int tooltip_frame_dark = 2131231177;

    public static final int tooltip_frame_light = 2131231178;

    /**
     * white_shape_radius2 at 2131231205 is the largest value in the class, and no field is zero or
     * negative. A caller that keeps 0 to mean "no field chosen" therefore cannot collide with any
     * constant here.
     */
    public static final int white_shape_radius = 2131231204;

    public static final int white_shape_radius2 = 2131231205;
}
