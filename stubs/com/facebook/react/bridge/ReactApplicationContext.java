// Stand-in for React Native's ReactApplicationContext.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    // React Native passes getApplicationContext() as is, with no fallback to the given context.
    super(context.getApplicationContext() != null ? context.getApplicationContext() : context);
  }
}
