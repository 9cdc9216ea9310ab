package diagnostics;

import android.util.Log;

/**
 * Logs, as a warning, that a class of the legacy architecture is in use.
 */
public final class ArchitectureLogger {
    private static final String TAG = "ArchitectureLogger";

    private ArchitectureLogger() {
    }

    public static void logClassUsage(String className) {
        Log.w(TAG, "[LegacyArchitecture] " + className + " is used");
    }
}
