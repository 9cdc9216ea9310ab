// Stand-in for React Native's NetworkingModule: only the hook that shapes every OkHttp client it builds.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public class NetworkingModule {
  public interface CustomClientBuilder {
    void apply(OkHttpClient.Builder builder);
  }

  private static CustomClientBuilder customClientBuilder;

  public static void setCustomClientBuilder(CustomClientBuilder ccb) {
    customClientBuilder = ccb;
  }

  /** The client RN's networking uses: a fresh builder handed to the custom builder, as RN does. */
  public static OkHttpClient buildClient(OkHttpClient.Builder builder) {
    if (customClientBuilder != null) {
      customClientBuilder.apply(builder);
    }
    return builder.build();
  }
}
