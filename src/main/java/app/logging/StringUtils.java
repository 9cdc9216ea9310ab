package app.logging;

import java.util.ArrayList;

public abstract class StringUtils {
    /**
     * Splits a string by a literal separator.
     * @param str String to check
     * @param by Split string
     * @return array of String or null
     */
    public static String[] split(String str, String by) {
        if (str == null || by == null) return null;
        ArrayList<String> list = new ArrayList<>();
        // startIndex stays 0 because str is cut after each match. "a,,b" by "," gives a, empty, b,
        // and a trailing separator adds a final empty element.
        for(int startIndex = 0;;) {
            int foundIndex = str.indexOf(by);
            if (foundIndex == -1 || by.length() == 0)
                break;
            String found = str.substring(startIndex, foundIndex);
            list.add(found);
            str = str.substring(foundIndex + by.length());
        }
        list.add(str);
        String[] arr = new String[list.size()];
        return list.toArray(arr);
    }
}
