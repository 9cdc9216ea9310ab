/*
 * Holds 13 int values, dimenIdA to dimenIdM, as non-final public static fields of an abstract
 * class, with values increasing down the list.
 */
package resourceids;

public abstract class DimenIds {
    public static int dimenIdA = 2131165206;
    public static int dimenIdB = 2131165207;
    public static int dimenIdC = 2131165225;
    public static int dimenIdD = 2131165226;
    public static int dimenIdE = 2131165238;
    public static int dimenIdF = 2131165239;
    public static int dimenIdG = 2131165243;
    public static int dimenIdH = 2131165244;
    public static int dimenIdI = 2131165245;
    public static int dimenIdJ = 2131166226;
    public static int dimenIdK = 2131166227;
    public static int dimenIdL = 2131166229;
    public static int dimenIdM = 2131166230;
}
