/*
 * Holds named int id constants as public static fields of an abstract class, read through the
 * class name. The fields are not final, so they are not compile-time constants, can't be switch
 * case labels, and an assignment anywhere changes the value every later reader gets. Declaration
 * order does not follow value order, because camelCase fields are placed among the
 * underscore-named ones with values of their own. No two fields here share a value, so ids can be
 * told apart by value.
 */
package app.ui.res;

public abstract class IdRes {
	/**
	 * tagDefault, 0x7f09009b, is declared first but falls between the accessibility block, which
	 * ends at 0x7f090036, and actionBarItem at 0x7f0900d5.
	 */
	public static int tagDefault = 0x7f09009b;

	/**
	 * At 0x7f090013 this is the lowest value in the class.
	 */
	public static int accessibility_action_clickable_span = 0x7f090013;
	/**
	 * Action numbers sort as strings: _1 is 0x7f090018, _10 through _19 take 0x7f090019 to
	 * 0x7f090022, and _2 comes only at 0x7f090023. An id can't be reached by arithmetic: adding 2
	 * to _0's 0x7f090017 gives 0x7f090019, which is _10, not _2.
	 */
	public static int accessibility_custom_action_0 = 0x7f090017;
	public static int accessibility_custom_action_1 = 0x7f090018;
	public static int accessibility_custom_action_10 = 0x7f090019;
	public static int accessibility_custom_action_11 = 0x7f09001a;
	public static int accessibility_custom_action_12 = 0x7f09001b;
	public static int accessibility_custom_action_13 = 0x7f09001c;
	public static int accessibility_custom_action_14 = 0x7f09001d;
	public static int accessibility_custom_action_15 = 0x7f09001e;
	public static int accessibility_custom_action_16 = 0x7f09001f;
	public static int accessibility_custom_action_17 = 0x7f090020;
	public static int accessibility_custom_action_18 = 0x7f090021;
	public static int accessibility_custom_action_19 = 0x7f090022;
	public static int accessibility_custom_action_2 = 0x7f090023;
	public static int accessibility_custom_action_20 = 0x7f090024;
	public static int accessibility_custom_action_21 = 0x7f090025;
	public static int accessibility_custom_action_22 = 0x7f090026;
	public static int accessibility_custom_action_23 = 0x7f090027;
	public static int accessibility_custom_action_24 = 0x7f090028;
	public static int accessibility_custom_action_25 = 0x7f090029;
	public static int accessibility_custom_action_26 = 0x7f09002a;
	public static int accessibility_custom_action_27 = 0x7f09002b;
	public static int accessibility_custom_action_28 = 0x7f09002c;
	public static int accessibility_custom_action_29 = 0x7f09002d;
	public static int accessibility_custom_action_3 = 0x7f09002e;
	public static int accessibility_custom_action_30 = 0x7f09002f;
	public static int accessibility_custom_action_31 = 0x7f090030;
	public static int accessibility_custom_action_4 = 0x7f090031;
	public static int accessibility_custom_action_5 = 0x7f090032;
	public static int accessibility_custom_action_6 = 0x7f090033;
	public static int accessibility_custom_action_7 = 0x7f090034;
	public static int accessibility_custom_action_8 = 0x7f090035;
	public static int accessibility_custom_action_9 = 0x7f090036;
	/**
	 * From here on, camelCase fields are interleaved with lower-case ones. actionBarItem through
	 * pickerTextEnd use 0x7f0900d5 to 0x7f0900f4, below masked and every material_ value that
	 * follows.
	 */
	public static int actionBarItem = 0x7f0900d5;
	public static int checkedLayer = 0x7f0900e1;
	public static int dialogButton = 0x7f0900e7;
	public static int pickerHeader = 0x7f0900e8;
	public static int pickerToggle = 0x7f0900e9;
	public static int pickerTextStart = 0x7f0900f3;
	public static int pickerTextEnd = 0x7f0900f4;
	/**
	 * calendarFrame and calendarMonths are 0x7f090170 and 0x7f090171. calendarWeekdays,
	 * calendarYearFrame and calendarDayFrame jump to 0x7f0901df through 0x7f0901e1, above the
	 * mtrl_ block and multiply at 0x7f0901c5.
	 */
	public static int calendarFrame = 0x7f090170;
	public static int calendarMonths = 0x7f090171;
	public static int calendarWeekdays = 0x7f0901df;
	public static int calendarYearFrame = 0x7f0901e0;
	public static int calendarDayFrame = 0x7f0901e1;
	/**
	 * masked, 0x7f090184, sits below material_clock_display at 0x7f090187, even though
	 * calendarDayFrame, declared just before it, is higher.
	 */
	public static int masked = 0x7f090184;
	public static int material_clock_display = 0x7f090187;
	public static int material_clock_face = 0x7f090189;
	public static int material_clock_hand = 0x7f09018a;
	public static int material_clock_period_am_button = 0x7f09018c;
	public static int material_clock_period_pm_button = 0x7f09018d;
	public static int material_clock_period_toggle = 0x7f09018e;
	public static int material_hour_text_input = 0x7f09018f;
	public static int material_hour_tv = 0x7f090190;
	public static int material_label = 0x7f090191;
	public static int material_minute_text_input = 0x7f090192;
	public static int material_minute_tv = 0x7f090193;
	public static int material_textinput_timepicker = 0x7f090194;
	public static int material_timepicker_cancel_button = 0x7f090195;
	public static int material_timepicker_container = 0x7f090196;
	public static int material_timepicker_mode_button = 0x7f090197;
	public static int material_timepicker_ok_button = 0x7f090198;
	public static int material_timepicker_view = 0x7f090199;
	public static int material_value_index = 0x7f09019a;
	/**
	 * message, middle and mini take 0x7f09019e to 0x7f0901a0, one apart, after a gap from
	 * material_value_index at 0x7f09019a.
	 */
	public static int message = 0x7f09019e;
	public static int middle = 0x7f09019f;
	public static int mini = 0x7f0901a0;
	public static int month_grid = 0x7f0901a4;
	public static int month_navigation_bar = 0x7f0901a5;
	public static int month_navigation_fragment_toggle = 0x7f0901a6;
	public static int month_navigation_next = 0x7f0901a7;
	public static int month_navigation_previous = 0x7f0901a8;
	public static int month_title = 0x7f0901a9;
	public static int motion_base = 0x7f0901aa;
	public static int mtrl_calendar_day_selector_frame = 0x7f0901af;
	public static int mtrl_calendar_days_of_week = 0x7f0901b0;
	public static int mtrl_calendar_frame = 0x7f0901b1;
	public static int mtrl_calendar_main_pane = 0x7f0901b2;
	public static int mtrl_calendar_months = 0x7f0901b3;
	public static int mtrl_calendar_selection_frame = 0x7f0901b4;
	public static int mtrl_calendar_text_input_frame = 0x7f0901b5;
	public static int mtrl_calendar_year_selector_frame = 0x7f0901b6;
	public static int mtrl_card_checked_layer_id = 0x7f0901b7;
	public static int mtrl_child_content_container = 0x7f0901b8;
	public static int mtrl_internal_children_alpha_tag = 0x7f0901b9;
	public static int mtrl_motion_snapshot_view = 0x7f0901ba;
	public static int mtrl_picker_fullscreen = 0x7f0901bb;
	public static int mtrl_picker_header = 0x7f0901bc;
	public static int mtrl_picker_header_selection_text = 0x7f0901bd;
	public static int mtrl_picker_header_title_and_selection = 0x7f0901be;
	public static int mtrl_picker_header_toggle = 0x7f0901bf;
	public static int mtrl_picker_text_input_date = 0x7f0901c0;
	public static int mtrl_picker_text_input_range_end = 0x7f0901c1;
	public static int mtrl_picker_text_input_range_start = 0x7f0901c2;
	public static int mtrl_picker_title_text = 0x7f0901c3;
	public static int mtrl_view_tag_bottom_padding = 0x7f0901c4;
	public static int multiply = 0x7f0901c5;
	/**
	 * The navigation fields continue right after calendarDayFrame, at 0x7f0901e2 to 0x7f0901e4.
	 */
	public static int navigationNext = 0x7f0901e2;
	public static int navigationPrevious = 0x7f0901e3;
	public static int navigationToggle = 0x7f0901e4;
	/**
	 * The time input fields hold the highest values here and are not consecutive: 0x7f0902ef,
	 * 0x7f0902f7 and 0x7f090303.
	 */
	public static int timeInputHour = 0x7f0902ef;
	public static int timeInputMinute = 0x7f0902f7;
	public static int timeInputPeriod = 0x7f090303;
}
