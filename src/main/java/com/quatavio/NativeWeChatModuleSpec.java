/*
 * Declares the JavaScript-facing contract of a module registered under NAME. It covers app
 * registration, install and API-support checks, sharing of text, images, files, music, video, web
 * pages and mini programs, authorization, payment, message subscription, invoice selection, and
 * opening the app or customer service. Every call takes a Promise, so each result or failure
 * reaches JavaScript asynchronously. Most calls take their arguments as one ReadableMap whose keys
 * only the implementation reads.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeWeChatModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeWeChatModule";

  public NativeWeChatModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
      return NAME;
  }

  /**
   * The query calls getApiVersion, isWXAppInstalled, isWXAppSupportApi, checkUniversalLinkReady
   * and isInZhuoYiTong take only a Promise, so their answers come solely through resolve or
   * reject.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void getApiVersion(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void isWXAppInstalled(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void shareMusic(ReadableMap data, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void shareMiniProgram(ReadableMap data, Promise promise);

  /**
   * Nothing in this class records whether registerApp has run, so any ordering between it and the
   * other calls is left to the caller and the implementation.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void registerApp(String appId, String universalLink, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void shareToFavorite(ReadableMap data, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void shareUrlBySystem(ReadableMap data, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void openCustomerService(ReadableMap data, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void shareImageBySystem(ReadableMap data, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void shareImage(ReadableMap data, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void shareText(ReadableMap data, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void isWXAppSupportApi(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void shareVideo(ReadableMap data, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void shareToSession(ReadableMap data, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void shareLocalImage(ReadableMap data, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void shareFile(ReadableMap data, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void shareToTimeline(ReadableMap data, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void chooseInvoice(ReadableMap data, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void checkUniversalLinkReady(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void isInZhuoYiTong(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void shareWebpage(ReadableMap data, Promise promise);

  /**
   * scopes arrives as a ReadableArray and state as a String. The array must be read through the
   * bridge's array accessors before an implementation can use it as a Java collection.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void sendAuthRequest(ReadableArray scopes, String state, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void launchMiniProgram(ReadableMap data, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void subscribeMessage(ReadableMap data, Promise promise);

  /**
   * Like every call here, pay returns void and answers through the Promise, so a caller awaiting
   * it sees the outcome only once the implementation resolves or rejects.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void pay(ReadableMap data, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void openWXApp(Promise promise);
}
