/*
 * Holds 20 int values, layoutIdA to layoutIdT, as non-final public static fields of an abstract
 * class.
 */
package resourceids;

public abstract class LayoutIds {
    /**
     * Values increase down the list, mostly by small steps, though layoutIdT sits well above
     * layoutIdS. Being non-final, each can be reassigned at run time.
     */
    public static int layoutIdA = 2131492864;
    public static int layoutIdB = 2131492866;
    public static int layoutIdC = 2131492867;
    public static int layoutIdD = 2131492869;
    public static int layoutIdE = 2131492875;
    public static int layoutIdF = 2131492876;
    public static int layoutIdG = 2131492877;
    public static int layoutIdH = 2131492878;
    public static int layoutIdI = 2131492879;
    public static int layoutIdJ = 2131492880;
    public static int layoutIdK = 2131492881;
    public static int layoutIdL = 2131492882;
    public static int layoutIdM = 2131492883;
    public static int layoutIdN = 2131492885;
    public static int layoutIdO = 2131492886;
    public static int layoutIdP = 2131492887;
    public static int layoutIdQ = 2131492888;
    public static int layoutIdR = 2131492889;
    public static int layoutIdS = 2131492891;
    public static int layoutIdT = 2131493021;
}
