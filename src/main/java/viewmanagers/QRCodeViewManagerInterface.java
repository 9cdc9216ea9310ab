package viewmanagers;

import android.view.View;

/**
 * Props of the QRCodeView component (codegen view manager interface). Its commands are received by
 * the view manager itself.
 */
public interface QRCodeViewManagerInterface<T extends View> {
  void setTorchMode(T view, boolean value);
}
