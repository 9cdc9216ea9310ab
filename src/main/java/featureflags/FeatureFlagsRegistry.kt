package featureflags

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider

/**
 * React Native 特性开关的注册表。
 *
 * Holds the provider every flag is read from; until a provider is set, the defaults apply.
 */
object FeatureFlagsRegistry {
    /** 当前生效的开关提供者 */
    @Volatile
    var current: ReactNativeFeatureFlagsProvider = DefaultFeatureFlags()
        private set

    /** 恢复为默认开关 */
    fun reset() {
        current = DefaultFeatureFlags()
    }

    /** 以 [provider] 替换当前的开关提供者 */
    fun setProvider(provider: ReactNativeFeatureFlagsProvider) {
        current = provider
    }
}
