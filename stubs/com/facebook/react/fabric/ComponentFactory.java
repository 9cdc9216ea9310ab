// Stand-in for React Native's Fabric ComponentFactory: the native components a host may render.
package com.facebook.react.fabric;

import java.util.LinkedHashSet;
import java.util.Set;

public class ComponentFactory {
  private final Set<String> mComponents = new LinkedHashSet<>();

  public ComponentFactory() {}

  public void register(String componentName) {
    mComponents.add(componentName);
  }

  public Set<String> getComponents() {
    return mComponents;
  }
}
