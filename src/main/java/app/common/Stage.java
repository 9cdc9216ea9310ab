/*
 * Three build stages, EXPERIMENTAL through STABLE, kept in declaration order.
 */
package app.common;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Application build stage.
 */
public enum Stage {
  EXPERIMENTAL,

  CANARY,

  STABLE;

  /**
   * Built from values(), so its order follows the declaration order.
   */
  private static final EnumEntries<Stage> ENTRIES = EnumEntriesKt.enumEntries(values());
}
