package app.theme;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Declaration order matters: values() and the entries list both follow it.
 */
public enum NightMode {
    INHERIT,
    LIGHT,
    DARK;
    
    /**
     * Built once at class initialization from a single values() copy.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
