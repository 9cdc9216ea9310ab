/*
 * Holds named int constants for drawable entries as public static fields that are not final, so
 * they are not compile-time constants, can't serve as switch case labels, and reflect any later
 * assignment.
 */
package app.ui.res;

public abstract class DrawableRes {
	/**
	 * The two camelCase fields hold the highest values here, 0x7f080153 and 0x7f080154, yet they
	 * are declared before the underscore block that runs from 0x7f0800c6 to 0x7f0800f9.
	 */
	public static int mtrlRadioDefault = 0x7f080153;
	public static int mtrlSwitchTrack = 0x7f080154;

	public static int material_cursor_drawable = 0x7f0800c6;
	public static int material_ic_calendar_black_24dp = 0x7f0800c7;
	public static int material_ic_clear_black_24dp = 0x7f0800c8;
	public static int material_ic_edit_black_24dp = 0x7f0800c9;
	public static int material_ic_keyboard_arrow_left_black_24dp = 0x7f0800ca;
	public static int material_ic_keyboard_arrow_next_black_24dp = 0x7f0800cb;
	public static int material_ic_keyboard_arrow_previous_black_24dp = 0x7f0800cc;
	public static int material_ic_keyboard_arrow_right_black_24dp = 0x7f0800cd;
	public static int material_ic_menu_arrow_down_black_24dp = 0x7f0800ce;
	public static int material_ic_menu_arrow_up_black_24dp = 0x7f0800cf;
	public static int mtrl_dialog_background = 0x7f0800e0;
	public static int mtrl_dropdown_arrow = 0x7f0800e1;
	public static int mtrl_ic_arrow_drop_down = 0x7f0800e2;
	public static int mtrl_ic_arrow_drop_up = 0x7f0800e3;
	public static int mtrl_ic_cancel = 0x7f0800e4;
	public static int mtrl_ic_error = 0x7f0800e8;
	public static int mtrl_popupmenu_background = 0x7f0800eb;
	public static int mtrl_tabs_default_indicator = 0x7f0800f9;
}
