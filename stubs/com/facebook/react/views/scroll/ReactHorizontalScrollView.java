// Stand-in for React Native's ReactHorizontalScrollView: a
// HorizontalScrollView that reports its scrolling to JS as "topScroll" view events, at most once per
// scrollEventThrottle milliseconds (0 reports every change), with offsets and sizes in dp as RN does.
package com.facebook.react.views.scroll;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.HorizontalScrollView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class ReactHorizontalScrollView extends HorizontalScrollView {
  private int mScrollEventThrottle = 0;
  private long mLastScrollDispatchTime = 0;

  public ReactHorizontalScrollView(Context context) {
    super(context);
  }

  public void setScrollEventThrottle(int scrollEventThrottle) {
    mScrollEventThrottle = scrollEventThrottle;
  }

  /** Stops a running fling where it is (a fling of no speed replaces it). */
  public void abortAnimation() {
    fling(0);
  }

  @Override
  protected void onScrollChanged(int x, int y, int oldX, int oldY) {
    super.onScrollChanged(x, y, oldX, oldY);
    long now = SystemClock.uptimeMillis();
    if (mScrollEventThrottle > 0 && mLastScrollDispatchTime != 0 && now - mLastScrollDispatchTime < mScrollEventThrottle) {
      return;
    }
    mLastScrollDispatchTime = now;
    if (!(getContext() instanceof ReactContext)) return;
    float density = getResources().getDisplayMetrics().density;
    View content = getChildAt(0);
    WritableMap event = Arguments.createMap();
    event.putMap("contentOffset", size("x", x / density, "y", y / density));
    event.putMap("contentSize", size("width", content == null ? 0 : content.getWidth() / density,
        "height", content == null ? 0 : content.getHeight() / density));
    event.putMap("layoutMeasurement", size("width", getWidth() / density, "height", getHeight() / density));
    event.putInt("target", getId());
    ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topScroll", event);
  }

  private static WritableMap size(String k1, double v1, String k2, double v2) {
    WritableMap map = Arguments.createMap();
    map.putDouble(k1, v1);
    map.putDouble(k2, v2);
    return map;
  }
}
