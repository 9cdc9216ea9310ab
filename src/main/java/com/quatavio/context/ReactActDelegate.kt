package com.quatavio.context

import featureflags.FeatureFlags
import permission.PermissionResultCallback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactContext
import com.quatavio.modules.upgrade.BundleSwapManager
import com.quatavio.utils.LocationUtil

// ReactActivityDelegate that cooperates with BundleSwapManager when bundles are swapped at runtime
class ReactActDelegate(
    private val mActivity: ReactActivity,
    private val mMainComponentName: String,
    val fabricEnabled: Boolean) :
    ReactActivityDelegate(mActivity, mMainComponentName) {

    public companion object {
        val TAG = ReactDelegate::class.simpleName
    }


    private var mReactDelegate: ReactDelegate? = null

    /** Listener that receives the forwarded permission results. */
    private var mPermissionListener: PermissionResultCallback? = null

    override fun createRootView(): ReactRootView? {
        // Returning null makes the inner ReactDelegate's createRootView fall back to its own
        // default root view.
        return null
    }

    override fun composeLaunchOptions(): Bundle? {
        return getLaunchOptions()
    }

    /**
     * Placeholder method for proxying any React root view created as a result of this delegate.
     *
     * @param rootView the newly root view to proxy.
     * @return the proxy view object.
     */
    private fun proxyReactRootView(rootView: ReactRootView): View? {
        return rootView
    }

    override fun getMainComponentName(): String {
        return mMainComponentName
    }

    /**
     * @return the context that is attached to the [ReactDelegate]'s [ ][.mReactDelegate]
     */
    override fun getContext(): Context? {
        return mActivity
    }

    /**
     * @return the activity that is attached to the [ReactDelegate]'s [ ][.mReactDelegate]
     */
    override fun getPlainActivity(): Activity {
        // The context is always mActivity, a ReactActivity, so this cast and the one below always
        // succeed.
        return context as Activity
    }

    override fun getReactActivity(): ReactActivity {
        return context as ReactActivity
    }

    override fun getReactDelegate(): ReactDelegate? {
        return mReactDelegate
    }

    /**
     * Get the [ReactHost] associated with this delegate. The delegate is "owned" by the
     * application and is used to create and manage [ReactInstance]s.
     *
     * @return the ReactHost managing the ReactInstance.
     */
    override fun getReactHost(): ReactHost? {
        // A host published by BundleSwapManager takes precedence, so a swapped bundle is shown
        // instead of the application's default host.
        var host : ReactHost? = BundleSwapManager.getTopViewHost()

        if(host==null){
            host = ((plainActivity.application) as ReactApplication).reactHost
        }
        return host
    }

    /**
     * Get the NativeHost associated with this delegate.
     *
     * @return the NativeHost managing the ReactInstance.
     */
    override fun getReactNativeHost(): ReactNativeHost {
        return ((plainActivity.application) as ReactApplication).reactNativeHost
    }

    /** @return true if the application/activity is running with the Fabric renderer. */
    override fun isFabricEnabled(): Boolean {
        return fabricEnabled
    }

    /** @return true if the wideColorGamut is enabled for your app. */
    override fun isWideColorGamutEnabled(): Boolean {
        return false
    }

    /** @return the Activity launchOptions; none by default. */
    override fun getLaunchOptions(): Bundle? {
        return null
    }

    override fun loadApp(appKey: String?) {
        // A null delegate or key skips loading, but an existing root view is still attached below.
        if (mReactDelegate != null && appKey != null) {
            mReactDelegate!!.loadApp(appKey)
        }

        val mReactRootView = mReactDelegate?.getReactRootView()
        if (mReactRootView != null) {
            plainActivity.setContentView(proxyReactRootView(mReactRootView))
        }
    }

    /**
     * Get the current [ReactContext] from [.mReactDelegate].
     *
     * @return the current ReactContext.
     */
    public override fun getCurrentReactContext(): ReactContext? {
        return if (mReactDelegate != null) mReactDelegate!!.getCurrentReactContext() else null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mReactDelegate?.onActivityResult(requestCode, resultCode, data, true)
    }

    /**
     * Call this method from onBackPress of your Activity.
     *
     * @return true if the event is handled.
     */
    override fun onBackPressed(): Boolean {
        // An active mini display consumes the back press before React sees it.
        if(BundleSwapManager.onBackPressedWhenMini()){
            return true
        }
        // Requires onCreate to have run; a null delegate throws here.
        return mReactDelegate!!.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        mReactDelegate?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Any mini display is closed and destroyed before a new ReactDelegate is built, so it
        // cannot stay on top of this activity.
        BundleSwapManager.closeMiniIfShowing()
        BundleSwapManager.destroyHiddenMini();

        val mainComponentName = mainComponentName

        val initialProps = composeLaunchOptions()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.isWideColorGamutEnabled()) {
            mActivity.window.colorMode = ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT
        }
        if (FeatureFlags.isNewArchEnabled) {
            // Use ReactHost directly

            mReactDelegate = ReactDelegate(this.plainActivity, reactHost, mainComponentName, initialProps)
            // With the new architecture the instance may not be ready yet, so the listener below
            // finishes loading once a ReactContext exists.
            this.loadApp(mainComponentName)
            reactHost?.addReactInstanceEventListener(
                object : ReactInstanceEventListener {
                    override fun onReactContextInitialized(context: ReactContext) {
                        // Removing itself first makes this callback run at most once per delegate.
                        reactHost?.removeReactInstanceEventListener(this)
                        // Loads again only if the first loadApp could not yet produce a root view.
                        if (mReactDelegate?.getReactRootView() == null) {
                            mReactDelegate?.loadApp(mainComponentName)
                        }
                        mReactDelegate?.onHostResume()
                        val mReactRootView: ReactRootView? = mReactDelegate?.getReactRootView()
                        // Set the contentView of ReactActivity if the root view is not attached yet
                        if(mReactRootView != null) {
                            // Skipping a view that already has a parent avoids adding it twice,
                            // which Android rejects; the mini display keeps the content view while
                            // active.
                            if (mReactRootView.getParent() == null && !BundleSwapManager.isMiniDisplayActive()) {
                                plainActivity.setContentView(proxyReactRootView(mReactRootView as ReactRootView));
                            }
                        }
                    }
                }
            )
        } else {
            // The old architecture uses ReactNativeHost and the Fabric flag given at construction.
            mReactDelegate = object : ReactDelegate(
                plainActivity,
                reactNativeHost,
                mainComponentName,
                initialProps,
                isFabricEnabled()
            ) {
                override fun createRootView(): ReactRootView? {
                    var rootView : ReactRootView?
                    rootView = this@ReactActDelegate.createRootView();
                    if (rootView == null) {
                        rootView = super.createRootView() // 默认root view
                    }
                    return rootView
                }

            }
            this.loadApp(mainComponentName)
        }
    }


    override fun onDestroy() {
        mReactDelegate?.onHostDestroy()
    }

    /**
     * Call this method from [Activity.onKeyDown]
     *
     * @param keyCode The keyCode param passed from [Activity.onKeyDown].
     * @param event The event param passed from [Activity.onKeyDown].
     * @return true if the event is handled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Requires onCreate to have run; the key handlers below throw on a null delegate.
        return mReactDelegate!!.onKeyDown(keyCode, event)
    }

    /**
     * Call this method from [Activity.onKeyLongPress]
     *
     * @param keyCode The keyCode param passed from [Activity.onKeyLongPress].
     * @param event The event param passed from [Activity.onKeyLongPress].
     * @return true if the event is handled.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return mReactDelegate!!.onKeyLongPress(keyCode)
    }

    /**
     * Call this method from [Activity.onKeyUp]
     *
     * @param keyCode The keyCode param passed from [Activity.onKeyUp].
     * @param event The event param passed from [Activity.onKeyUp].
     * @return true if the event is handled.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Key-up is only used to decide whether to show the dev menu or reload.
        return mReactDelegate!!.shouldShowDevMenuOrReload(keyCode, event)
    }

    /**
     * Call this method from [Activity.onNewIntent]
     *
     * @param intent The intent param passed from [Activity.onNewIntent].
     * @return true if the event is handled.
     */
    override fun onNewIntent(intent: Intent?): Boolean {
        // A null intent is reported as not handled without reaching React.
        return if (intent != null) {
            mReactDelegate!!.onNewIntent(intent)
        } else {
            false
        }
    }

    override fun onPause() {
        mReactDelegate?.onHostPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // LocationUtil sees every permission result, whether or not a listener is registered.
        LocationUtil.onPermissionResult(requestCode, grantResults)
        // The listener is cleared only when it reports true; otherwise it stays registered for
        // later results.
        if (mPermissionListener != null
            && mPermissionListener!!.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            mPermissionListener = null
        }
    }

    override fun onResume() {
        mReactDelegate?.onHostResume()

        val mReactRootView: ReactRootView? = mReactDelegate?.getReactRootView()
        // Set the contentView of ReactActivity if the root view is not attached yet
        if(mReactRootView != null) {
            // Re-attaches a root view that is not yet in the view tree, unless the mini display is
            // showing.
            if (mReactRootView.getParent() == null && !BundleSwapManager.isMiniDisplayActive()) {
                plainActivity.setContentView(proxyReactRootView(mReactRootView as ReactRootView));
            }
        }
    }

    override fun onUserLeaveHint() {
        mReactDelegate?.onUserLeaveHint()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Focus changes are forwarded only once a ReactContext exists.
        if (this.getCurrentReactContext() != null) {
            mReactDelegate?.onWindowFocusChanged(hasFocus)
        }
        // Set the contentView of ReactActivity if the root view is not attached yet
        if (hasFocus){
            // Gaining focus is another chance to attach a root view that was not ready earlier,
            // provided no mini display is active.
            if( !BundleSwapManager.isMiniDisplayActive()) {
                val mReactRootView: ReactRootView? = mReactDelegate?.getReactRootView()
                if (mReactRootView != null && mReactRootView.parent == null) {
                    plainActivity.setContentView(proxyReactRootView(mReactRootView))
                }
            }
        }
    }

    override fun requestPermissions(
        permissions: Array<String>,
        requestCode: Int,
        listener: PermissionResultCallback?) {
        // Stored before the request so the result can find it; a second request replaces the first
        // listener.
        mPermissionListener = listener
        plainActivity.requestPermissions(permissions, requestCode)
    }

}
