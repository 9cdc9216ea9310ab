// Stands in for the MsePay (微企付) client SDK's PayBitmapHolder (not served by the registry): the icon
// the pay page shows in its navigation bar.
package msepaysdk;

import android.graphics.Bitmap;

public class PayBitmapHolder {
  private Bitmap bitmap;

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }
}
