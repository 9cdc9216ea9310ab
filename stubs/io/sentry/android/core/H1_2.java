// Stands in for Sentry's SentryLogcatAdapter under the obfuscated name the code calls (io.sentry.android.core.H1_2).
package io.sentry.android.core;

/**
 * Log calls under the obfuscated names, handed on to {@link SentryLogcatAdapter}: e and f log an
 * error, g and h a warning; f and h carry a throwable.
 */
public final class H1_2 {
    private H1_2() {
    }

    public static int e(String tag, String msg) {
        return SentryLogcatAdapter.e(tag, msg);
    }

    public static int f(String tag, String msg, Throwable tr) {
        return SentryLogcatAdapter.e(tag, msg, tr);
    }

    public static int g(String tag, String msg) {
        return SentryLogcatAdapter.w(tag, msg);
    }

    public static int h(String tag, String msg, Throwable tr) {
        return SentryLogcatAdapter.w(tag, msg, tr);
    }
}
