package startup

import android.app.Activity
import android.content.pm.ActivityInfo
import com.quatavio.base.lifecycle.OrientationLockState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppInitializerTest {

    @After
    fun clearLock() {
        OrientationLockState.jsLandscapeLock = false
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun narrowScreenIsPortrait() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        AppInitializer.init(activity)
        AppInitializer.init(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun wideScreenRotatesFreely() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        AppInitializer.init(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun landscapeLockedByJsIsKept() {
        OrientationLockState.jsLandscapeLock = true
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        AppInitializer.init(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }
}
