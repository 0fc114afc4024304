/*
 * Gives names to int constants that Android code passes where a string resource is expected, such
 * as Resources.getString or TextView.setText. The class has no methods and holds no state beyond
 * these fields, so there is no call order to keep. Because each field is static final with a
 * constant initializer, javac copies the number into every class that reads it. Changing a value
 * here therefore has no effect on already-compiled callers until they are rebuilt.
 */
package com.google.android.material;

/**
 * The fields are not sorted by value. Their order in the source has no effect on lookups, because
 * only each name-to-number pairing matters. Every value in the class is distinct, so no two names
 * resolve to the same string.
 */
public final class R$string {
  /**
   * This field sits first in the file, but its value is the largest in the class at 2131755462.
   * That puts it well past the run of values that starts on the next field.
   */
  public static final int status_bar_notification_info_overflow = 2131755462;
  
  /**
   * The abc_ fields through the toolbar collapse entry fill every value from 2131755017 to
   * 2131755043 with no gaps. That is 27 consecutive numbers.
   */
  public static final int abc_action_bar_home_description = 2131755017;
  
  public static final int abc_action_bar_up_description = 2131755018;
  
  public static final int abc_action_menu_overflow_description = 2131755019;
  
  public static final int abc_action_mode_done = 2131755020;
  
  /**
   * This value, 2131755022, is one higher than the see-all entry below it. Within a run, source
   * order and numeric order can disagree.
   */
  public static final int abc_activitychooserview_choose_application = 2131755022;
  
  public static final int abc_activity_chooser_view_see_all = 2131755021;
  
  public static final int abc_capital_off = 2131755023;
  
  public static final int abc_capital_on = 2131755024;
  
  public static final int abc_menu_alt_shortcut_label = 2131755025;
  
  public static final int abc_menu_ctrl_shortcut_label = 2131755026;
  
  public static final int abc_menu_delete_shortcut_label = 2131755027;
  
  public static final int abc_menu_enter_shortcut_label = 2131755028;
  
  public static final int abc_menu_function_shortcut_label = 2131755029;
  
  public static final int abc_menu_meta_shortcut_label = 2131755030;
  
  public static final int abc_menu_shift_shortcut_label = 2131755031;
  
  public static final int abc_menu_space_shortcut_label = 2131755032;
  
  public static final int abc_menu_sym_shortcut_label = 2131755033;
  
  public static final int abc_prepend_shortcut_label = 2131755034;
  
  /**
   * The searchview values run from 2131755036 to 2131755040. The search hint below takes
   * 2131755035, just before them.
   */
  public static final int abc_searchview_description_clear = 2131755036;
  
  public static final int abc_searchview_description_query = 2131755037;
  
  public static final int abc_searchview_description_search = 2131755038;
  
  public static final int abc_searchview_description_submit = 2131755039;
  
  public static final int abc_searchview_description_voice = 2131755040;
  
  public static final int abc_search_hint = 2131755035;
  
  public static final int abc_shareactionprovider_share_with = 2131755041;
  
  public static final int abc_shareactionprovider_share_with_application = 2131755042;
  
  public static final int abc_toolbar_collapse_description = 2131755043;
  
  /**
   * From here on, values jump in uneven steps, for example 2131755055 to 2131755089. Numbers in
   * between are not used by any field in this class.
   */
  public static final int appbar_scrolling_view_behavior = 2131755055;
  
  public static final int bottom_sheet_behavior = 2131755089;
  
  public static final int character_counter_content_description = 2131755101;
  
  public static final int character_counter_overflowed_content_description = 2131755102;
  
  public static final int character_counter_pattern = 2131755103;
  
  public static final int chip_text = 2131755112;
  
  public static final int clear_text_end_icon_content_description = 2131755116;
  
  public static final int error_icon_content_description = 2131755223;
  
  public static final int exposed_dropdown_menu_content_description = 2131755228;
  
  public static final int fab_transformation_scrim_behavior = 2131755229;
  
  public static final int fab_transformation_sheet_behavior = 2131755230;
  
  public static final int hide_bottom_view_on_scroll_behavior = 2131755264;
  
  public static final int icon_content_description = 2131755265;
  
  public static final int item_view_role_description = 2131755285;
  
  /**
   * The two slider range entries are adjacent values, with end at 2131755307 and start at
   * 2131755308.
   */
  public static final int material_slider_range_end = 2131755307;
  
  public static final int material_slider_range_start = 2131755308;
  
  /**
   * The badge and chip entries, 2131755317 to 2131755320, lead straight into the picker values
   * that begin at 2131755321.
   */
  public static final int mtrl_badge_numberless_content_description = 2131755317;
  
  public static final int mtrl_chip_close_icon_content_description = 2131755318;
  
  public static final int mtrl_exceed_max_badge_number_content_description = 2131755319;
  
  public static final int mtrl_exceed_max_badge_number_suffix = 2131755320;
  
  /**
   * The picker fields declared up to the save-related entries leave holes, such as 2131755323,
   * 2131755326 and 2131755336. Fields near the end of the class fill those holes.
   */
  public static final int mtrl_picker_a11y_next_month = 2131755321;
  
  public static final int mtrl_picker_a11y_prev_month = 2131755322;
  
  public static final int mtrl_picker_cancel = 2131755324;
  
  public static final int mtrl_picker_confirm = 2131755325;
  
  public static final int mtrl_picker_date_header_title = 2131755327;
  
  public static final int mtrl_picker_invalid_format = 2131755330;
  
  public static final int mtrl_picker_invalid_format_example = 2131755331;
  
  public static final int mtrl_picker_invalid_format_use = 2131755332;
  
  public static final int mtrl_picker_invalid_range = 2131755333;
  
  public static final int mtrl_picker_navigate_to_year_description = 2131755334;
  
  public static final int mtrl_picker_out_of_range = 2131755335;
  
  public static final int mtrl_picker_range_header_title = 2131755339;
  
  public static final int mtrl_picker_save = 2131755341;
  
  public static final int mtrl_picker_text_input_date_hint = 2131755342;
  
  public static final int mtrl_picker_text_input_date_range_end_hint = 2131755343;
  
  public static final int mtrl_picker_text_input_date_range_start_hint = 2131755344;
  
  public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131755348;
  
  public static final int mtrl_picker_toggle_to_day_selection = 2131755349;
  
  public static final int mtrl_picker_toggle_to_text_input_mode = 2131755350;
  
  public static final int mtrl_picker_toggle_to_year_selection = 2131755351;
  
  public static final int password_toggle_content_description = 2131755398;
  
  public static final int path_password_eye = 2131755400;
  
  public static final int path_password_eye_mask_strike_through = 2131755401;
  
  public static final int path_password_eye_mask_visible = 2131755402;
  
  public static final int path_password_strike_through = 2131755403;
  
  public static final int search_menu_title = 2131755439;
  
  /**
   * Together with the fields below, the mtrl_picker entries cover every value from 2131755321 to
   * 2131755351. That makes a contiguous run of 31 numbers.
   */
  public static final int mtrl_picker_range_header_only_start_selected = 2131755337;
  
  public static final int mtrl_picker_range_header_selected = 2131755338;

  public static final int mtrl_picker_range_header_unselected = 2131755340;

  public static final int mtrl_picker_day_of_week_column_header = 2131755329;

  public static final int mtrl_picker_text_input_year_abbr = 2131755347;

  public static final int mtrl_picker_announce_current_selection = 2131755323;

  public static final int mtrl_picker_text_input_day_abbr = 2131755345;

  public static final int mtrl_picker_date_header_selected = 2131755326;

  public static final int mtrl_picker_date_header_unselected = 2131755328;

  public static final int mtrl_picker_text_input_month_abbr = 2131755346;

  /**
   * This final field supplies 2131755336, the last hole left in the picker run.
   */
  public static final int mtrl_picker_range_header_only_end_selected = 2131755336;
}
