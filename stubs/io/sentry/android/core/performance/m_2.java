// Stands in for Sentry's AppStartMetrics under the obfuscated name the code calls (io.sentry.android.core.performance.m_2).
package io.sentry.android.core.performance;

import android.app.Application;

/**
 * App start timing: A marks the start of Application.onCreate, B its end.
 */
public final class m_2 {
    private m_2() {
    }

    public static void A(Application application) {
        AppStartMetrics.onApplicationCreate(application);
    }

    public static void B(Application application) {
        AppStartMetrics.onApplicationPostCreate(application);
    }
}
