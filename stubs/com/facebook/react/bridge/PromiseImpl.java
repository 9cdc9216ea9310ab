// Stand-in for React Native's PromiseImpl: settles a JS promise once, through two callbacks.
package com.facebook.react.bridge;

/**
 * Rejects with a map holding only code, message and any userInfo; React Native's PromiseImpl also
 * adds the throwable's native stack trace to that map.
 */
public class PromiseImpl implements Promise {
  private static final String DEFAULT_ERROR = "EUNSPECIFIED";
  private Callback mResolve;
  private Callback mReject;

  public PromiseImpl(Callback resolve, Callback reject) {
    mResolve = resolve;
    mReject = reject;
  }

  @Override
  public void resolve(Object value) {
    if (mResolve != null) {
      mResolve.invoke(value);
    }
    mResolve = null;
    mReject = null;
  }

  private void doReject(String code, String message, Throwable throwable, WritableMap userInfo) {
    if (mReject == null) {
      mResolve = null;
      return;
    }
    WritableMap error = new WritableNativeMap();
    error.putString("code", code != null ? code : DEFAULT_ERROR);
    String msg = message != null ? message : (throwable != null ? throwable.getMessage() : "Error not specified.");
    error.putString("message", msg);
    if (userInfo != null) {
      error.putMap("userInfo", userInfo);
    }
    mReject.invoke(error);
    mResolve = null;
    mReject = null;
  }

  @Override public void reject(String code, String message) { doReject(code, message, null, null); }
  @Override public void reject(String code, Throwable throwable) { doReject(code, null, throwable, null); }
  @Override public void reject(String code, String message, Throwable throwable) { doReject(code, message, throwable, null); }
  @Override public void reject(Throwable throwable) { doReject(null, null, throwable, null); }
  @Override public void reject(String code, WritableMap userInfo) { doReject(code, null, null, userInfo); }
  @Override public void reject(String message) { doReject(null, message, null, null); }
}
