// Stand-in for React Native's JSApplicationCausedNativeException: a JS call native code can't serve.
package com.facebook.react.bridge;

public class JSApplicationCausedNativeException extends RuntimeException {
  public JSApplicationCausedNativeException(String detailMessage) {
    super(detailMessage);
  }
}
