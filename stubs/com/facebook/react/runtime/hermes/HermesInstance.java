// Stand-in for React Native's HermesInstance (the Hermes engine can't run here; JS isn't run).
package com.facebook.react.runtime.hermes;

import com.facebook.react.runtime.JSRuntimeFactory;

public class HermesInstance extends JSRuntimeFactory {
  public HermesInstance() {}
}
