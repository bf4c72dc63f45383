/*
 * Holds integer identifiers as static final constants grouped into nested classes, and pairs two
 * int arrays with index constants that pick positions in them. Apart from initialising those
 * arrays, nothing here runs at run time.
 */
package android.support.a;

/**
 * Final, with only static nested classes, so it serves purely as a namespace; no instance is
 * needed to reach any constant.
 */
public final class a {
    /**
     * Each index constant names a position in the array that shares its prefix:
     * FontFamily_fontProviderCerts = 3 selects FontFamily[3], the fourth of its six values, and
     * FontFamilyFont_fontWeight = 2 selects the last of three. The FontFamily indices cover 0 to 5
     * and the FontFamilyFont indices cover 0 to 2, one for each element, so reordering an array
     * means renumbering its indices.
     */
    public static final class h {
        /**
         * These ints are compile-time constants, so Java copies their values into the classes that
         * use them; changing one here requires recompiling those classes.
         */
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        /**
         * Only the array references are final; the elements can still be overwritten at run time,
         * and every reader sees the change.
         */
        public static final int[] FontFamily = new int[]{2130772215, 2130772216, 2130772217, 2130772218, 2130772219, 2130772220};
        public static final int[] FontFamilyFont = new int[]{2130772221, 2130772222, 2130772223};
    }

    public static final class g {
        public static final int status_bar_notification_info_overflow = 2131296301;
    }

    /**
     * Like the other nested classes, it holds only int constants, and none of them refers to
     * another.
     */
    public static final class f {
        public static final int notification_action = 2130968636;
        public static final int notification_action_tombstone = 2130968637;
        public static final int notification_template_custom_big = 2130968644;
        public static final int notification_template_icon_group = 2130968645;
        public static final int notification_template_part_chronometer = 2130968649;
        public static final int notification_template_part_time = 2130968650;
    }

    public static final class e {
        public static final int status_bar_notification_info_maxnum = 2131623946;
    }

    /**
     * All 25 values in d are distinct, so a switch over them has no clashing cases.
     */
    public static final class d {
        public static final int action_container = 2131755263;
        public static final int action_divider = 2131755270;
        public static final int action_image = 2131755264;
        public static final int action_text = 2131755265;
        public static final int actions = 2131755279;
        public static final int async = 2131755087;
        public static final int blocking = 2131755088;
        public static final int chronometer = 2131755275;
        public static final int forever = 2131755089;
        public static final int icon = 2131755147;
        public static final int icon_group = 2131755280;
        public static final int info = 2131755276;
        public static final int italic = 2131755090;
        public static final int line1 = 2131755015;
        public static final int line3 = 2131755016;
        public static final int normal = 2131755046;
        public static final int notification_background = 2131755277;
        public static final int notification_main_column = 2131755272;
        public static final int notification_main_column_container = 2131755271;
        public static final int right_icon = 2131755278;
        public static final int right_side = 2131755273;
        public static final int text = 2131755024;
        public static final int text2 = 2131755025;
        public static final int time = 2131755274;
        public static final int title = 2131755028;
    }

    /**
     * The twelve values in c are distinct as well.
     */
    public static final class c {
        public static final int notification_action_background = 2130837764;
        public static final int notification_bg = 2130837765;
        public static final int notification_bg_low = 2130837766;
        public static final int notification_bg_low_normal = 2130837767;
        public static final int notification_bg_low_pressed = 2130837768;
        public static final int notification_bg_normal = 2130837769;
        public static final int notification_bg_normal_pressed = 2130837770;
        public static final int notification_icon_background = 2130837771;
        public static final int notification_template_icon_bg = 2130837838;
        public static final int notification_template_icon_low_bg = 2130837839;
        public static final int notification_tile_bg = 2130837772;
        public static final int notify_panel_notification_icon_bg = 2130837773;
    }

    /**
     * The twenty values in b are all distinct too.
     */
    public static final class b {
        public static final int compat_button_inset_horizontal_material = 2131427414;
        public static final int compat_button_inset_vertical_material = 2131427415;
        public static final int compat_button_padding_horizontal_material = 2131427416;
        public static final int compat_button_padding_vertical_material = 2131427417;
        public static final int compat_control_corner_material = 2131427418;
        public static final int notification_action_icon_size = 2131427465;
        public static final int notification_action_text_size = 2131427466;
        public static final int notification_big_circle_margin = 2131427467;
        public static final int notification_content_margin_start = 2131427354;
        public static final int notification_large_icon_height = 2131427468;
        public static final int notification_large_icon_width = 2131427469;
        public static final int notification_main_column_padding_top = 2131427355;
        public static final int notification_media_narrow_margin = 2131427356;
        public static final int notification_right_icon_size = 2131427470;
        public static final int notification_right_side_padding_top = 2131427352;
        public static final int notification_small_icon_background_padding = 2131427471;
        public static final int notification_small_icon_size_as_large = 2131427472;
        public static final int notification_subtext_size = 2131427473;
        public static final int notification_top_pad = 2131427474;
        public static final int notification_top_pad_large_text = 2131427475;
    }

    /**
     * Java does not allow a member class to share its enclosing class's simple name a; this class
     * holds four constants like its siblings.
     */
    public static final class a_2 {
        public static final int notification_action_color_filter = 2131689472;
        public static final int notification_icon_bg_color = 2131689536;
        public static final int ripple_material_light = 2131689547;
        public static final int secondary_text_default_material_light = 2131689549;
    }
}
