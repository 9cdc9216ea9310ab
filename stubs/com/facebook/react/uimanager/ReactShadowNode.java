// Stand-in for React Native's ReactShadowNode (layout runs in JS-driven Yoga, not here).
package com.facebook.react.uimanager;

public interface ReactShadowNode {}
