package featureflags

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider
import com.welnomex.FeatureFlagsDelegate
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class FeatureFlagsTest {

    @After
    fun resetRegistry() {
        FeatureFlagsRegistry.reset()
    }

    @Test
    fun defaultsAreTheNewArchitecture() {
        FeatureFlagsRegistry.reset()
        assertTrue(FeatureFlags.isNewArchEnabled)
        assertTrue(FeatureFlagsRegistry.current.enableFontScaleChangesUpdatingLayout())
    }

    @Test
    fun delegateSetAtStartIsReadAndTurnsFontScaleRelayoutOff() {
        val delegate = FeatureFlagsDelegate(DefaultFeatureFlags())
        FeatureFlagsRegistry.reset()
        FeatureFlagsRegistry.setProvider(delegate)

        assertSame(delegate, FeatureFlagsRegistry.current)
        assertTrue(FeatureFlags.isNewArchEnabled)
        assertFalse(FeatureFlagsRegistry.current.enableFontScaleChangesUpdatingLayout())
    }

    @Test
    fun newArchitectureNeedsBridgelessFabricAndTurboModules() {
        FeatureFlagsRegistry.setProvider(object : ReactNativeFeatureFlagsProvider by DefaultFeatureFlags() {
            override fun useTurboModules(): Boolean = false
        })
        assertFalse(FeatureFlags.isNewArchEnabled)
    }
}
