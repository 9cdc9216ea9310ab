// Stand-in name: React Native's ThemedReactContext, as the code calls it (com.facebook.react.uimanager.y0).
package com.facebook.react.uimanager

typealias y0 = ThemedReactContext
