// Stand-in for the carrier one-click sign-in SDK (number authentication). One-click sign-in needs the
// carrier's gateway over mobile data, which isn't here: the stand-in checks the device as the SDK does
// (a ready SIM, mobile data on) and then answers that the function is unavailable; it never hands out a
// token and never shows its sign-in page.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import com.mobile.auth.gatewayauth.model.TokenRet;

public class PhoneNumberAuthHelper {
  public static final int SERVICE_TYPE_AUTH = 1;
  public static final int SERVICE_TYPE_LOGIN = 2;

  private static PhoneNumberAuthHelper sInstance;

  private final Context mContext;
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private TokenResultListener mListener;
  private String mSdkInfo;
  private AuthUIConfig mAuthUIConfig;

  private PhoneNumberAuthHelper(Context context) {
    mContext = context.getApplicationContext();
  }

  public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
    if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
      sInstance = new PhoneNumberAuthHelper(context);
    }
    sInstance.mListener = listener;
    return sInstance;
  }

  public void setAuthListener(TokenResultListener listener) {
    mListener = listener;
  }

  public void setAuthSDKInfo(String info) {
    mSdkInfo = info;
  }

  public void setAuthUIConfig(AuthUIConfig config) {
    mAuthUIConfig = config;
  }

  /** Answers through the listener why the environment doesn't support one-click sign-in. */
  public void checkEnvAvailable(int serviceType) {
    final TokenRet failure = checkEnvironment();
    mHandler.post(() -> {
      if (mListener != null) mListener.onTokenFailed(failure.toJsonString());
    });
  }

  /** The carrier of the SIM: CMCC, CUCC, CTCC, or "" when unknown. */
  public String getCurrentCarrierName() {
    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    String operator = tm == null ? null : tm.getSimOperator();
    if (operator == null) return "";
    switch (operator) {
      case "46000":
      case "46002":
      case "46004":
      case "46007":
      case "46008":
        return "CMCC";
      case "46001":
      case "46006":
      case "46009":
        return "CUCC";
      case "46003":
      case "46005":
      case "46011":
        return "CTCC";
      default:
        return "";
    }
  }

  public void accelerateLoginPage(int timeout, final PreLoginResultListener listener) {
    final TokenRet failure = checkEnvironment();
    final String vendor = getCurrentCarrierName();
    mHandler.post(() -> {
      if (listener != null) listener.onTokenFailed(vendor, failure.toJsonString());
    });
  }

  public void getLoginToken(Context context, int timeout) {
    final TokenRet failure = checkEnvironment();
    mHandler.post(() -> {
      if (mListener != null) mListener.onTokenFailed(failure.toJsonString());
    });
  }

  /** No sign-in page is ever shown here, so there is no loading to hide. */
  public void hideLoginLoading() {}

  /** No sign-in page is ever shown here, so there is none to close. */
  public void quitLoginPage() {}

  /** Why one-click sign-in can't run on this device (here it never can: the carrier gateway isn't reachable). */
  private TokenRet checkEnvironment() {
    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
      return ret(ResultCode.CODE_ERROR_NO_SIM_FAIL, "未检测到sim卡");
    }
    if (!tm.isDataEnabled()) {
      return ret(ResultCode.CODE_ERROR_NO_MOBILE_NETWORK_FAIL, "蜂窝网络未开启");
    }
    return ret(ResultCode.CODE_ERROR_FUNCTION_DEMOTE, "运营商一键登录不可用");
  }

  private TokenRet ret(String code, String msg) {
    TokenRet ret = new TokenRet();
    ret.setCode(code);
    ret.setMsg(msg);
    ret.setVendorName(getCurrentCarrierName());
    return ret;
  }
}
