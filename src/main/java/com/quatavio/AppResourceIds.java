/*
 * Maps names to fixed int resource ids, grouped into nested holder classes by kind: animations,
 * arrays, colors, dimensions, drawables, view ids, layouts, mipmaps, raw files, strings, styles
 * and xml files. Callers reach a value by its qualified path, such as
 * AppResourceIds.string.app_name, and get back only the int, never the animation, text or image it
 * refers to. Neither the outer class nor any group can be instantiated, and no group holds
 * instance state, so the table is static data with no call order to respect. Every field is a
 * plain public static int, not final, which limits how the values can be used.
 */
package com.quatavio;

/**
 * 本模块的资源 id 表。
 */
public final class AppResourceIds {
    /**
     * Private so the outer class is never instantiated; it has no fields of its own and only
     * serves to qualify the nested groups.
     */
    private AppResourceIds() {
    }

    /**
     * Ids of animation resources. dialog_in and dialog_out hold adjacent values (2130772003 and
     * 2130772004), while no_anim sits further along at 2130772021; nothing in the class relies on
     * that spacing.
     */
    public final static class anim {
        /**
         * Each group repeats this pattern: a final class with a private constructor, so it can't
         * be subclassed or created and exists only to hold its static fields.
         */
        private anim() {
        }

        /**
         * The fields are not final, so they are not constant expressions. They can't be used as
         * switch case labels or annotation element values. Any code with access can reassign them
         * at runtime, which would change what every later reader sees.
         */
        public static int dialog_in = 2130772003;
        public static int dialog_out = 2130772004;
        public static int no_anim = 2130772021;
    }


    /**
     * Ids of array resources; each int only identifies an array, and the array's entries can't be
     * read from this class.
     */
    public final static class array {
        private array() {
        }

        /**
         * Reading this field yields the int 2130903040, not a list of rates; the entries must be
         * resolved from the id elsewhere.
         */
        public static int baudrate = 2130903040;

        public static int str_interf_type = 2130903041;
    }


    /**
     * Color resource ids. A name that spells out digits or letters, like color_2CBD26, is only an
     * identifier: its field still holds an id (2131099711), not a packed color value, so it must
     * not be passed where a color int is expected.
     */
    public final static class color {
        private color() {
        }

        public static int black = 2131099681;
        public static int color_2CBD26 = 2131099711;
        public static int color_AFB2AF = 2131099712;
        public static int color_F4F4F4 = 2131099713;
        public static int main_bg = 2131100368;
        public static int purple_200 = 2131100642;
        public static int purple_500 = 2131100643;
        public static int purple_700 = 2131100644;
        public static int teal_200 = 2131100657;
        public static int teal_700 = 2131100658;
        public static int text_black = 2131100659;
        public static int text_gray = 2131100660;
        public static int text_normal = 2131100661;
        public static int text_theme = 2131100662;
        public static int thmem_button = 2131100663;

        /**
         * These two names use camel case while their neighbours use underscores; Java names are
         * case-sensitive, so callers must match the spelling exactly.
         */
        public static int updateStartColor = 2131100691;
        public static int updateThemeColor = 2131100692;
        public static int white = 2131100693;

    }


    /**
     * Dimension resource ids; the margin sizes themselves are not stored here, only the ids that
     * refer to them.
     */
    public final static class dimen {
        private dimen() {
        }

        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
    }


    /**
     * Drawable resource ids, including the images and shapes whose entries carry the
     * scanning-screen comments below.
     */
    public final static class drawable {
        private drawable() {
        }

        public static int icon_one_pass = 2131230901;
        public static int icon_return = 2131230902;
        public static int progreesbar = 2131230986;
        public static int rn_edit_text_material = 2131231051;

        /**
         * 扫描线
         */
        public static int scan_line = 2131231053;

        public static int shape_round_white_66ffffff = 2131231061;
        public static int shape_uapdate_btn_bg = 2131231062;

        /**
         * The three zxing_circle_trans_* ids are consecutive (2131231086 to 2131231088), but each
         * is a separate literal, and nothing ties one value to another.
         */
        public static int zxing_circle_trans_black = 2131231086;
        public static int zxing_circle_trans_red = 2131231087;
        public static int zxing_circle_trans_selector = 2131231088;

        /**
         * 扫描界面中返回按钮
         */
        public static int zxing_scanner_back_img = 2131231089;

        /**
         * 扫描界面背景
         */
        public static int zxing_scanner_bg = 2131231090;

        /**
         * 扫描历史
         */
        public static int zxing_scanner_history_show = 2131231091;

        /**
         * 扫描闪光灯图标
         */
        public static int zxing_scanner_light = 2131231092;
        public static int zxing_scanner_local_photos = 2131231093;
        public static int zxing_scanner_shadow = 2131231094;
    }


    /**
     * View ids. Some names here share a theme with entries in other groups, so the group decides
     * which table a name comes from. id.barcode_scanner (2131296391) and the scan layout entry in
     * layout (2131492950) both carry the comment 扫码布局 yet hold different numbers. Passing one
     * where the other is meant would look up the wrong resource.
     */
    public final static class id {
        private id() {
        }

        public static int auto_focus = 2131296383;

        /**
         * 扫码布局
         */
        public static int barcode_scanner = 2131296391;

        /**
         * 取消
         */
        public static int btn_cancel = 2131296407;

        /**
         * 确定
         */
        public static int btn_confirm = 2131296409;
        public static int btn_reset = 2131296410;
        public static int btn_today = 2131296411;

        /**
         * 捕获裁剪视图
         */
        public static int capture_crop_view = 2131296420;
        public static int capture_mask_bottom = 2131296421;
        public static int capture_mask_left = 2131296422;
        public static int capture_mask_right = 2131296423;
        public static int capture_mask_top = 2131296424;
        public static int capture_scan_line = 2131296425;
        public static int capture_top_anchor = 2131296426;
        public static int cl_content = 2131296442;
        public static int dateTimePicker = 2131296469;
        public static int decode = 2131296473;
        public static int decode_failed = 2131296474;
        public static int decode_succeeded = 2131296475;
        public static int dialog_cancel = 2131296487;
        public static int dialog_select_border = 2131296488;
        public static int dialog_submit = 2131296489;
        public static int divider_bottom = 2131296499;
        public static int divider_top = 2131296500;
        public static int download_progress = 2131296501;
        public static int encode_failed = 2131296521;
        public static int encode_succeeded = 2131296522;
        public static int imgv = 2131296589;
        public static int imgv_close = 2131296590;
        public static int imgv_last_month = 2131296591;
        public static int imgv_next_month = 2131296592;
        public static int launch_product_query = 2131296613;
        public static int linear_bg = 2131296624;
        public static int linear_now = 2131296625;
        public static int ll_buttons = 2131296628;
        public static int ll_content = 2131296629;
        public static int ll_title_month = 2131296631;
        public static int ll_week = 2131296632;

        /**
         * 扫码布局的预览
         */
        public static int mo_scanner_preview_view = 2131296674;

        /**
         * 扫码布局的取景器
         */
        public static int mo_scanner_viewfinder_view = 2131296675;
        /**
         * The six np_datetime_* fields are named for year, month, day, hour, minute and second,
         * but they are declared alphabetically. Their values follow declaration order, from day at
         * 2131296735 up to year at 2131296740, so numeric order does not match the calendar order
         * of the names.
         */
        public static int np_datetime_day = 2131296735;
        public static int np_datetime_hour = 2131296736;
        public static int np_datetime_minute = 2131296737;
        public static int np_datetime_month = 2131296738;
        public static int np_datetime_second = 2131296739;
        public static int np_datetime_year = 2131296740;
        public static int quit = 2131296810;
        public static int recycler_view_day = 2131296816;
        public static int restart_preview = 2131296819;
        public static int return_scan_result = 2131296821;
        public static int search_book_contents_failed = 2131296858;
        public static int search_book_contents_succeeded = 2131296859;
        public static int topLayout = 2131296984;
        public static int tv_choose_date = 2131297007;
        /**
         * tv_content (2131297008), ll_content (2131296629) and cl_content (2131296442) share the
         * content suffix but are three unrelated view ids.
         */
        public static int tv_content = 2131297008;
        /**
         * The seven weekday fields are also declared alphabetically, so their values don't follow
         * week order: tv_friday is 2131297014 while tv_monday is 2131297018.
         */
        public static int tv_friday = 2131297014;
        public static int tv_go_back = 2131297015;
        public static int tv_install = 2131297016;
        public static int tv_monday = 2131297018;
        public static int tv_month_title = 2131297019;
        public static int tv_progress = 2131297020;
        public static int tv_saturday = 2131297022;
        public static int tv_skip = 2131297024;
        public static int tv_sunday = 2131297025;
        public static int tv_thursday = 2131297026;
        public static int tv_title = 2131297027;
        public static int tv_tuesday = 2131297029;
        public static int tv_update = 2131297030;
        public static int tv_wednesday = 2131297031;
        public static int view_bg = 2131297046;
        public static int view_divider = 2131297048;
        public static int view_divider2 = 2131297049;
        public static int view_divider3 = 2131297050;
        public static int view_pager = 2131297053;
    }


    /**
     * Layout resource ids; each int refers to a whole layout, while the ids of views inside
     * layouts are kept in the id group above.
     */
    public final static class layout {
        private layout() {
        }

        public static int dialog_download_progress = 2131492915;
        public static int dt_dialog_time_picker = 2131492916;
        public static int dt_layout_date_picker = 2131492918;
        public static int item_calendar_day = 2131492923;
        public static int item_calendar_month = 2131492924;
        public static int layout_calendar = 2131492925;

        /**
         * 扫码布局
         */
        public static int msepay_scan_barcode = 2131492950;

        /**
         * 扫码小部件
         */
        public static int widget_scanner = 2131493032;
    }


    /**
     * Mipmap resource ids; ic_launcher and the image entries are single ints with no link to one
     * another.
     */
    public final static class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689473;

        /**
         * 左箭头
         */
        public static int imgv_arrow_left_black = 2131689475;

        /**
         * 右箭头
         */
        public static int imgv_arrow_right_black = 2131689476;
        public static int imgv_dialog_close = 2131689477;
        public static int imgv_rocket = 2131689478;
    }


    /**
     * Ids of raw resource files. confirm and confirm_cashier are distinct ids, and confirm here is
     * unrelated to btn_confirm in the id group, although all three share the confirm wording.
     */
    public final static class raw {
        private raw() {
        }

        public static int bundle_loading = 2131820544;
        public static int bundle_loading_mini = 2131820545;
        public static int buyorselloncredit = 2131820546;
        public static int clean = 2131820547;

        /**
         * 确定
         */
        public static int confirm = 2131820548;

        /**
         * 收银台提示音
         */
        public static int confirm_cashier = 2131820549;
        public static int delete = 2131820550;
        public static int invalid = 2131820551;
        public static int minus = 2131820554;
        public static int mo_scanner_beep = 2131820555;
        public static int nocredit = 2131820556;
        /**
         * num0 through num9 hold consecutive values, 2131820557 to 2131820566, so num0 + 7 happens
         * to equal num7. That spacing comes only from these literals and nothing in the class
         * keeps it, so each digit should be read through its own field.
         */
        public static int num0 = 2131820557;
        public static int num1 = 2131820558;
        public static int num2 = 2131820559;
        public static int num3 = 2131820560;
        public static int num4 = 2131820561;
        public static int num5 = 2131820562;
        public static int num6 = 2131820563;
        public static int num7 = 2131820564;
        public static int num8 = 2131820565;
        public static int num9 = 2131820566;
        public static int plus = 2131820567;
        public static int point = 2131820568;

        /**
         * 退款
         */
        public static int refund = 2131820570;

        /**
         * 还款成功
         */
        public static int repay_success = 2131820571;
    }


    /**
     * String resource ids. The uppercase entries such as ENV_API_URL and TERMINAL_CODE hold ids
     * too. Reading AppResourceIds.string.ENV_API_URL gives 2131886081, not an address or code; the
     * text has to be resolved from the id by a resource lookup.
     */
    public final static class string {
        private string() {
        }

        public static int ASSETS_BUNDLE_CODE = 2131886080;
        public static int ENV_API_URL = 2131886081;
        public static int FLAVOR_ENV = 2131886082;
        public static int HOSTING_MODE = 2131886083;
        public static int NATIVE_SIGNATURE = 2131886084;
        public static int TERMINAL_CODE = 2131886085;
        public static int app_name = 2131886119;

        public static int bluetooth_device_list = 2131886123;

        /**
         * 蓝牙尚未打开
         */
        public static int bluetooth_is_not_enabled = 2131886124;

        public static int bugly_id = 2131886134;
        public static int connect = 2131886184;
        public static int connected = 2131886185;
        public static int connecting = 2131886186;
        public static int cut = 2131886187;
        public static int cutting = 2131886188;
        public static int disconnect = 2131886190;

        public static int gprinter001 = 2131886196;

        public static int gprinter002 = 2131886197;

        public static int gprinter003 = 2131886198;

        public static int gprinter004 = 2131886199;
        public static int init_port_info = 2131886205;
        public static int libraryzxing_analysis_pic_fail = 2131886216;
        public static int libraryzxing_get_pic_fail = 2131886217;

        public static int msepay_appid = 2131886262;
        public static int none_bluetooth_device_found = 2131886336;
        public static int none_paired = 2131886337;
        public static int none_usb_device = 2131886338;
        public static int permission_rationale = 2131886344;
        public static int permission_rationale_with_hint = 2131886345;
        public static int permission_settings_message = 2131886346;
        public static int permission_settings_title = 2131886347;

        /**
         * 端口
         */
        public static int port = 2131886348;


        public static int prefetchBundleCodes = 2131886349;

        /**
         * 扫码
         */
        public static int scan = 2131886432;
        public static int scaning = 2131886433;

        public static int securityGuardObfuscatedToken = 2131886439;

        public static int select_bluetooth_device = 2131886440;
        /**
         * The str_* entries from here to str_wifi_port are declared in name order, and their
         * values rise with it, from 2131886453 to 2131886512. A field's position therefore
         * reflects its name, not any grouping by feature or screen.
         */
        public static int str_address = 2131886453;
        public static int str_baudrate = 2131886454;
        public static int str_bluetooth = 2131886455;
        public static int str_bluetooth_connect = 2131886456;

        public static int str_cancel = 2131886457;
        public static int str_cann_printer = 2131886458;
        public static int str_choice_printer_command = 2131886459;
        public static int str_confirm = 2131886460;
        public static int str_conn_devices = 2131886461;
        public static int str_conn_fail = 2131886462;
        public static int str_conn_receipt_and_label_continuity_print = 2131886463;
        public static int str_conn_state_connected = 2131886464;
        public static int str_conn_state_connecting = 2131886465;
        public static int str_conn_state_disconnect = 2131886466;
        public static int str_conn_successful = 2131886467;
        public static int str_connecting = 2131886468;
        public static int str_continuity_count = 2131886469;
        public static int str_continuityprinter = 2131886470;
        public static int str_cpcl_print = 2131886471;
        public static int str_cpclmode = 2131886472;
        public static int str_disconn = 2131886473;
        public static int str_disconnect = 2131886474;
        public static int str_disconnect_success = 2131886475;
        public static int str_enter_print_counts = 2131886476;
        public static int str_escmode = 2131886477;
        public static int str_interface_undefine = 2131886478;
        public static int str_ip = 2131886479;
        public static int str_label_print = 2131886480;
        public static int str_mode_change = 2131886481;
        public static int str_no_serialport = 2131886482;
        public static int str_port = 2131886483;
        public static int str_print_selftest = 2131886484;
        public static int str_print_xml = 2131886485;
        public static int str_printer_conn_normal = 2131886486;
        public static int str_printer_error = 2131886487;
        public static int str_printer_open_cover = 2131886488;
        public static int str_printer_out_of_paper = 2131886489;
        public static int str_printer_printmode_cpcl = 2131886490;
        public static int str_printer_printmode_esc = 2131886491;
        public static int str_printer_printmode_tsc = 2131886492;
        public static int str_receipt_print = 2131886493;
        public static int str_select_printer_id = 2131886494;
        public static int str_serialport = 2131886495;
        public static int str_serialport_connect = 2131886496;
        public static int str_serialport_path = 2131886497;
        public static int str_state = 2131886498;
        public static int str_state_query = 2131886499;
        public static int str_stop_continuityprint = 2131886500;
        public static int str_stop_continuityprint_success = 2131886501;
        public static int str_synchronous_print = 2131886502;
        public static int str_title_newdev = 2131886503;
        public static int str_title_pairedev = 2131886504;
        public static int str_tscmode = 2131886505;
        public static int str_tv_printcount = 2131886506;
        public static int str_usb = 2131886507;
        public static int str_usb_connect = 2131886508;

        public static int str_wifi = 2131886509;
        public static int str_wifi_connect = 2131886510;
        public static int str_wifi_ip = 2131886511;
        public static int str_wifi_port = 2131886512;
        public static int title_other_devices = 2131886516;
        public static int title_paired_devices = 2131886517;
        public static int usb_devices_list = 2131886528;

        public static int wx_appid = 2131886529;
    }


    /**
     * Style resource ids; CommonDialog, style_dialog and dialog_anim share a dialog theme but are
     * three separate entries with different values.
     */
    public final static class style {
        private style() {
        }

        public static int CommonDialog = 2131951922;

        /**
         * NoAnim here (2131951954) and anim.no_anim (2130772021) differ only in spelling and
         * group, yet they are unrelated ids; the qualifying group name is what selects between
         * them.
         */
        public static int NoAnim = 2131951954;
        public static int Theme_MyDemo = 2131952354;
        public static int TransTheme = 2131952481;
        public static int dialog_anim = 2131952907;
        public static int style_dialog = 2131952913;
        public static int text_black_14 = 2131952914;
        public static int text_black_order_small = 2131952915;
        public static int text_white_14 = 2131952916;
    }


    /**
     * Ids of xml resources, the last group in the table.
     */
    public final static class xml {
        private xml() {
        }

        /**
         * These two values are not adjacent (2132082688 and 2132082696); gaps like this occur
         * throughout the table, and no code here depends on them.
         */
        public static int file_paths = 2132082688;
        public static int network_security_config = 2132082696;
    }

}
