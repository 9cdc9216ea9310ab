// Stand-in for the carrier one-click sign-in SDK (number authentication): the look of its sign-in page
// (full screen, or a dialog when a dialog size is set).
package com.mobile.auth.gatewayauth;

import android.graphics.drawable.Drawable;

public class AuthUIConfig {
  private final Builder builder;

  private AuthUIConfig(Builder builder) {
    this.builder = builder;
  }

  public static class Builder {
    private String navText;
    private Drawable navReturnImgDrawable;
    private Drawable logoImgDrawable;
    private String sloganText;
    private String logBtnText;
    private int dialogWidth;
    private int dialogHeight;

    public Builder setNavText(String navText) {
      this.navText = navText;
      return this;
    }

    public Builder setNavReturnImgDrawable(Drawable drawable) {
      this.navReturnImgDrawable = drawable;
      return this;
    }

    public Builder setLogoImgDrawable(Drawable drawable) {
      this.logoImgDrawable = drawable;
      return this;
    }

    public Builder setSloganText(String sloganText) {
      this.sloganText = sloganText;
      return this;
    }

    public Builder setLogBtnText(String logBtnText) {
      this.logBtnText = logBtnText;
      return this;
    }

    /** Width of the dialog page in dp (0: full screen). */
    public Builder setDialogWidth(int dialogWidth) {
      this.dialogWidth = dialogWidth;
      return this;
    }

    /** Height of the dialog page in dp (0: full screen). */
    public Builder setDialogHeight(int dialogHeight) {
      this.dialogHeight = dialogHeight;
      return this;
    }

    public AuthUIConfig create() {
      return new AuthUIConfig(this);
    }
  }
}
