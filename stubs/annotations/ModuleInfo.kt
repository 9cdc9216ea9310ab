// Stand-in name: React Native's @ReactModule, as NativeDataModule writes it (annotations.ModuleInfo).
package annotations

typealias ModuleInfo = com.facebook.react.module.annotations.ReactModule
