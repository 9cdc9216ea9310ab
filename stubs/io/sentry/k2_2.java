// Stands in for Sentry's static API (io.sentry.Sentry) under the obfuscated name the code calls (io.sentry.k2_2).
package io.sentry;

import io.sentry.protocol.SentryId;

/**
 * i reports a throwable to Sentry; without an initialised SDK Sentry drops it.
 */
public final class k2_2 {
    private k2_2() {
    }

    public static SentryId i(Throwable throwable) {
        return Sentry.captureException(throwable);
    }
}
