package featureflags

/**
 * 从注册表读取的特性开关。
 */
object FeatureFlags {
    /**
     * 是否启用新架构：bridgeless、Fabric 与 TurboModules 需同时开启。
     * Read on every access, so a provider set later is seen.
     */
    val isNewArchEnabled: Boolean
        get() {
            val flags = FeatureFlagsRegistry.current
            return flags.enableBridgelessArchitecture() && flags.enableFabricRenderer() && flags.useTurboModules()
        }
}
