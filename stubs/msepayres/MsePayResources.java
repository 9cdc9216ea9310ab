// Stands in for the MsePay (微企付) client SDK's resource table (msepayres.MsePayResources), which the
// registry doesn't serve: its drawables are the app's (res/drawable).
package msepayres;

import com.quatavio.R;

public final class MsePayResources {
  /** 支付页导航栏返回箭头 */
  public static final int msepay_arrow = R.drawable.msepay_arrow;

  private MsePayResources() {
  }
}
