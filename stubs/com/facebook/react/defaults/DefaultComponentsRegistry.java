// Stand-in for React Native's DefaultComponentsRegistry: registers the core components.
package com.facebook.react.defaults;

import com.facebook.react.fabric.ComponentFactory;

public final class DefaultComponentsRegistry {
  private DefaultComponentsRegistry() {}

  public static void register(ComponentFactory componentFactory) {
    for (String name : new String[] {"View", "Text", "Image", "ScrollView", "TextInput"}) {
      componentFactory.register(name);
    }
  }
}
