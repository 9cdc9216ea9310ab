/*
 * Holds 14 int values, stringIdA to stringIdN, as non-final public static fields of an abstract
 * class.
 */
package resourceids;

public abstract class StringIds {
        /**
         * Values increase down the list. As non-final fields, they are read at run time rather
         * than inlined into callers.
         */
        public static int stringIdA = 2131886087;
        public static int stringIdB = 2131886092;
        public static int stringIdC = 2131886093;
        public static int stringIdD = 2131886094;
        public static int stringIdE = 2131886095;
        public static int stringIdF = 2131886096;
        public static int stringIdG = 2131886097;
        public static int stringIdH = 2131886098;
        public static int stringIdI = 2131886099;
        public static int stringIdJ = 2131886100;
        public static int stringIdK = 2131886101;
        public static int stringIdL = 2131886102;
        public static int stringIdM = 2131886103;
        public static int stringIdN = 2131886107;
}
