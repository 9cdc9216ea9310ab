/*
 * Routes props that React Native sets on a TCFaceWebView to the view manager. The sourceUrl prop
 * goes to setSourceUrl, and any other prop name is ignored, as is every command.
 */
package viewmanagers;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ViewManagerDelegate;
import com.quatavio.components.tcfacewebview.TCFaceWebView;

/**
 * Applies the TCFaceWebView component's props to its view manager (codegen view manager delegate).
 * The component declares no commands.
 */
public class TCFaceWebViewManagerDelegate implements ViewManagerDelegate<TCFaceWebView> {
  private final TCFaceWebViewManagerInterface mViewManager;

  public TCFaceWebViewManagerDelegate(TCFaceWebViewManagerInterface viewManager) {
    mViewManager = viewManager;
  }

  @Override
  public void setProperty(TCFaceWebView view, String propName, @Nullable Object value) {
    switch (propName) {
      case "sourceUrl":
        // A null value is handed on as null, while a non-null value that is not a String would
        // throw ClassCastException here.
        mViewManager.setSourceUrl(view, value == null ? null : (String) value);
        break;
      default:
        break;
    }
  }

  @Override
  public void receiveCommand(TCFaceWebView view, String commandName, ReadableArray args) {}
}
