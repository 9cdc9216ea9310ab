// Stand-in for React Native's JSRuntimeFactory (no JS engine runs here).
package com.facebook.react.runtime;

public abstract class JSRuntimeFactory {}
