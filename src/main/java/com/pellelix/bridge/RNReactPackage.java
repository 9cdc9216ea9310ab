/*
 * Tells React Native which four view managers and six native modules this app provides. It also
 * hands the module list to RNModuleManager so other code can look modules up by class.
 */
package com.pellelix.bridge;

import com.pellelix.signaturecapture.RSSignatureCaptureViewManager;
import com.pellelix.widget.MapViewManager;
import com.pellelix.widget.QRCodeViewManager;
import com.pellelix.widget.VRPlayerViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class RNReactPackage implements ReactPackage {
    private List<NativeModule> modules = new ArrayList<>();
    private List<ViewManager> views = new ArrayList<>();

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The list is a field that each call clears and refills, so the same list object comes
        // back holding fresh managers.
        views.clear();
        views.add(new RSSignatureCaptureViewManager(reactContext));
        views.add(new QRCodeViewManager());
        views.add(new VRPlayerViewManager());
        views.add(new MapViewManager());
        return views;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        modules.clear();
        modules.add(new RNBridgeModule(reactContext));    //桥接模块
        modules.add(new BaiduFaceModule(reactContext));   //百度人脸识别模块
        modules.add(new PickerViewModule(reactContext));  //选择器模块
        modules.add(new DataModule(reactContext)); //数据模块
        modules.add(new AudioRecorderManager(reactContext));    //声音录制模块
        modules.add(new MapModule(reactContext));   //地图模块
        // Fires the registry's initSuccess listeners before React receives the list.
        RNModuleManager.getInstance().initAdd(modules);
        return modules;
    }

    /**
     * Returns the list from the last createNativeModules call; it is empty before the first call.
     */
    public List<NativeModule> getModules(){
        return modules;
    }
}
