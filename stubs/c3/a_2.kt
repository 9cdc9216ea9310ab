// Stand-in name: React Native's @ReactProp, as the view managers write it (c3.a_2).
package c3

typealias a_2 = com.facebook.react.uimanager.annotations.ReactProp
