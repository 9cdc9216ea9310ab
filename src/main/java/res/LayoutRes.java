/*
 * Exposes the two msepay layout ids from com.quatavio.R as constants.
 */
package res;

import com.quatavio.R;

/**
 * 微企付页面的布局
 */
public final class LayoutRes {
    public static final int msepay_webview = R.layout.msepay_webview;
    public static final int msepay_lite_webview = R.layout.msepay_lite_webview;

    private LayoutRes() {
    }
}
