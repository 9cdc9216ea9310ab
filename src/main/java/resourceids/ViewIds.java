/*
 * Holds 44 int values as non-final public static fields of an abstract class, read by field name.
 */
package resourceids;

/**
 * Being abstract, the class cannot be instantiated. No field is final, so any code can reassign a
 * value and every later read sees the change.
 */
public abstract class ViewIds {
    /**
     * The 16 Upper fields, A to P, hold literals that increase down the list.
     */
    public static int viewIdUpperA = 2131296863;
    public static int viewIdUpperB = 2131296864;
    public static int viewIdUpperC = 2131296865;
    public static int viewIdUpperD = 2131296866;
    public static int viewIdUpperE = 2131296867;
    public static int viewIdUpperF = 2131296889;
    public static int viewIdUpperG = 2131296904;
    public static int viewIdUpperH = 2131296908;
    public static int viewIdUpperI = 2131296929;
    public static int viewIdUpperJ = 2131296930;
    public static int viewIdUpperK = 2131296956;
    public static int viewIdUpperL = 2131296957;
    public static int viewIdUpperM = 2131296975;
    public static int viewIdUpperN = 2131296976;
    public static int viewIdUpperO = 2131296979;
    public static int viewIdUpperP = 2131296985;
    /**
     * The 26 Lower fields, A to Z, also increase down the list, and viewIdLowerZ is exactly one
     * below viewIdUpperA.
     */
    public static int viewIdLowerA = 2131296323;
    public static int viewIdLowerB = 2131296324;
    public static int viewIdLowerC = 2131296325;
    public static int viewIdLowerD = 2131296326;
    public static int viewIdLowerE = 2131296328;
    public static int viewIdLowerF = 2131296329;
    public static int viewIdLowerG = 2131296331;
    public static int viewIdLowerH = 2131296335;
    public static int viewIdLowerI = 2131296337;
    public static int viewIdLowerJ = 2131296338;
    public static int viewIdLowerK = 2131296344;
    public static int viewIdLowerL = 2131296413;
    public static int viewIdLowerM = 2131296454;
    public static int viewIdLowerN = 2131296455;
    public static int viewIdLowerO = 2131296465;
    public static int viewIdLowerP = 2131296466;
    public static int viewIdLowerQ = 2131296476;
    public static int viewIdLowerR = 2131296516;
    public static int viewIdLowerS = 2131296565;
    public static int viewIdLowerT = 2131296771;
    public static int viewIdLowerU = 2131296852;
    public static int viewIdLowerV = 2131296853;
    public static int viewIdLowerW = 2131296854;
    public static int viewIdLowerX = 2131296860;
    public static int viewIdLowerY = 2131296861;
    public static int viewIdLowerZ = 2131296862;
    /**
     * Two fields named in words close the class, and both fall between viewIdLowerS and
     * viewIdLowerT in value.
     */
    public static int message = 2131296670;
    public static int multiply = 2131296709;
}
