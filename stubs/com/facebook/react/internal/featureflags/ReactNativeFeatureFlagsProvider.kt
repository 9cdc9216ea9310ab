// Stands in for React Native's feature-flag provider interface (com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider).
package com.facebook.react.internal.featureflags

/** Supplies the value of every React Native feature flag; one member per flag. */
interface ReactNativeFeatureFlagsProvider {
    fun commonTestFlag(): Boolean

    fun cdpInteractionMetricsEnabled(): Boolean

    fun cxxNativeAnimatedEnabled(): Boolean

    fun disableEarlyViewCommandExecution(): Boolean

    fun disableImageViewPreallocationAndroid(): Boolean

    fun disableMountItemReorderingAndroid(): Boolean

    fun disableOldAndroidAttachmentMetricsWorkarounds(): Boolean

    fun disableSubviewClippingAndroid(): Boolean

    fun disableTextLayoutManagerCacheAndroid(): Boolean

    fun disableViewPreallocationAndroid(): Boolean

    fun enableAccessibilityOrder(): Boolean

    fun enableAccumulatedUpdatesInRawPropsAndroid(): Boolean

    fun enableAndroidAntialiasedBorderRadiusClipping(): Boolean

    fun enableAndroidLinearText(): Boolean

    fun enableAndroidTextMeasurementOptimizations(): Boolean

    fun enableBridgelessArchitecture(): Boolean

    fun enableCppPropsIteratorSetter(): Boolean

    fun enableCustomFocusSearchOnClippedElementsAndroid(): Boolean

    fun enableDestroyShadowTreeRevisionAsync(): Boolean

    fun enableDoubleMeasurementFixAndroid(): Boolean

    fun enableEagerMainQueueModulesOnIOS(): Boolean

    fun enableEagerRootViewAttachment(): Boolean

    fun enableExclusivePropsUpdateAndroid(): Boolean

    fun enableFabricLogs(): Boolean

    fun enableFabricRenderer(): Boolean

    fun enableFontScaleChangesUpdatingLayout(): Boolean

    fun enableIOSTextBaselineOffsetPerLine(): Boolean

    fun enableIOSViewClipToPaddingBox(): Boolean

    fun enableImagePrefetchingAndroid(): Boolean

    fun enableImagePrefetchingJNIBatchingAndroid(): Boolean

    fun enableImagePrefetchingOnUiThreadAndroid(): Boolean

    fun enableImmediateUpdateModeForContentOffsetChanges(): Boolean

    fun enableImperativeFocus(): Boolean

    fun enableInteropViewManagerClassLookUpOptimizationIOS(): Boolean

    fun enableIntersectionObserverByDefault(): Boolean

    fun enableKeyEvents(): Boolean

    fun enableLayoutAnimationsOnAndroid(): Boolean

    fun enableLayoutAnimationsOnIOS(): Boolean

    fun enableMainQueueCoordinatorOnIOS(): Boolean

    fun enableModuleArgumentNSNullConversionIOS(): Boolean

    fun enableNativeCSSParsing(): Boolean

    fun enableNetworkEventReporting(): Boolean

    fun enablePreparedTextLayout(): Boolean

    fun enablePropsUpdateReconciliationAndroid(): Boolean

    fun enableSwiftUIBasedFilters(): Boolean

    fun enableViewCulling(): Boolean

    fun enableViewRecycling(): Boolean

    fun enableViewRecyclingForImage(): Boolean

    fun enableViewRecyclingForScrollView(): Boolean

    fun enableViewRecyclingForText(): Boolean

    fun enableViewRecyclingForView(): Boolean

    fun enableVirtualViewContainerStateExperimental(): Boolean

    fun enableVirtualViewDebugFeatures(): Boolean

    fun enableVirtualViewRenderState(): Boolean

    fun enableVirtualViewWindowFocusDetection(): Boolean

    fun enableWebPerformanceAPIsByDefault(): Boolean

    fun fixMappingOfEventPrioritiesBetweenFabricAndReact(): Boolean

    fun fixTextClippingAndroid15useBoundsForWidth(): Boolean

    fun fuseboxAssertSingleHostState(): Boolean

    fun fuseboxEnabledRelease(): Boolean

    fun fuseboxNetworkInspectionEnabled(): Boolean

    fun hideOffscreenVirtualViewsOnIOS(): Boolean

    fun overrideBySynchronousMountPropsAtMountingAndroid(): Boolean

    fun perfIssuesEnabled(): Boolean

    fun perfMonitorV2Enabled(): Boolean

    fun preparedTextCacheSize(): Double

    fun preventShadowTreeCommitExhaustion(): Boolean

    fun shouldPressibilityUseW3CPointerEventsForHover(): Boolean

    fun shouldResetClickableWhenRecyclingView(): Boolean

    fun shouldResetOnClickListenerWhenRecyclingView(): Boolean

    fun shouldSetEnabledBasedOnAccessibilityState(): Boolean

    fun shouldSetIsClickableByDefault(): Boolean

    fun shouldTriggerResponderTransferOnScrollAndroid(): Boolean

    fun skipActivityIdentityAssertionOnHostPause(): Boolean

    fun traceTurboModulePromiseRejectionsOnAndroid(): Boolean

    fun updateRuntimeShadowNodeReferencesOnCommit(): Boolean

    fun useAlwaysAvailableJSErrorHandling(): Boolean

    fun useFabricInterop(): Boolean

    fun useNativeViewConfigsInBridgelessMode(): Boolean

    fun useRawPropsJsiValue(): Boolean

    fun useShadowNodeStateOnClone(): Boolean

    fun useSharedAnimatedBackend(): Boolean

    fun useTraitHiddenOnAndroid(): Boolean

    fun useTurboModuleInterop(): Boolean

    fun useTurboModules(): Boolean

    fun viewCullingOutsetRatio(): Double

    fun virtualViewHysteresisRatio(): Double

    fun virtualViewPrerenderRatio(): Double
}
