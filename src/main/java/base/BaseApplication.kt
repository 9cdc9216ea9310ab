package base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import com.hjq.toast.Toaster
import com.quatavio.base.Ktx
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.base.lifecycle.KtxAppLifeObserver

/**
 * 应用基类：初始化 [Ktx]，并登记 Activity 栈与前后台观察者。
 */
open class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Ktx.init(this)
        Toaster.init(this)
        // Every activity enters KtxActivityManger's stack on create and leaves it on destroy;
        // MainActivity's own push and pop repeat this, which the stack tolerates.
        registerActivityLifecycleCallbacks(activityStackCallbacks)
        // ProcessLifecycleOwner reports start and stop for the whole app, not per activity. It is
        // started by androidx.startup's InitializationProvider declared in the manifest.
        ProcessLifecycleOwner.get().lifecycle.addObserver(KtxAppLifeObserver)
    }

    private val activityStackCallbacks = object : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            KtxActivityManger.pushActivity(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            KtxActivityManger.popActivity(activity)
        }

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
