// Stand-in for React Native's ReactApplication (a() is getReactNativeHost where the code calls it so).
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost

  val reactHost: ReactHost?
    get() = null

  fun a(): ReactNativeHost = reactNativeHost
}
