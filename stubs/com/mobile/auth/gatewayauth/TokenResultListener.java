// Stand-in for the carrier one-click sign-in SDK (number authentication): the listener its answers reach.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
  void onTokenSuccess(String ret);

  void onTokenFailed(String ret);
}
