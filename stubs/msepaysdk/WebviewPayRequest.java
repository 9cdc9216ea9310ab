// Stands in for the MsePay (微企付) client SDK's WebviewPayRequest (not served by the registry): the
// checkout page address and the navigation icon of the pay page.
package msepaysdk;

public class WebviewPayRequest {
  private final String url;
  private final PayBitmapHolder navigationIcon;

  public WebviewPayRequest(String url, PayBitmapHolder navigationIcon) {
    this.url = url;
    this.navigationIcon = navigationIcon;
  }

  public String getUrl() {
    return url;
  }

  public PayBitmapHolder getNavigationIcon() {
    return navigationIcon;
  }
}
