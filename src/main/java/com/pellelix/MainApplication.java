/*
 * Application entry point that builds the React Native host and sets up native loading, logging,
 * the Rx executor, activity tracking and crash reporting at startup. The host lists the autolinked
 * packages plus the WeChat and app bridge packages and loads the "index" JS module with developer
 * support off. Activity lifecycle tracking is registered only in the main process.
 */
package com.pellelix;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.pellelix.bridge.RNReactPackage;
import com.pellelix.utils.AppManager;
import com.pellelix.utils.LogS;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.tencent.bugly.crashreport.CrashReport;
import com.theweflex.react.WeChatPackage;
import com.dalrerix.task.RxExecutor;

import java.util.List;

public class MainApplication extends MultiDexApplication implements ReactApplication {

  /**
   * Set in onCreate, so it is null before the application is created.
   */
  public static MainApplication sApplication;

  private boolean isDebug = true;

  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
          // Packages are added after the autolinked list, so the WeChat and bridge packages are
          // appended at its end.
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();

          packages.add(new WeChatPackage());
          packages.add(new RNReactPackage());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  public boolean isDebug() {
    return this.isDebug;
  }

  public void setDebug(boolean debug) {
    isDebug = debug;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    sApplication = this;
    SoLoader.init(this, /* native exopackage */ false);
    LogS.init();
    RxExecutor.getInstance().init();
    // The package name equals the process name only in the main process; in any other process, or
    // when the lookup returns null, AppManager is not registered.
    if (TextUtils.equals(getPackageName(), getCurrentProcessName(this))) {//仅在主进程中注册
      registerActivityLifecycleCallbacks(AppManager.getAppManager());
    }
    initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
    CrashReport.initCrashReport(this, getResources().getString(R.string.bugly_app_id), false);
  }

  public static MainApplication getApplication() {
    return sApplication;
  }

  /**
   * @return 获得当前进程的名字
   */
  private String getCurrentProcessName(Context context) {
    int pid = android.os.Process.myPid();
    String processName = null;
    ActivityManager activityManager = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningAppProcessInfo process : activityManager
        .getRunningAppProcesses()) {
      if (process.pid == pid) {
        processName = process.processName;
        break;
      }
    }
    return processName;
  }

  private static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {
  }
}
