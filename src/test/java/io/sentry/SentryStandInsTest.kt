package io.sentry

import android.util.Log
import io.sentry.android.core.H1_2
import io.sentry.android.core.performance.AppStartMetrics
import io.sentry.android.core.performance.m_2
import io.sentry.protocol.SentryId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SentryStandInsTest {

    @Test
    fun logCallsReachLogcatAtTheirLevels() {
        H1_2.e("T", "e")
        H1_2.f("T", "f", RuntimeException("x"))
        H1_2.g("T", "g")
        H1_2.h("T", "h", RuntimeException("y"))
        val levels = ShadowLog.getLogsForTag("T").map { it.msg to it.type }
        assertEquals(listOf("e" to Log.ERROR, "f" to Log.ERROR, "g" to Log.WARN, "h" to Log.WARN), levels)
    }

    @Test
    fun appStartIsTimed() {
        val app = RuntimeEnvironment.getApplication()
        AppStartMetrics.getInstance().clear()
        m_2.A(app)
        m_2.B(app)
        val span = AppStartMetrics.getInstance().applicationOnCreateTimeSpan
        assertTrue(span.hasStarted())
        assertTrue(span.hasStopped())
    }

    @Test
    fun captureWithoutAnSdkIsDropped() {
        assertEquals(SentryId.EMPTY_ID, k2_2.i(RuntimeException("z")))
    }
}
