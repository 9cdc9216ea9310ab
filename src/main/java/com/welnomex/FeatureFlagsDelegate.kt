/*
 * Supplies React Native's feature-flag values by wrapping a DefaultFeatureFlags instance received
 * at construction and answering each provider query with the same-named call on it. The wrapped
 * object is the only state, and nothing is cached, so every delegating query goes back to
 * DefaultFeatureFlags and gets whatever it returns at that moment. MainApplication resets
 * FeatureFlagsRegistry, then installs one instance of this class, built over a fresh
 * DefaultFeatureFlags, through setProvider. One override returns a constant instead of delegating,
 * so that flag cannot be changed through the defaults object.
 */
package com.welnomex

import annotations.KeepMember
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider
import featureflags.DefaultFeatureFlags

// Forwards every flag to the defaults, except enableFontScaleChangesUpdatingLayout, which is turned off.
internal class FeatureFlagsDelegate(private val featureFlags: DefaultFeatureFlags) :
    ReactNativeFeatureFlagsProvider {
    @KeepMember
    override fun commonTestFlag(): Boolean {
        return featureFlags.commonTestFlag()
    }

    @KeepMember
    override fun cdpInteractionMetricsEnabled(): Boolean {
        return featureFlags.cdpInteractionMetricsEnabled()
    }


    /**
     * Forwarding is one to one. No flag here reads or depends on another, so if two defaults
     * contradict each other, both values pass through as they are.
     */
    @KeepMember
    override fun cxxNativeAnimatedEnabled(): Boolean {
        return featureFlags.cxxNativeAnimatedEnabled()
    }


    @KeepMember
    override fun disableEarlyViewCommandExecution(): Boolean {
        return featureFlags.disableEarlyViewCommandExecution()
    }


    @KeepMember
    override fun disableImageViewPreallocationAndroid(): Boolean {
        return featureFlags.disableImageViewPreallocationAndroid()
    }


    @KeepMember
    override fun disableMountItemReorderingAndroid(): Boolean {
        return featureFlags.disableMountItemReorderingAndroid()
    }


    @KeepMember
    override fun disableOldAndroidAttachmentMetricsWorkarounds(): Boolean {
        return featureFlags.disableOldAndroidAttachmentMetricsWorkarounds()
    }


    @KeepMember
    override fun disableSubviewClippingAndroid(): Boolean {
        return featureFlags.disableSubviewClippingAndroid()
    }


    @KeepMember
    override fun disableTextLayoutManagerCacheAndroid(): Boolean {
        return featureFlags.disableTextLayoutManagerCacheAndroid()
    }


    @KeepMember
    override fun disableViewPreallocationAndroid(): Boolean {
        return featureFlags.disableViewPreallocationAndroid()
    }


    @KeepMember
    override fun enableAccessibilityOrder(): Boolean {
        return featureFlags.enableAccessibilityOrder()
    }


    @KeepMember
    override fun enableAccumulatedUpdatesInRawPropsAndroid(): Boolean {
        return featureFlags.enableAccumulatedUpdatesInRawPropsAndroid()
    }


    @KeepMember
    override fun enableAndroidAntialiasedBorderRadiusClipping(): Boolean {
        return featureFlags.enableAndroidAntialiasedBorderRadiusClipping()
    }


    @KeepMember
    override fun enableAndroidLinearText(): Boolean {
        return featureFlags.enableAndroidLinearText()
    }


    @KeepMember
    override fun enableAndroidTextMeasurementOptimizations(): Boolean {
        return featureFlags.enableAndroidTextMeasurementOptimizations()
    }


    /**
     * enableBridgelessArchitecture, enableFabricRenderer, useTurboModules and useFabricInterop are
     * forwarded separately. Nothing here checks them against the host's isNewArchEnabled, which
     * MainApplication fixes at true.
     */
    @KeepMember
    override fun enableBridgelessArchitecture(): Boolean {
        return featureFlags.enableBridgelessArchitecture()
    }


    @KeepMember
    override fun enableCppPropsIteratorSetter(): Boolean {
        return featureFlags.enableCppPropsIteratorSetter()
    }


    @KeepMember
    override fun enableCustomFocusSearchOnClippedElementsAndroid(): Boolean {
        return featureFlags.enableCustomFocusSearchOnClippedElementsAndroid()
    }


    @KeepMember
    override fun enableDestroyShadowTreeRevisionAsync(): Boolean {
        return featureFlags.enableDestroyShadowTreeRevisionAsync()
    }


    @KeepMember
    override fun enableDoubleMeasurementFixAndroid(): Boolean {
        return featureFlags.enableDoubleMeasurementFixAndroid()
    }


    /**
     * Flags whose names mention iOS are forwarded exactly like the Android ones. This class makes
     * no platform distinction and leaves the values entirely to DefaultFeatureFlags.
     */
    @KeepMember
    override fun enableEagerMainQueueModulesOnIOS(): Boolean {
        return featureFlags.enableEagerMainQueueModulesOnIOS()
    }


    @KeepMember
    override fun enableEagerRootViewAttachment(): Boolean {
        return featureFlags.enableEagerRootViewAttachment()
    }


    @KeepMember
    override fun enableExclusivePropsUpdateAndroid(): Boolean {
        return featureFlags.enableExclusivePropsUpdateAndroid()
    }


    @KeepMember
    override fun enableFabricLogs(): Boolean {
        return featureFlags.enableFabricLogs()
    }


    @KeepMember
    override fun enableFabricRenderer(): Boolean {
        return featureFlags.enableFabricRenderer()
    }


    /**
     * The constant false ignores DefaultFeatureFlags.enableFontScaleChangesUpdatingLayout.
     * Changing that default has no effect while this delegate is the registered provider. To let
     * the default through, this body must forward like its neighbours.
     */
    override fun enableFontScaleChangesUpdatingLayout(): Boolean {
        return false
    }


    @KeepMember
    override fun enableIOSTextBaselineOffsetPerLine(): Boolean {
        return featureFlags.enableIOSTextBaselineOffsetPerLine()
    }


    @KeepMember
    override fun enableIOSViewClipToPaddingBox(): Boolean {
        return featureFlags.enableIOSViewClipToPaddingBox()
    }


    @KeepMember
    override fun enableImagePrefetchingAndroid(): Boolean {
        return featureFlags.enableImagePrefetchingAndroid()
    }


    @KeepMember
    override fun enableImagePrefetchingJNIBatchingAndroid(): Boolean {
        return featureFlags.enableImagePrefetchingJNIBatchingAndroid()
    }


    @KeepMember
    override fun enableImagePrefetchingOnUiThreadAndroid(): Boolean {
        return featureFlags.enableImagePrefetchingOnUiThreadAndroid()
    }


    @KeepMember
    override fun enableImmediateUpdateModeForContentOffsetChanges(): Boolean {
        return featureFlags.enableImmediateUpdateModeForContentOffsetChanges()
    }


    @KeepMember
    override fun enableImperativeFocus(): Boolean {
        return featureFlags.enableImperativeFocus()
    }


    @KeepMember
    override fun enableInteropViewManagerClassLookUpOptimizationIOS(): Boolean {
        return featureFlags.enableInteropViewManagerClassLookUpOptimizationIOS()
    }


    @KeepMember
    override fun enableIntersectionObserverByDefault(): Boolean {
        return featureFlags.enableIntersectionObserverByDefault()
    }


    @KeepMember
    override fun enableKeyEvents(): Boolean {
        return featureFlags.enableKeyEvents()
    }


    @KeepMember
    override fun enableLayoutAnimationsOnAndroid(): Boolean {
        return featureFlags.enableLayoutAnimationsOnAndroid()
    }


    @KeepMember
    override fun enableLayoutAnimationsOnIOS(): Boolean {
        return featureFlags.enableLayoutAnimationsOnIOS()
    }


    @KeepMember
    override fun enableMainQueueCoordinatorOnIOS(): Boolean {
        return featureFlags.enableMainQueueCoordinatorOnIOS()
    }


    @KeepMember
    override fun enableModuleArgumentNSNullConversionIOS(): Boolean {
        return featureFlags.enableModuleArgumentNSNullConversionIOS()
    }


    @KeepMember
    override fun enableNativeCSSParsing(): Boolean {
        return featureFlags.enableNativeCSSParsing()
    }


    @KeepMember
    override fun enableNetworkEventReporting(): Boolean {
        return featureFlags.enableNetworkEventReporting()
    }


    @KeepMember
    override fun enablePreparedTextLayout(): Boolean {
        return featureFlags.enablePreparedTextLayout()
    }


    @KeepMember
    override fun enablePropsUpdateReconciliationAndroid(): Boolean {
        return featureFlags.enablePropsUpdateReconciliationAndroid()
    }


    @KeepMember
    override fun enableSwiftUIBasedFilters(): Boolean {
        return featureFlags.enableSwiftUIBasedFilters()
    }


    @KeepMember
    override fun enableViewCulling(): Boolean {
        return featureFlags.enableViewCulling()
    }


    /**
     * enableViewRecycling and the four per-type recycling flags below are each forwarded on their
     * own. If the defaults return false for enableViewRecycling and true for
     * enableViewRecyclingForText, callers receive exactly false and true. Whether the general flag
     * gates the specific ones is decided outside this class.
     */
    @KeepMember
    override fun enableViewRecycling(): Boolean {
        return featureFlags.enableViewRecycling()
    }


    @KeepMember
    override fun enableViewRecyclingForImage(): Boolean {
        return featureFlags.enableViewRecyclingForImage()
    }


    @KeepMember
    override fun enableViewRecyclingForScrollView(): Boolean {
        return featureFlags.enableViewRecyclingForScrollView()
    }


    @KeepMember
    override fun enableViewRecyclingForText(): Boolean {
        return featureFlags.enableViewRecyclingForText()
    }


    @KeepMember
    override fun enableViewRecyclingForView(): Boolean {
        return featureFlags.enableViewRecyclingForView()
    }


    /**
     * The virtual-view flags are also independent calls. The two Double ratios at the end of the
     * class belong with them by name, and they too pass through without any adjustment.
     */
    @KeepMember
    override fun enableVirtualViewContainerStateExperimental(): Boolean {
        return featureFlags.enableVirtualViewContainerStateExperimental()
    }


    @KeepMember
    override fun enableVirtualViewDebugFeatures(): Boolean {
        return featureFlags.enableVirtualViewDebugFeatures()
    }


    @KeepMember
    override fun enableVirtualViewRenderState(): Boolean {
        return featureFlags.enableVirtualViewRenderState()
    }


    @KeepMember
    override fun enableVirtualViewWindowFocusDetection(): Boolean {
        return featureFlags.enableVirtualViewWindowFocusDetection()
    }


    @KeepMember
    override fun enableWebPerformanceAPIsByDefault(): Boolean {
        return featureFlags.enableWebPerformanceAPIsByDefault()
    }


    @KeepMember
    override fun fixMappingOfEventPrioritiesBetweenFabricAndReact(): Boolean {
        return featureFlags.fixMappingOfEventPrioritiesBetweenFabricAndReact()
    }


    @KeepMember
    override fun fixTextClippingAndroid15useBoundsForWidth(): Boolean {
        return featureFlags.fixTextClippingAndroid15useBoundsForWidth()
    }


    @KeepMember
    override fun fuseboxAssertSingleHostState(): Boolean {
        return featureFlags.fuseboxAssertSingleHostState()
    }


    @KeepMember
    override fun fuseboxEnabledRelease(): Boolean {
        return featureFlags.fuseboxEnabledRelease()
    }


    @KeepMember
    override fun fuseboxNetworkInspectionEnabled(): Boolean {
        return featureFlags.fuseboxNetworkInspectionEnabled()
    }


    @KeepMember
    override fun hideOffscreenVirtualViewsOnIOS(): Boolean {
        return featureFlags.hideOffscreenVirtualViewsOnIOS()
    }


    @KeepMember
    override fun overrideBySynchronousMountPropsAtMountingAndroid(): Boolean {
        return featureFlags.overrideBySynchronousMountPropsAtMountingAndroid()
    }


    @KeepMember
    override fun perfIssuesEnabled(): Boolean {
        return featureFlags.perfIssuesEnabled()
    }


    @KeepMember
    override fun perfMonitorV2Enabled(): Boolean {
        return featureFlags.perfMonitorV2Enabled()
    }


    /**
     * This is the first Double-valued flag. Like the three ratio flags further down, it is
     * returned with no rounding, clamping or fallback. If DefaultFeatureFlags returns 0.0, a
     * negative number or NaN, callers receive that same value.
     */
    @KeepMember
    override fun preparedTextCacheSize(): Double {
        return featureFlags.preparedTextCacheSize()
    }


    @KeepMember
    override fun preventShadowTreeCommitExhaustion(): Boolean {
        return featureFlags.preventShadowTreeCommitExhaustion()
    }


    @KeepMember
    override fun shouldPressibilityUseW3CPointerEventsForHover(): Boolean {
        return featureFlags.shouldPressibilityUseW3CPointerEventsForHover()
    }


    /**
     * The view-recycling reset flags are forwarded separately from enableViewRecycling, so they
     * keep whatever value the defaults give even when recycling itself is off.
     */
    @KeepMember
    override fun shouldResetClickableWhenRecyclingView(): Boolean {
        return featureFlags.shouldResetClickableWhenRecyclingView()
    }


    @KeepMember
    override fun shouldResetOnClickListenerWhenRecyclingView(): Boolean {
        return featureFlags.shouldResetOnClickListenerWhenRecyclingView()
    }


    @KeepMember
    override fun shouldSetEnabledBasedOnAccessibilityState(): Boolean {
        return featureFlags.shouldSetEnabledBasedOnAccessibilityState()
    }


    @KeepMember
    override fun shouldSetIsClickableByDefault(): Boolean {
        return featureFlags.shouldSetIsClickableByDefault()
    }


    @KeepMember
    override fun shouldTriggerResponderTransferOnScrollAndroid(): Boolean {
        return featureFlags.shouldTriggerResponderTransferOnScrollAndroid()
    }


    @KeepMember
    override fun skipActivityIdentityAssertionOnHostPause(): Boolean {
        return featureFlags.skipActivityIdentityAssertionOnHostPause()
    }


    @KeepMember
    override fun traceTurboModulePromiseRejectionsOnAndroid(): Boolean {
        return featureFlags.traceTurboModulePromiseRejectionsOnAndroid()
    }


    @KeepMember
    override fun updateRuntimeShadowNodeReferencesOnCommit(): Boolean {
        return featureFlags.updateRuntimeShadowNodeReferencesOnCommit()
    }


    @KeepMember
    override fun useAlwaysAvailableJSErrorHandling(): Boolean {
        return featureFlags.useAlwaysAvailableJSErrorHandling()
    }


    @KeepMember
    override fun useFabricInterop(): Boolean {
        return featureFlags.useFabricInterop()
    }


    @KeepMember
    override fun useNativeViewConfigsInBridgelessMode(): Boolean {
        return featureFlags.useNativeViewConfigsInBridgelessMode()
    }


    @KeepMember
    override fun useRawPropsJsiValue(): Boolean {
        return featureFlags.useRawPropsJsiValue()
    }


    @KeepMember
    override fun useShadowNodeStateOnClone(): Boolean {
        return featureFlags.useShadowNodeStateOnClone()
    }


    @KeepMember
    override fun useSharedAnimatedBackend(): Boolean {
        return featureFlags.useSharedAnimatedBackend()
    }


    @KeepMember
    override fun useTraitHiddenOnAndroid(): Boolean {
        return featureFlags.useTraitHiddenOnAndroid()
    }


    @KeepMember
    override fun useTurboModuleInterop(): Boolean {
        return featureFlags.useTurboModuleInterop()
    }


    @KeepMember
    override fun useTurboModules(): Boolean {
        return featureFlags.useTurboModules()
    }


    /**
     * This is passed through unchanged. A default of 1.5 reaches the caller as exactly 1.5.
     */
    @KeepMember
    override fun viewCullingOutsetRatio(): Double {
        return featureFlags.viewCullingOutsetRatio()
    }


    @KeepMember
    override fun virtualViewHysteresisRatio(): Double {
        return featureFlags.virtualViewHysteresisRatio()
    }


    /**
     * This is the last override. Together with virtualViewHysteresisRatio it is read fresh from
     * the wrapped object on each call, so a DefaultFeatureFlags that computes its values
     * dynamically would be reflected here immediately.
     */
    @KeepMember
    override fun virtualViewPrerenderRatio(): Double {
        return featureFlags.virtualViewPrerenderRatio()
    }
}
