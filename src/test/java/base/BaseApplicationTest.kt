package base

import android.app.Activity
import com.quatavio.base.Ktx
import com.quatavio.base.lifecycle.KtxActivityManger
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class BaseApplicationTest {

    @Test
    fun onCreateSetsKtx() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, Ktx.app)
        assertSame(app.applicationContext, Ktx.context)
    }

    @Test
    fun activitiesEnterAndLeaveTheStack() {
        val first = Robolectric.buildActivity(Activity::class.java).create()
        val second = Robolectric.buildActivity(Activity::class.java).create()
        assertSame(second.get(), KtxActivityManger.getCurrentActivity())
        assertSame(first.get(), KtxActivityManger.getFirstActivity())

        second.destroy()
        assertSame(first.get(), KtxActivityManger.getCurrentActivity())
        first.destroy()
        assertNull(KtxActivityManger.getCurrentActivity())
    }
}
