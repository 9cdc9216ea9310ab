/*
 * Supplies the constant values FeatureFlagsRegistry serves until setProvider replaces them. Every
 * method returns a literal and reads no state, so all instances behave alike and reset can simply
 * build a new one. Seven Boolean flags return true. FeatureFlags.isNewArchEnabled combines three
 * of them: enableBridgelessArchitecture, enableFabricRenderer and useTurboModules. Four flags
 * return a Double rather than a Boolean: one cache size and three ratios.
 */
package featureflags

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider

/**
 * React Native 特性开关的默认值。
 *
 * The new architecture is on (bridgeless, Fabric, TurboModules, with interop for older native
 * modules and views), font-scale changes relayout text, and every experimental flag is off.
 */
class DefaultFeatureFlags : ReactNativeFeatureFlagsProvider {
    /**
     * This flag, like every flag not named in the overview as true, returns false.
     */
    override fun commonTestFlag(): Boolean = false

    override fun cdpInteractionMetricsEnabled(): Boolean = false

    override fun cxxNativeAnimatedEnabled(): Boolean = false

    override fun disableEarlyViewCommandExecution(): Boolean = false

    override fun disableImageViewPreallocationAndroid(): Boolean = false

    override fun disableMountItemReorderingAndroid(): Boolean = false

    override fun disableOldAndroidAttachmentMetricsWorkarounds(): Boolean = false

    override fun disableSubviewClippingAndroid(): Boolean = false

    override fun disableTextLayoutManagerCacheAndroid(): Boolean = false

    override fun disableViewPreallocationAndroid(): Boolean = false

    override fun enableAccessibilityOrder(): Boolean = false

    override fun enableAccumulatedUpdatesInRawPropsAndroid(): Boolean = false

    override fun enableAndroidAntialiasedBorderRadiusClipping(): Boolean = false

    override fun enableAndroidLinearText(): Boolean = false

    override fun enableAndroidTextMeasurementOptimizations(): Boolean = false

    /**
     * This is one of the three flags FeatureFlags.isNewArchEnabled joins with a logical and.
     * Returning false here alone would make that property false.
     */
    override fun enableBridgelessArchitecture(): Boolean = true

    override fun enableCppPropsIteratorSetter(): Boolean = false

    override fun enableCustomFocusSearchOnClippedElementsAndroid(): Boolean = false

    override fun enableDestroyShadowTreeRevisionAsync(): Boolean = false

    override fun enableDoubleMeasurementFixAndroid(): Boolean = false

    override fun enableEagerMainQueueModulesOnIOS(): Boolean = false

    override fun enableEagerRootViewAttachment(): Boolean = false

    override fun enableExclusivePropsUpdateAndroid(): Boolean = false

    override fun enableFabricLogs(): Boolean = false

    /**
     * This is the second of the three flags that isNewArchEnabled requires together.
     */
    override fun enableFabricRenderer(): Boolean = true

    /**
     * This is the only true flag that plays no part in isNewArchEnabled and carries no interop or
     * bridgeless qualifier in its name.
     */
    override fun enableFontScaleChangesUpdatingLayout(): Boolean = true

    override fun enableIOSTextBaselineOffsetPerLine(): Boolean = false

    override fun enableIOSViewClipToPaddingBox(): Boolean = false

    override fun enableImagePrefetchingAndroid(): Boolean = false

    override fun enableImagePrefetchingJNIBatchingAndroid(): Boolean = false

    override fun enableImagePrefetchingOnUiThreadAndroid(): Boolean = false

    override fun enableImmediateUpdateModeForContentOffsetChanges(): Boolean = false

    override fun enableImperativeFocus(): Boolean = false

    override fun enableInteropViewManagerClassLookUpOptimizationIOS(): Boolean = false

    override fun enableIntersectionObserverByDefault(): Boolean = false

    override fun enableKeyEvents(): Boolean = false

    override fun enableLayoutAnimationsOnAndroid(): Boolean = false

    override fun enableLayoutAnimationsOnIOS(): Boolean = false

    override fun enableMainQueueCoordinatorOnIOS(): Boolean = false

    override fun enableModuleArgumentNSNullConversionIOS(): Boolean = false

    override fun enableNativeCSSParsing(): Boolean = false

    override fun enableNetworkEventReporting(): Boolean = false

    override fun enablePreparedTextLayout(): Boolean = false

    override fun enablePropsUpdateReconciliationAndroid(): Boolean = false

    override fun enableSwiftUIBasedFilters(): Boolean = false

    override fun enableViewCulling(): Boolean = false

    override fun enableViewRecycling(): Boolean = false

    override fun enableViewRecyclingForImage(): Boolean = false

    override fun enableViewRecyclingForScrollView(): Boolean = false

    override fun enableViewRecyclingForText(): Boolean = false

    override fun enableViewRecyclingForView(): Boolean = false

    override fun enableVirtualViewContainerStateExperimental(): Boolean = false

    override fun enableVirtualViewDebugFeatures(): Boolean = false

    override fun enableVirtualViewRenderState(): Boolean = false

    override fun enableVirtualViewWindowFocusDetection(): Boolean = false

    override fun enableWebPerformanceAPIsByDefault(): Boolean = false

    override fun fixMappingOfEventPrioritiesBetweenFabricAndReact(): Boolean = false

    override fun fixTextClippingAndroid15useBoundsForWidth(): Boolean = false

    override fun fuseboxAssertSingleHostState(): Boolean = false

    override fun fuseboxEnabledRelease(): Boolean = false

    override fun fuseboxNetworkInspectionEnabled(): Boolean = false

    override fun hideOffscreenVirtualViewsOnIOS(): Boolean = false

    override fun overrideBySynchronousMountPropsAtMountingAndroid(): Boolean = false

    override fun perfIssuesEnabled(): Boolean = false

    override fun perfMonitorV2Enabled(): Boolean = false

    /**
     * This returns a Double, as the provider interface declares, although the value is a whole
     * count of 200.
     */
    override fun preparedTextCacheSize(): Double = 200.0

    override fun preventShadowTreeCommitExhaustion(): Boolean = false

    override fun shouldPressibilityUseW3CPointerEventsForHover(): Boolean = false

    override fun shouldResetClickableWhenRecyclingView(): Boolean = false

    override fun shouldResetOnClickListenerWhenRecyclingView(): Boolean = false

    override fun shouldSetEnabledBasedOnAccessibilityState(): Boolean = false

    override fun shouldSetIsClickableByDefault(): Boolean = false

    override fun shouldTriggerResponderTransferOnScrollAndroid(): Boolean = false

    override fun skipActivityIdentityAssertionOnHostPause(): Boolean = false

    override fun traceTurboModulePromiseRejectionsOnAndroid(): Boolean = false

    override fun updateRuntimeShadowNodeReferencesOnCommit(): Boolean = false

    override fun useAlwaysAvailableJSErrorHandling(): Boolean = false

    /**
     * This is one of two interop flags that return true; the other is useTurboModuleInterop.
     * Neither is read by isNewArchEnabled.
     */
    override fun useFabricInterop(): Boolean = true

    /**
     * This returns true alongside enableBridgelessArchitecture, but isNewArchEnabled does not read
     * it.
     */
    override fun useNativeViewConfigsInBridgelessMode(): Boolean = true

    override fun useRawPropsJsiValue(): Boolean = false

    override fun useShadowNodeStateOnClone(): Boolean = false

    override fun useSharedAnimatedBackend(): Boolean = false

    override fun useTraitHiddenOnAndroid(): Boolean = false

    override fun useTurboModuleInterop(): Boolean = true

    /**
     * This is the third flag isNewArchEnabled requires. Together with the bridgeless and Fabric
     * flags it must stay true for that property to be true.
     */
    override fun useTurboModules(): Boolean = true

    /**
     * Two ratios return 0.0 and the prerender ratio returns 5.0.
     */
    override fun viewCullingOutsetRatio(): Double = 0.0

    override fun virtualViewHysteresisRatio(): Double = 0.0

    override fun virtualViewPrerenderRatio(): Double = 5.0
}
