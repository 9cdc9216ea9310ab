// Stand-in for React Native's ReactHostDelegate: what a bridgeless host is built from.
package com.facebook.react.runtime

import com.facebook.react.ReactPackage
import com.facebook.react.ReactPackageTurboModuleManagerDelegate
import com.facebook.react.bridge.JSBundleLoader

interface ReactHostDelegate {
  val jsMainModulePath: String
  val bindingsInstaller: BindingsInstaller?
  val reactPackages: List<ReactPackage>
  val jsRuntimeFactory: JSRuntimeFactory
  val jsBundleLoader: JSBundleLoader
  val turboModuleManagerDelegateBuilder: ReactPackageTurboModuleManagerDelegate.Builder

  fun handleInstanceException(error: Exception)
}
