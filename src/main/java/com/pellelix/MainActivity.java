/*
 * Hosts the React Native root component and turns JavaScript actions and EventBus events into
 * runtime permission prompts, GPS checks, image or file picking and QR analysis. Permission
 * requests go through EasyPermissions, whose callbacks route by request code (101 for the required
 * set, 106 for Bluetooth, 107 for location) either to follow-up work in permissionsComplete or to
 * a settings prompt in permissionsRefuse. Permissions the user leaves to grant in system Settings
 * are kept in permissionsFials and checked again in onResume. Picked files come back through
 * onActivityResult and are passed to the DataModule callback. The activity registers with EventBus
 * in onCreate and unregisters in onDestroy.
 */
package com.pellelix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.pellelix.bridge.DataModule;
import com.pellelix.bridge.MapModule;
import com.pellelix.bridge.RNModuleManager;
import com.pellelix.consts.PermissionGroup;
import com.pellelix.consts.PermissionsHelper;
import com.pellelix.event.BluetoothEvent;
import com.pellelix.event.ChooseFileEvent;
import com.pellelix.event.LocationEvent;
import com.pellelix.event.MainActivityLifeEvent;
import com.pellelix.event.OpenFileEvent;
import com.pellelix.event.PhotoQrCodeEvent;
import com.pellelix.utils.AppManager;
import com.pellelix.utils.BleManger;
import com.pellelix.utils.CollectionsUtils;
import com.pellelix.utils.FileUtils;
import com.pellelix.utils.LogS;
import com.pellelix.utils.StringUtils;
import com.pellelix.widget.QRCodeViewManager;
import com.pellelix.window.CommonInfoWindow;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Callback;
import com.orhanobut.logger.Logger;
import com.altelin.image.ChooseImageUtils;
import com.altelin.maplib.GpsUtils;
import com.altelin.maplib.MapManager;
import com.altelin.utils.FilePathUtils;
import com.altelin.utils.PermissionManger;
import com.dalrerix.task.RxLifeList;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.EasyPermissions;

import razerdp.basepopup.BasePopupWindow;

public class MainActivity extends ReactActivity implements EasyPermissions.PermissionCallbacks, RNModuleManager.ModuleInitListener {

  /**
   * Holds Rx work tied to this activity; it is unbound in onDestroy.
   */
  private RxLifeList mRxLifeList = new RxLifeList();
  private static final String TAG = "MainActivity";
  /** Returns the name of the main component registered from JavaScript. This is used to schedule rendering of the component. */
  @Override
  protected String getMainComponentName() {
    return "pellelix";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registration must happen here so the @Subscribe handlers below receive Bluetooth, location,
    // QR and file events while the activity lives.
    EventBus.getDefault().register(this);
    EventBus.getDefault().post(new MainActivityLifeEvent(1));

    // The DataModule may not exist yet at creation, so initSuccess retries observerData once the
    // bridge modules are ready.
    RNModuleManager.getInstance().addInitListener(this);
    observerData();
  }

  /**
   * Subscribes to action strings from JavaScript; only "RN_ACTION_MUST_PERMISSION" is handled, and
   * it requests the required group under code 101. If the module is not created yet, this returns
   * and relies on initSuccess to call it again.
   */
  private void observerData() {
    DataModule dataModule = RNModuleManager.getInstance().getModule(DataModule.class);
    if (dataModule == null) {
      return;
    }
    Logger.i("请求启动权限1");
    // The observer is tied to this activity's lifecycle, so actions are delivered only while it is
    // active.
    dataModule.getRnActionData().observe(this, action -> {
      switch (action) {
        case "RN_ACTION_MUST_PERMISSION":
          Logger.i("进入了初始化获取权限");
          requestRuntimePermissions(PermissionGroup.MUST, 101);
          break;
      }
    });
  }

  @Override
  public void initSuccess() {
    // Module init may report from another thread, and LiveData observe must be called on the main
    // thread, so the retry is posted to the UI thread.
    runOnUiThread(() -> {
      Logger.i("请求启动权限2");
      observerData();
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    //记录状态
    EventBus.getDefault().post(new MainActivityLifeEvent(1));
    // Set only when the user chose to open Settings from the refuse prompt; on return, any of
    // those permissions still missing shows the prompt again, and the field is cleared either way
    // so it is checked once per visit.
    if (permissionsFials != null && !EasyPermissions.hasPermissions(this, permissionsFials)) {
      permissionsRefuse(permissionsFials);
    }
    permissionsFials = null;
  }

  @Override
  protected void onPause() {
    super.onPause();
    //记录状态
    EventBus.getDefault().post(new MainActivityLifeEvent(1));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Hands the platform result to EasyPermissions, which calls back onPermissionsGranted or
    // onPermissionsDenied for this request code.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  /**
   * An empty group or a group that is already fully held skips the system dialog and goes straight
   * to permissionsComplete, so callers get the same follow-up either way.
   */
  public void requestRuntimePermissions(String[] varyPermissions, int requestCode) {
    if (!CollectionsUtils.isEmpty(varyPermissions) && !EasyPermissions.hasPermissions(this, varyPermissions)) {
      EasyPermissions.requestPermissions(this, permissionsDescription(varyPermissions), requestCode, varyPermissions);
      return;
    }
    LogS.i("requestPermissions", "已获取到申请的所有权限");
    permissionsComplete(varyPermissions, requestCode);
  }


  /**
   * Runs the follow-up for a request code once its permissions are held: 101 needs nothing
   * further, 106 tells BleManger the request succeeded, and 107 starts location or first asks the
   * user to turn GPS on.
   */
  protected void permissionsComplete(String[] perms, int requestCode) {
    if (requestCode == 101) {
      return;
    }
    if (requestCode == 106) {
      BleManger.INSTANCE.requstPermissionSuccess();
    }
    if (requestCode == 107) {
      if (!GpsUtils.getInstance().isOpenGps()) {
        // The GPS observer is registered before the dialog so turning GPS on from settings can be
        // noticed; cancelling unregisters it and reports a location failure to JavaScript.
        GpsUtils.getInstance().registGpsObserber();
        new AlertDialog.Builder(this).setTitle("提示").setMessage("当前功能需要打开GPS").setCancelable(false)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                GpsUtils.getInstance().toOpenGps();
              }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                GpsUtils.getInstance().unRegistGpsObserber();
                RNModuleManager.getInstance().getModule(MapModule.class).locationFail(null);
              }
            }).create().show();
      } else {
        MapManager.getInstance().startLocation();
      }
    }
  }

  @Subscribe
  public void onCheckBlueEvent(BluetoothEvent event) {
    Logger.i("获取蓝牙权限");
    requestRuntimePermissions(PermissionGroup.PERMISSION_BLUETOOTH, 106);
  }

  @Subscribe
  public void onCheckLocationEvent(LocationEvent event) {
    Logger.i("获取定位权限");
    requestRuntimePermissions(PermissionGroup.LOCATION, 107);
  }

  @Subscribe
  public void onPhotoQrCodeEvent(PhotoQrCodeEvent event) {
    // Only the temporary file path of the chosen image is used; it is handed to QRCodeViewManager
    // for decoding and the base64 and type values are ignored.
    ChooseImageUtils.INSTANCE.chooseImage("", 1, false, new ChooseImageUtils.ImageListener() {
      @Override
      public void imageResult(@NonNull String tempPath, @NonNull String base64Str, @NonNull String sourceType, @NonNull String mineType) {
        QRCodeViewManager.analysisImage(tempPath);
      }
    }, null);
  }


  /**
   * Builds the rationale shown by EasyPermissions: a label, the readable names of the permissions
   * in perms that are not held, then a note that missing them breaks the feature.
   */
  protected String permissionsDescription(String[] perms) {
    StringBuffer sb = new StringBuffer();
    String permissonsStr = PermissionsHelper.getNoPermissionsStrings(this, perms);
    sb.append("必要的权限:\t")
        .append(permissonsStr)
        .append("缺少权限会导致无法使用");
    return sb.toString();
  }


  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {
    PermissionManger.INSTANCE.onPermissionsGranted(requestCode, perms);
    // perms holds what was granted in this round, not necessarily the whole requested group, so
    // the follow-up runs only once the whole group is held.
    String[] group = requestCode == 106 ? PermissionGroup.PERMISSION_BLUETOOTH
        : requestCode == 107 ? PermissionGroup.LOCATION : null;
    if (group != null && !EasyPermissions.hasPermissions(this, group)) {
      return;
    }
    permissionsComplete(perms.toArray(new String[perms.size()]), requestCode);
  }


  private String[] permissionsFials;

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    // Location requests (107) always report failure to the map module on any denial, before the
    // settings prompt is considered.
    PermissionManger.INSTANCE.onPermissionsDenied(requestCode, perms);
    if (requestCode == 107) {
      RNModuleManager.getInstance().getModule(MapModule.class).locationFail(null);
    }
    if (CollectionsUtils.isEmpty(perms)) {
      return;
    }
    permissionsRefuse(perms.toArray(new String[perms.size()]));
  }

  /**
   * Kept so a prompt that is still open is dismissed before a new one replaces it, leaving at most
   * one on screen.
   */
  CommonInfoWindow infoWindow;

  protected void permissionsRefuse(String[] permissions) {
    if (infoWindow != null && infoWindow.isShowing()) {
      infoWindow.dismiss();
    }
    // The message lists only the permissions in the array that are still not held, as computed by
    // PermissionsHelper.
    infoWindow = new CommonInfoWindow(this, CommonInfoWindow.createBuilder().setTitle("系统提示")
        .setInfo("缺少" + PermissionsHelper.getNoPermissionsStrings(this, permissions) + "，是否去手动开启权限？")
        .setRightStr("去设置")
        .setLeftStr("暂不设置"));
    infoWindow.setCallback(code -> {
      // On callback code 1 it opens this app's details page in system Settings, using the
      // details-settings action on API 9 and above and the old Settings component otherwise;
      // FLAG_ACTIVITY_NEW_TASK starts it as a separate task.
      if (code == 1) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 9) {
          intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
          intent.setAction(Intent.ACTION_VIEW);
          intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
          intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        // Recorded just before leaving so onResume can check whether the user actually granted
        // them.
        permissionsFials = permissions;
        startActivity(intent);
      }
    });
    infoWindow.showPopupWindow();
  }

  /**
   * Both the button callback and the dismiss listener exit the app, so closing this window in
   * either way ends the application.
   */
  public void showCheckVersionFailedWindow() {
    CommonInfoWindow window = new CommonInfoWindow(this, CommonInfoWindow
        .createBuilder()
        .setInfo("网络异常，请确认网络畅通后重启应用")
        .setSingleBtn(true)
        .setRightStr("退出"));
    window.setCallback(code -> AppManager.getAppManager().appExit());
    window.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        AppManager.getAppManager().appExit();
      }
    });
    window.showPopupWindow();
  }

  @Subscribe
  public void openFileEvent(OpenFileEvent event) {
  }

  @Subscribe
  public void chooseFile(ChooseFileEvent event) {
    // Opens the system picker for any openable file of any MIME type; the choice returns to
    // onActivityResult under CHOOSE_FILE_CODE.
    Intent chooseFile;
    chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
    chooseFile.setType("*/*");
    chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
    startActivityForResult(chooseFile, CHOOSE_FILE_CODE);
  }

  @Override
  protected void onDestroy() {
    // Unregistering before super.onDestroy stops events from reaching a destroyed activity.
    EventBus.getDefault().post(new MainActivityLifeEvent(1));
    EventBus.getDefault().unregister(this);
    mRxLifeList.doUnbind();
    super.onDestroy();
  }

  private static final int CHOOSE_FILE_CODE = 979;

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results for other request codes or cancelled picks are left to the superclass call above.
    if (requestCode == CHOOSE_FILE_CODE && resultCode == Activity.RESULT_OK) {
      Uri uri = data.getData();
      if (uri == null) {
        return;
      }
      LogS.i(TAG, "uri:" + uri.toString());
      String name = null;
      try {
        // If resolving the path fails, name stays null and the URI is still reported to the
        // callback with a null name.
        name = FilePathUtils.INSTANCE.getPathByUri(uri);
        name = FileUtils.getFileName(name);
        LogS.i(TAG, "fileName:" + name);
      } catch (Exception e) {
        e.printStackTrace();
        LogS.e(TAG, e);
      }
      // A name such as "scan.png" is reported as "scan.jpg"; the URI itself is passed unchanged.
      if (StringUtils.endWith(name, ".png")) {
        name = name.replace(".png", ".jpg");
      }
      DataModule module = RNModuleManager.getInstance().getModule(DataModule.class);
      if (module != null) {
        Callback callback = module.getCallback();
        if (callback != null) {
          // Nothing is reported when the bridge module or its callback is missing.
          callback.invoke(uri.toString(), name);
        }
      }
    }
  }
}
