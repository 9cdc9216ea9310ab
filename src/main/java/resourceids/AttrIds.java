/*
 * Holds 46 named int values as public static fields of an abstract class, read by field name.
 */
package resourceids;

/**
 * Being abstract, the class cannot be instantiated. No field is final, so any code can reassign a
 * value and every later read sees the new one.
 */
public abstract class AttrIds {
    /**
     * The 16 Upper fields, A to P, hold literals that increase down the list.
     */
    public static int attrIdUpperA = 2130969038;
    public static int attrIdUpperB = 2130969197;
    public static int attrIdUpperC = 2130969217;
    public static int attrIdUpperD = 2130969373;
    public static int attrIdUpperE = 2130969374;
    public static int attrIdUpperF = 2130969625;
    public static int attrIdUpperG = 2130969673;
    public static int attrIdUpperH = 2130969675;
    public static int attrIdUpperI = 2130969723;
    public static int attrIdUpperJ = 2130969724;
    public static int attrIdUpperK = 2130969781;
    public static int attrIdUpperL = 2130969837;
    public static int attrIdUpperM = 2130969932;
    public static int attrIdUpperN = 2130969953;
    public static int attrIdUpperO = 2130970002;
    public static int attrIdUpperP = 2130970003;
    /**
     * The 26 Lower fields, A to Z, also increase down the list, and all of them are below
     * attrIdUpperA.
     */
    public static int attrIdLowerA = 2130968580;
    public static int attrIdLowerB = 2130968581;
    public static int attrIdLowerC = 2130968583;
    public static int attrIdLowerD = 2130968587;
    public static int attrIdLowerE = 2130968588;
    public static int attrIdLowerF = 2130968602;
    public static int attrIdLowerG = 2130968606;
    public static int attrIdLowerH = 2130968609;
    public static int attrIdLowerI = 2130968610;
    public static int attrIdLowerJ = 2130968621;
    public static int attrIdLowerK = 2130968622;
    public static int attrIdLowerL = 2130968623;
    public static int attrIdLowerM = 2130968642;
    public static int attrIdLowerN = 2130968739;
    public static int attrIdLowerO = 2130968768;
    public static int attrIdLowerP = 2130968779;
    public static int attrIdLowerQ = 2130968837;
    public static int attrIdLowerR = 2130968839;
    public static int attrIdLowerS = 2130968843;
    public static int attrIdLowerT = 2130968844;
    public static int attrIdLowerU = 2130968845;
    public static int attrIdLowerV = 2130968846;
    public static int attrIdLowerW = 2130968872;
    public static int attrIdLowerX = 2130968895;
    public static int attrIdLowerY = 2130968994;
    public static int attrIdLowerZ = 2130969023;
    /**
     * Four fields named in words follow, again increasing in value. Non-final fields are not
     * compile-time constants, so none of them can serve as a switch case label.
     */
    public static int maxButtonHeight = 2130969474;
    public static int measureWithLargestChild = 2130969483;
    public static int menu = 2130969484;
    public static int multiChoiceItemLayout = 2130969551;
}
