// Stand-in for React Native's NoSuchKeyException.
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
  public NoSuchKeyException(String msg) {
    super(msg);
  }
}
