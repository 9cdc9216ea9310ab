/*
 * Defines the keys as constants so the side that puts values in a Bundle and the side that reads
 * them use the same strings.
 */
package com.pellelix.consts;

/**
 * Android与RN通信的Bundle key
 */
public interface BundleKey {
    String COMMAND = "command";

    String DATA = "data";

    String URL = "url";

    String VERSION = "version";
}
