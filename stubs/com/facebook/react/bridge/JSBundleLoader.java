// Stand-in for React Native's JSBundleLoader: names the JS bundle a host loads (its JS isn't run here).
package com.facebook.react.bridge;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class JSBundleLoader {
  /** Loads the bundle into the context and returns its source URL; fails if the bundle can't be read. */
  public abstract String loadScript(ReactContext context);

  public static JSBundleLoader createFileLoader(final String fileName) {
    return new JSBundleLoader() {
      @Override
      public String loadScript(ReactContext context) {
        if (!new File(fileName).isFile()) {
          throw new IllegalStateException("Could not open file " + fileName);
        }
        context.setSourceURL(fileName);
        return fileName;
      }
    };
  }

  public static JSBundleLoader createAssetLoader(final Context appContext, final String assetUrl, boolean loadSynchronously) {
    return new JSBundleLoader() {
      @Override
      public String loadScript(ReactContext context) {
        String asset = assetUrl.startsWith("assets://") ? assetUrl.substring("assets://".length()) : assetUrl;
        try (InputStream ignored = appContext.getAssets().open(asset)) {
          context.setSourceURL(assetUrl);
          return assetUrl;
        } catch (IOException e) {
          throw new IllegalStateException("Unable to load script. Make sure you're running the bundle " + assetUrl, e);
        }
      }
    };
  }
}
