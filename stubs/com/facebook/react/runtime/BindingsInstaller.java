// Stand-in for React Native's BindingsInstaller.
package com.facebook.react.runtime;

public abstract class BindingsInstaller {}
