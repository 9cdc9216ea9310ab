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

  /**
   * The client of one request: the builder (of RN's base client) handed to the custom builder, as
   * RN's networking does for each request it sends.
   */
  public static OkHttpClient buildClient(OkHttpClient.Builder builder) {
    if (customClientBuilder != null) {
      customClientBuilder.apply(builder);
    }
    return builder.build();
  }
}
