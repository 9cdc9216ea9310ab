// Stand-in for React Native's OpenSourceMergedSoMapping: React Native's merged native libraries
// (none are loaded here: the stand-in runs no native code).
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping {
  override fun mapLibName(input: String): String = input

  override fun invokeJniOnload(libraryName: String) {}
}
