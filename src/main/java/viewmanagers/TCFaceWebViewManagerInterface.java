package viewmanagers;

import androidx.annotation.Nullable;

import com.quatavio.components.tcfacewebview.TCFaceWebView;

/**
 * Props of the TCFaceWebView component (codegen view manager interface).
 */
public interface TCFaceWebViewManagerInterface {
  void setSourceUrl(TCFaceWebView view, @Nullable String value);
}
