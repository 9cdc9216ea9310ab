package splash

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SplashLayoutBuilderTest {

    @Test
    fun splashCoversTheWindowUntilRemoved() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val decor = activity.window.decorView as ViewGroup

        val splash = SplashLayoutBuilder(activity).a()
        assertSame(decor, splash.parent)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.layoutParams.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.layoutParams.height)

        // Replacing the content keeps the splash on top.
        activity.setContentView(FrameLayout(activity))
        assertSame(splash, decor.getChildAt(decor.childCount - 1))

        (splash.parent as ViewGroup).removeView(splash)
        assertNull(splash.parent)
    }
}
