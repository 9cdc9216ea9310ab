// Stands in for the MsePay (微企付) client SDK's MsePayApi (not served by the registry). It opens the SDK
// pages copied into this app (com.tencent.msepay.sdk.activity.WebViewActivity) and reports what they
// report through callback.PayCallbackRegistry. retCode: -1 (RESULT_OK) the page gave a pay result,
// 0 (RESULT_CANCELED) the page closed without one, 1 (RESULT_FIRST_USER) nothing could be opened.
package msepaysdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.msepay.sdk.activity.WebViewActivity;

import java.util.HashMap;
import java.util.Map;

import callback.PayCallback2;
import callback.PayCallbackRegistry;

public class MsePayApi {
  public static final int RET_FAILED = Activity.RESULT_FIRST_USER;

  public interface ResultCallback {
    void onResult(int retCode, Map<String, Object> result);
  }

  private final Activity activity;
  private final String appId;

  MsePayApi(Activity activity, String appId) {
    this.activity = activity;
    this.appId = appId;
  }

  public void startWebviewPay(WebviewPayRequest request, ResultCallback callback) {
    PayBitmapHolder icon = request.getNavigationIcon();
    openPayPage(request.getUrl(), icon == null ? null : icon.getBitmap(), callback);
  }

  /** 扫到的收款码：微企付收银台链接打开支付页，其它内容不是微企付的码 */
  public void handleResult(String code, ResultCallback callback) {
    if (code != null && (code.startsWith("https://") || code.startsWith("http://"))) {
      openPayPage(code, null, callback);
    } else {
      callback.onResult(RET_FAILED, message("不是微企付收款码"));
    }
  }

  private void openPayPage(String url, android.graphics.Bitmap icon, ResultCallback callback) {
    if (activity == null || activity.isFinishing()) {
      callback.onResult(RET_FAILED, message("没有可用的页面"));
      return;
    }
    final String callbackId = PayCallbackRegistry.register(new PayCallback2() {
      @Override
      public void onResult(int retCode, HashMap<String, String> result) {
        callback.onResult(retCode, new HashMap<String, Object>(result));
      }
    });
    // 页面关闭时回调还没被取走：用户没有完成支付
    final Application app = activity.getApplication();
    app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityDestroyed(Activity a) {
        if (!(a instanceof WebViewActivity) || a.isChangingConfigurations()
            || !callbackId.equals(a.getIntent().getStringExtra("callbackId"))) {
          return;
        }
        app.unregisterActivityLifecycleCallbacks(this);
        PayCallback2 left = PayCallbackRegistry.getCallback(callbackId);
        if (left != null) {
          left.onResult(Activity.RESULT_CANCELED, new HashMap<String, String>());
        }
      }

      @Override public void onActivityCreated(Activity a, Bundle b) {}
      @Override public void onActivityStarted(Activity a) {}
      @Override public void onActivityResumed(Activity a) {}
      @Override public void onActivityPaused(Activity a) {}
      @Override public void onActivityStopped(Activity a) {}
      @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    });
    Intent intent = new Intent(activity, WebViewActivity.class);
    intent.putExtra("appId", appId);
    intent.putExtra("url", url);
    intent.putExtra("callbackId", callbackId);
    if (icon != null) {
      intent.putExtra("navigationIcon", icon);
    }
    activity.startActivity(intent);
  }

  private static Map<String, Object> message(String text) {
    Map<String, Object> map = new HashMap<>();
    map.put("message", text);
    return map;
  }
}
