package viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ViewManagerDelegate;

/**
 * Applies the QRCodeView component's props to its view manager (codegen view manager delegate).
 */
public class QRCodeViewManagerDelegate<T extends View, U extends QRCodeViewManagerInterface<T>> implements ViewManagerDelegate<T> {
  private final U mViewManager;

  public QRCodeViewManagerDelegate(U viewManager) {
    mViewManager = viewManager;
  }

  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "torchMode":
        mViewManager.setTorchMode(view, value != null && (boolean) value);
        break;
      default:
        break;
    }
  }

  /** The component's commands are handled by the view manager's receiveCommand. */
  @Override
  public void receiveCommand(T view, String commandName, ReadableArray args) {}
}
