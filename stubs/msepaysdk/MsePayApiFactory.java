// Stands in for the MsePay (微企付) client SDK's MsePayApiFactory (not served by the registry): records
// the merchant app id for the SDK pages and starts the SDK's logger (remote reporting when asked).
package msepaysdk;

import android.app.Activity;

import callback.PayCallbackRegistry;
import payment.client.Logger;

public final class MsePayApiFactory {
  private MsePayApiFactory() {
  }

  public static MsePayApi create(Activity activity, String appId, boolean reportLog) {
    PayCallbackRegistry.appId = appId;
    if (activity != null) {
      Logger.reportDeviceInfo(activity.getApplicationContext(), reportLog);
    }
    return new MsePayApi(activity, appId);
  }
}
