/*
 * Holds 20 int values as non-final public static fields of an abstract class, read by field name.
 */
package resourceids;

public abstract class ColorIds {
    /**
     * Eight lettered fields, A to H, come first, with values increasing down the list.
     */
    public static int colorIdA = 2131099653;
    public static int colorIdB = 2131099654;
    public static int colorIdC = 2131099667;
    public static int colorIdD = 2131099668;
    public static int colorIdE = 2131099669;
    public static int colorIdF = 2131099670;
    public static int colorIdG = 2131099671;
    public static int colorIdH = 2131099672;
    /**
     * Twelve fields named in words follow, from material_blue_grey_800 to material_grey_900, also
     * increasing in value.
     */
    public static int material_blue_grey_800 = 2131100369;
    public static int material_blue_grey_900 = 2131100370;
    public static int material_blue_grey_950 = 2131100371;
    public static int material_deep_teal_200 = 2131100373;
    public static int material_deep_teal_500 = 2131100374;
    public static int material_grey_100 = 2131100449;
    public static int material_grey_300 = 2131100450;
    public static int material_grey_50 = 2131100451;
    public static int material_grey_600 = 2131100452;
    public static int material_grey_800 = 2131100453;
    public static int material_grey_850 = 2131100454;
    public static int material_grey_900 = 2131100455;
}
