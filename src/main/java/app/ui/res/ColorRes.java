/*
 * Collects named int constants, one per color entry, as public static fields of an abstract class,
 * read through the class name. The fields are not final, so they are not compile-time constants:
 * they can't be used as switch case labels, each read fetches the current field value, and an
 * assignment anywhere changes what every later reader sees. Values are written in hexadecimal, and
 * within the underscore-named blocks they rise with the names in string order.
 */
package app.ui.res;

public abstract class ColorRes {
	/**
	 * The four camelCase names hold the lowest values in this class, 0x7f060032 through
	 * 0x7f06003e, well below the underscore-named blocks that start at 0x7f0602d1.
	 */
	public static int colorPrimary = 0x7f060032;
	public static int colorPrimaryDark = 0x7f060035;
	public static int colorAccent = 0x7f06003a;
	public static int colorControlNormal = 0x7f06003e;

	public static int material_blue_grey_800 = 0x7f0602d1;
	public static int material_blue_grey_900 = 0x7f0602d2;
	public static int material_blue_grey_950 = 0x7f0602d3;
	public static int material_cursor_color = 0x7f0602d4;
	public static int material_deep_teal_200 = 0x7f0602d5;
	public static int material_deep_teal_500 = 0x7f0602d6;
	/**
	 * Name order is string order, not numeric order. material_grey_50 (0x7f060323) follows
	 * material_grey_300 (0x7f060322) because the character '5' sorts after '3'.
	 */
	public static int material_grey_100 = 0x7f060321;
	public static int material_grey_300 = 0x7f060322;
	public static int material_grey_50 = 0x7f060323;
	public static int material_grey_600 = 0x7f060324;
	public static int material_grey_800 = 0x7f060325;
	public static int material_grey_850 = 0x7f060326;
	public static int material_grey_900 = 0x7f060327;
	/**
	 * Values skip from 0x7f060327 to 0x7f06032c here, so neighbouring names do not always differ
	 * by one.
	 */
	public static int material_on_background_disabled = 0x7f06032c;
	public static int material_on_background_emphasis_high_type = 0x7f06032d;
	public static int material_on_background_emphasis_medium = 0x7f06032e;
	public static int material_on_primary_disabled = 0x7f06032f;
	public static int material_on_primary_emphasis_high_type = 0x7f060330;
	public static int material_on_primary_emphasis_medium = 0x7f060331;
	public static int material_on_surface_disabled = 0x7f060332;
	public static int material_on_surface_emphasis_high_type = 0x7f060333;
	public static int material_on_surface_emphasis_medium = 0x7f060334;
	public static int material_on_surface_stroke = 0x7f060335;
	/**
	 * Another jump, from 0x7f060335 to 0x7f06036a, separates the surface entries from the slider
	 * entries.
	 */
	public static int material_slider_active_tick_marks_color = 0x7f06036a;
	public static int material_slider_active_track_color = 0x7f06036b;
	public static int material_slider_halo_color = 0x7f06036c;
	public static int material_slider_inactive_tick_marks_color = 0x7f06036d;
	public static int material_slider_inactive_track_color = 0x7f06036e;
	public static int material_slider_thumb_color = 0x7f06036f;
	public static int material_timepicker_button_background = 0x7f060370;
	public static int material_timepicker_button_stroke = 0x7f060371;
	public static int material_timepicker_clock_text_color = 0x7f060372;
	public static int material_timepicker_clockface = 0x7f060373;
	public static int material_timepicker_modebutton_tint = 0x7f060374;
	/**
	 * The mtrl_ block continues the numbering right after the last material_ value, 0x7f060374
	 * then 0x7f060375, because 'a' sorts before 't'.
	 */
	public static int mtrl_btn_bg_color_selector = 0x7f060375;
	public static int mtrl_btn_ripple_color = 0x7f060376;
	public static int mtrl_btn_stroke_color_selector = 0x7f060377;
	public static int mtrl_btn_text_btn_bg_color_selector = 0x7f060378;
	public static int mtrl_btn_text_btn_ripple_color = 0x7f060379;
	public static int mtrl_btn_text_color_disabled = 0x7f06037a;
	public static int mtrl_btn_text_color_selector = 0x7f06037b;
	public static int mtrl_btn_transparent_bg_color = 0x7f06037c;
	public static int mtrl_calendar_item_stroke_color = 0x7f06037d;
	public static int mtrl_calendar_selected_range = 0x7f06037e;
	public static int mtrl_card_view_foreground = 0x7f06037f;
	public static int mtrl_card_view_ripple = 0x7f060380;
	public static int mtrl_chip_background_color = 0x7f060381;
	public static int mtrl_chip_close_icon_tint = 0x7f060382;
	public static int mtrl_chip_surface_color = 0x7f060383;
	public static int mtrl_chip_text_color = 0x7f060384;
	public static int mtrl_choice_chip_background_color = 0x7f060385;
	public static int mtrl_choice_chip_ripple_color = 0x7f060386;
	public static int mtrl_choice_chip_text_color = 0x7f060387;
	public static int mtrl_error = 0x7f060388;
	public static int mtrl_fab_bg_color_selector = 0x7f060389;
	public static int mtrl_fab_icon_text_color_selector = 0x7f06038a;
	public static int mtrl_fab_ripple_color = 0x7f06038b;
	public static int mtrl_filled_background_color = 0x7f06038c;
	public static int mtrl_filled_icon_tint = 0x7f06038d;
	public static int mtrl_filled_stroke_color = 0x7f06038e;
	public static int mtrl_indicator_text_color = 0x7f06038f;
	/**
	 * A gap from 0x7f06038f to 0x7f060394 falls between mtrl_indicator_text_color and this entry.
	 */
	public static int mtrl_navigation_item_background_color = 0x7f060394;
	public static int mtrl_navigation_item_icon_tint = 0x7f060395;
	public static int mtrl_navigation_item_text_color = 0x7f060396;
	public static int mtrl_on_primary_text_btn_text_color_selector = 0x7f060397;
	public static int mtrl_on_surface_ripple_color = 0x7f060398;
	public static int mtrl_outlined_icon_tint = 0x7f060399;
	public static int mtrl_outlined_stroke_color = 0x7f06039a;
	public static int mtrl_popupmenu_overlay_color = 0x7f06039b;
	public static int mtrl_scrim_color = 0x7f06039c;
	/**
	 * The last gap, 0x7f06039c to 0x7f0603a1, comes before the tab entries.
	 * mtrl_tabs_icon_color_selector_colored (0x7f0603a3) follows mtrl_tabs_icon_color_selector
	 * (0x7f0603a2) because the shorter name is a prefix of the longer one.
	 */
	public static int mtrl_tabs_colored_ripple_color = 0x7f0603a1;
	public static int mtrl_tabs_icon_color_selector = 0x7f0603a2;
	public static int mtrl_tabs_icon_color_selector_colored = 0x7f0603a3;
	public static int mtrl_tabs_legacy_text_color_selector = 0x7f0603a4;
	public static int mtrl_tabs_ripple_color = 0x7f0603a5;
	public static int mtrl_text_btn_text_color_selector = 0x7f0603a6;
	public static int mtrl_textinput_default_box_stroke_color = 0x7f0603a7;
	public static int mtrl_textinput_disabled_color = 0x7f0603a8;
	public static int mtrl_textinput_filled_box_default_background_color = 0x7f0603a9;
	public static int mtrl_textinput_focused_box_stroke_color = 0x7f0603aa;
	/**
	 * This holds the highest value in the class, 0x7f0603ab.
	 */
	public static int mtrl_textinput_hovered_box_stroke_color = 0x7f0603ab;
}
