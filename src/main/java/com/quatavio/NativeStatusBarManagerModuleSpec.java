/*
 * Declares a module named "NativeStatusBarManagerModule" whose only content is its constants map.
 * getConstants takes the map from the subclass's getTypedExportedConstants. In debug or internal
 * builds it throws IllegalStateException unless the key set is exactly {"HEIGHT"}, and release
 * builds return the map as is.
 */
package com.quatavio;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeStatusBarManagerModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeStatusBarManagerModule";

  public NativeStatusBarManagerModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
      return NAME;
  }

  @DoNotStrip
  @Override
  public final Map<String, Object> getConstants() {
    final Map<String, Object> constants = getTypedExportedConstants();
    // A map with "HEIGHT" and "WIDTH" fails the first check with "Native Module Flow doesn't
    // declare constants: [WIDTH]". An empty map passes that check and fails the second with
    // "Native Module doesn't fill in constants: [HEIGHT]". A null map throws NullPointerException
    // at keySet here, but release builds return it unchecked.
    if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
      final String CONSTANTS_ERROR =
          "Native Module Flow doesn't declare constants: ";
      final Set<String> obligatoryFlowConstants = new HashSet<>(
          Arrays.asList("HEIGHT"));
      final Set<String> optionalFlowConstants = new HashSet<>();
      final Set<String> undeclaredConstants = new HashSet<>(constants.keySet());
      undeclaredConstants.removeAll(obligatoryFlowConstants);
      undeclaredConstants.removeAll(optionalFlowConstants);
      if (!undeclaredConstants.isEmpty()) {
        throw new IllegalStateException(
            String.format(CONSTANTS_ERROR + "%s", undeclaredConstants));
      }
      final String REQUIRED_ERROR =
          "Native Module doesn't fill in constants: ";
      obligatoryFlowConstants.removeAll(constants.keySet());
      if (!obligatoryFlowConstants.isEmpty()) {
        throw new IllegalStateException(
            String.format(REQUIRED_ERROR + "%s", obligatoryFlowConstants));
      }
    }
    return constants;
  }

  protected abstract Map<String, Object> getTypedExportedConstants();
}
