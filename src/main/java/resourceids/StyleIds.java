/*
 * Holds 9 int values, styleIdA to styleIdI, as non-final public static fields of an abstract
 * class, increasing down the list.
 */
package resourceids;

public abstract class StyleIds {
    public static int styleIdA = 2131951620;
    public static int styleIdB = 2131952092;
    public static int styleIdC = 2131952097;
    public static int styleIdD = 2131952118;
    public static int styleIdE = 2131952120;
    public static int styleIdF = 2131952243;
    public static int styleIdG = 2131952255;
    public static int styleIdH = 2131952256;
    public static int styleIdI = 2131952492;
}
