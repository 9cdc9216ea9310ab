// Stand-in for the carrier one-click sign-in SDK (number authentication): the result codes it answers with.
package com.mobile.auth.gatewayauth;

public final class ResultCode {
  /** A login token was handed out. */
  public static final String CODE_SUCCESS = "600000";
  /** The sign-in page was shown. */
  public static final String CODE_START_AUTHPAGE_SUCCESS = "600001";
  /** The environment supports one-click sign-in. */
  public static final String CODE_ERROR_ENV_CHECK_SUCCESS = "600024";
  /** No SIM card is ready. */
  public static final String CODE_ERROR_NO_SIM_FAIL = "600007";
  /** Mobile data is off. */
  public static final String CODE_ERROR_NO_MOBILE_NETWORK_FAIL = "600008";
  /** The carrier's one-click sign-in can't be reached from here. */
  public static final String CODE_ERROR_FUNCTION_DEMOTE = "600013";

  private ResultCode() {}
}
