/*
 * Copies the view ids of the two msepay layouts from com.quatavio.R into public constants. The
 * private constructor keeps the class from being instantiated.
 */
package res;

import com.quatavio.R;

/**
 * 微企付页面的 view id（布局 msepay_webview、msepay_lite_webview）
 */
public final class IdRes {
    public static final int msepay_back = R.id.msepay_back;
    public static final int msepay_webview = R.id.msepay_webview;
    public static final int msepay_navigation = R.id.msepay_navigation;
    public static final int msepay_lite_back = R.id.msepay_lite_back;
    public static final int msepay_lite_webview = R.id.msepay_lite_webview;
    public static final int msepay_lite_title = R.id.msepay_lite_title;

    private IdRes() {
    }
}
