// Stand-in for React Native's DefaultReactHostDelegate.
package com.facebook.react.defaults

import com.facebook.react.ReactPackage
import com.facebook.react.ReactPackageTurboModuleManagerDelegate
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.ReactHostDelegate

/**
 * jsRuntimeFactory has no default here, whereas React Native's class defaults it to a
 * HermesInstance.
 */
class DefaultReactHostDelegate(
    override val jsMainModulePath: String,
    override val jsBundleLoader: JSBundleLoader,
    override val reactPackages: List<ReactPackage> = emptyList(),
    override val jsRuntimeFactory: JSRuntimeFactory,
    override val bindingsInstaller: BindingsInstaller? = null,
    private val exceptionHandler: (Exception) -> Unit = {},
    override val turboModuleManagerDelegateBuilder: ReactPackageTurboModuleManagerDelegate.Builder,
) : ReactHostDelegate {
  override fun handleInstanceException(error: Exception) = exceptionHandler(error)
}
