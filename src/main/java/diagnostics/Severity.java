/*
 * Two severity levels, WARNING and ERROR, also listed as Kotlin EnumEntries.
 */
package diagnostics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Severity {
    WARNING,
    ERROR  ;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
