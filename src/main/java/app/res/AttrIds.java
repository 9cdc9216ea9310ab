package app.res;

public abstract class AttrIds {
    public static int dimenAttr;
    /**
     * zeroValue holds 1, not 0; go by the value, not the name.
     */
    public static int zeroValue = 1;
    public static int flagAttr;
    public static int valueOne = 1;
    public static int valueTwo = 2;
    public static int valueThree = 3;
    public static int valueFour = 4;
    public static int valueFive = 5;
    public static int valueSix = 6;
    public static int[] colorAttrs = {2130969276, 2130969810};
    public static int[] styleableAttrs = {16842931, 2130969291, 2130969292, 2130969293, 2130969342, 2130969352, 2130969353};
}
