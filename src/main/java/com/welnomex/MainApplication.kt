/*
 * Starts the Android process for a React Native runtime on the new architecture. A ReactNativeHost
 * is built eagerly, while the ReactHost and the UpgradeContext are created lazily on first access,
 * and both hosts take their bundle or host from UpgradeContext. onCreate runs a fixed startup
 * sequence: the networking hook, native library loading, the feature-flag provider, the crash
 * handler and the image pipeline, all bracketed by Sentry app-start metrics. Each OkHttp client
 * that NetworkingModule builds bypasses proxies and pins certificates only in the online flavor,
 * and always gets the Cronet chain interceptor. Uncaught exceptions go to Sentry, then either
 * restart the app or fall through to the previous handler.
 */
package com.welnomex

import android.os.Looper
import base.BaseApplication
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.quatavio.builder.CertificatePinnerBuilder
import com.quatavio.builder.CronetHttpBuilder
import com.quatavio.builder.FrescoConfigBuilder
import com.quatavio.modules.upgrade.UpgradeContext
import com.quatavio.utils.EnvUtil
import featureflags.DefaultFeatureFlags
import featureflags.FeatureFlagsRegistry
import io.sentry.android.core.SentryLogcatAdapter
import io.sentry.android.core.performance.AppStartMetrics
import io.sentry.Sentry
import java.net.Proxy
import okhttp3.OkHttpClient

class MainApplication : BaseApplication(), ReactApplication {
    /**
     * This is lazy so UpgradeContext is created on first use by getJSBundleFile() or by reactHost,
     * not during construction.
     */
    private val upgradeContextLazy = lazy { createUpgradeContext(this) }

    /**
     * This object is built at construction, but getJSBundleFile only touches upgradeContext when
     * it is called, so building the host does not force the lazy UpgradeContext.
     */
    private val reactNativeHostInstance: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
            override fun getJSBundleFile(): String? = upgradeContext.getJSBundlePath()

            override fun getPackages(): List<ReactPackage> = MainApplication.packagesOf(this@MainApplication)

            override fun getJSMainModuleName(): String = "index"

            override fun isNewArchEnabled(): Boolean = true
            override fun getUseDeveloperSupport(): Boolean = false
        }

    /**
     * The first read of reactHost also triggers upgradeContextLazy, because createReactHost reads
     * app.upgradeContext.
     */
    private val reactHostLazy = lazy { createReactHost(this) }

    val upgradeContext: UpgradeContext
        get() = upgradeContextLazy.value

    override val reactNativeHost: ReactNativeHost
        get() = reactNativeHostInstance

    override val reactHost: ReactHost
        get() = reactHostLazy.value

    /**
     * SoLoader.init runs before DefaultNewArchitectureEntryPoint.load and the registry setup.
     * FeatureFlagsRegistry.reset runs before setProvider, so any earlier provider is cleared
     * first. configureNetworking only registers a callback, which runs later when a client is
     * built.
     */
    override fun onCreate() {
        AppStartMetrics.onApplicationCreate(this)
        super.onCreate()
        configureNetworking()
        SoLoader.init(this, OpenSourceMergedSoMapping)
        DefaultNewArchitectureEntryPoint.load()
        FeatureFlagsRegistry.reset()
        FeatureFlagsRegistry.setProvider(FeatureFlagsDelegate(DefaultFeatureFlags()))
        installExceptionHandler()
        FrescoConfigBuilder.init(this)
        AppStartMetrics.onApplicationPostCreate(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        FrescoConfigBuilder.clearCaches()
    }

    private fun installExceptionHandler() {
        // The previous handler is captured before it is replaced, so threads other than the main
        // thread still reach it.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(
            Thread.UncaughtExceptionHandler buildUncaughtExceptionHandler@{ thread, throwable ->
                handleUncaughtException(this, defaultHandler, thread, throwable)
            }
        )
    }

    private fun isOnlineFlavor(): Boolean {
        return EnvUtil.flavorEnv() == "online"
    }

    private fun createPackages(): List<ReactPackage> =
        PackageList(this).packages

    private fun configureNetworking() {
        val cronetHttpBuilder = CronetHttpBuilder(applicationContext)
        val certificateBuilder = CertificatePinnerBuilder()
        // One CronetHttpBuilder and one CertificatePinnerBuilder are shared by every client that
        // this callback configures.
        NetworkingModule.setCustomClientBuilder {
            configureOkHttp(this, certificateBuilder, cronetHttpBuilder, it)
        }
    }

    private external fun getSecurityGuardObfuscatedToken(): String

    companion object {
        private val tag = MainApplication::class.simpleName
        private fun handleUncaughtException(
            app: MainApplication,
            defaultHandler: Thread.UncaughtExceptionHandler?,
            thread: Thread,
            throwable: Throwable,
        ) {
            // Sentry.captureException runs for every uncaught throwable, before either branch is taken.
            Sentry.captureException(throwable)
            // On the main thread the app restarts and the previous handler is never called. On
            // other threads, if no previous handler existed, only the Sentry report happens.
            if ((Looper.getMainLooper().thread == thread)) {
                SentryLogcatAdapter.e(tag, "Catch UncaughtException, try to restart App.", throwable)
                EnvUtil.restartApplication(app.applicationContext)
            } else {
                defaultHandler?.uncaughtException(thread, throwable)
            }
        }

        private fun packagesOf(app: MainApplication): List<ReactPackage> = app.createPackages()

        /**
         * This list comes from a separate createPackages call, apart from the one in getPackages,
         * so the two hosts do not share package instances.
         */
        private fun createReactHost(app: MainApplication): ReactHost =
            app.upgradeContext.createReactHost(
                app.applicationContext,
                app.createPackages(),
                false
            )

        private fun configureOkHttp(
            app: MainApplication,
            certificateBuilder: CertificatePinnerBuilder,
            cronetHttpBuilder: CronetHttpBuilder,
            okHttpBuilder: OkHttpClient.Builder,
        ) {
            // Outside the online flavor the builder keeps its default proxy and gets no
            // certificate pinning, while the interceptor below is added in every flavor.
            if (app.isOnlineFlavor()) {
                okHttpBuilder.proxy(Proxy.NO_PROXY)
            }
            if (app.isOnlineFlavor()) {
                certificateBuilder.applyCertPinner(okHttpBuilder, false)
            }
            okHttpBuilder.addInterceptor(cronetHttpBuilder.chainInterceptor())
        }

        private fun createUpgradeContext(app: MainApplication): UpgradeContext =
            UpgradeContext.Companion.getInstance(app.applicationContext)
    }
}
