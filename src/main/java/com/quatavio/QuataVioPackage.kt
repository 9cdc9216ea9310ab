/*
 * Registers this library's native modules and view managers with React Native so JavaScript can
 * reach them by name. The module info provider advertises each name, and getModule builds the
 * instance when React asks for that name, so a key added to one must be added to the other with
 * exactly the same string. The three view managers also take part in the UI layer through
 * createViewManagers, and they appear in both lookups as well. Each call to getModule or
 * createViewManagers constructs new objects; nothing is cached or shared here.
 */
package com.quatavio

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager
import com.quatavio.components.hscroll.HBoxScrollViewManager
import com.quatavio.components.qrcodeview.QRCodeViewManager
import com.quatavio.components.tcfacewebview.TCFaceWebViewManager
import com.quatavio.modules.alionepass.NativeAliOnePassModule
import com.quatavio.modules.audiorecord.NativeAudioRecorderManagerModule
import com.quatavio.modules.bridge.NativeBridgeManagerModule
import com.quatavio.modules.cashierdesk.NativeCashierDeskModule
import com.quatavio.modules.configprovider.NativeConfigProviderModule
import com.quatavio.modules.data.NativeDataModule
import com.quatavio.modules.escprint.NativeEscPrintModule
import com.quatavio.modules.eventemitter.NativeEventEmitterModule
import com.quatavio.modules.externalservice.NativeExternalServiceModule
import com.quatavio.modules.hosting.NativeHostingModule
import com.quatavio.modules.log.NativeLogModule
import com.quatavio.modules.msepay.NativeMsePayModule
import com.quatavio.modules.networkaccess.NativeNetworkAccessCheckerModule
import com.quatavio.modules.pay.NativePayModule
import com.quatavio.modules.printer.NativePrinterConnectorDorvinixModule
import com.quatavio.modules.printer.NativePrinterModule
import com.quatavio.modules.statusbar.NativeStatusBarManagerModule
import com.quatavio.modules.upgrade.NativeUpgradeModule
import com.quatavio.modules.versionupdate.NativeVersionUpdateModule
import com.quatavio.modules.viewshot.NativeViewShotModule
import com.quatavio.modules.wechat.NativeWeChatModule
import com.quatavio.modules.window.NativeWindowModule

/**
 * Extends BaseReactPackage, which looks modules up lazily through the info provider and getModule
 * rather than creating every module up front.
 */
class QuataVioPackage : BaseReactPackage() {
    /**
     * Uses the given name as both the module name and the class name, and sets only the last flag,
     * which React Native's ReactModuleInfo reads as marking a TurboModule. The other flags leave
     * override of existing modules, eager initialization and the C++ module option off.
     */
    private fun modulePair(nativeModuleName: String): Pair<String, ReactModuleInfo> =
        Pair(nativeModuleName, ReactModuleInfo(nativeModuleName, nativeModuleName, false, false, false, true))

    /**
     * React reads this map to learn which names this package can supply before it calls getModule
     * for any of them.
     */
    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            // The map is keyed by module name, so a repeated name would silently replace the
            // earlier entry. The 25 names here match the 25 branches in getModule one to one.
            hashMapOf(
                modulePair("NativeUpgradeModule"),
                modulePair("NativeWeChatModule"),
                modulePair("NativePrinterModule"),
                modulePair("NativeEscPrintModule"),
                modulePair("NativeVersionUpdateModule"),
                modulePair("NativeNetworkAccessCheckerModule"),
                modulePair("NativePayModule"),
                modulePair("NativeStatusBarManagerModule"),
                modulePair("NativeDataModule"),
                modulePair("NativeCashierDeskModule"),
                modulePair("NativeAliOnePassModule"),
                modulePair("NativeBridgeManagerModule"),
                modulePair("NativeAudioRecorderManagerModule"),
                modulePair("NativeWindowModule"),
                modulePair("NativeEventEmitterModule"),
                modulePair("QRCodeView"),
                modulePair("TCFaceWebView"),
                modulePair("HBoxScrollView"),
                modulePair("NativeHostingModule"),
                modulePair("NativeLogModule"),
                modulePair("NativeExternalServiceModule"),
                modulePair("NativeConfigProviderModule"),
                modulePair("NativeViewShotModule"),
                modulePair("NativeMsePayModule"),
                modulePair("NativePrinterConnectorDorvinixModule")
            )
        }
    }

    /**
     * Returns fresh manager instances that are separate from any built by getModule for the same
     * view names.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return listOf(
            QRCodeViewManager(reactContext),
            TCFaceWebViewManager(reactContext),
            HBoxScrollViewManager(reactContext)
        )
    }

    /**
     * Called by name after React finds that name in the info provider; each match constructs a new
     * module around the shared application context.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        // An unknown name falls to null, which tells React this package does not provide it, so a
        // misspelt key here makes the advertised module unavailable.
        return when (name) {
            "TCFaceWebView" -> TCFaceWebViewManager(reactContext)
            "NativeAudioRecorderManagerModule" -> NativeAudioRecorderManagerModule(reactContext)
            "NativeMsePayModule" -> NativeMsePayModule(reactContext)
            "QRCodeView" -> QRCodeViewManager(reactContext)
            "HBoxScrollView" -> HBoxScrollViewManager(reactContext)
            "NativeEventEmitterModule" -> NativeEventEmitterModule(reactContext)
            "NativeStatusBarManagerModule" -> NativeStatusBarManagerModule(reactContext)
            "NativeVersionUpdateModule" -> NativeVersionUpdateModule(reactContext)
            "NativeBridgeManagerModule" -> NativeBridgeManagerModule(reactContext)
            "NativeDataModule" -> NativeDataModule(reactContext)
            "NativePrinterModule" -> NativePrinterModule(reactContext)
            "NativeHostingModule" -> NativeHostingModule(reactContext)
            "NativeViewShotModule" -> NativeViewShotModule(reactContext)
            "NativeLogModule" -> NativeLogModule(reactContext)
            "NativeWeChatModule" -> NativeWeChatModule(reactContext)
            "NativeUpgradeModule" -> NativeUpgradeModule(reactContext)
            "NativeCashierDeskModule" -> NativeCashierDeskModule(reactContext)
            "NativeExternalServiceModule" -> NativeExternalServiceModule(reactContext)
            "NativeConfigProviderModule" -> NativeConfigProviderModule(reactContext)
            "NativePrinterConnectorDorvinixModule" -> NativePrinterConnectorDorvinixModule(reactContext)
            "NativeEscPrintModule" -> NativeEscPrintModule(reactContext)
            "NativePayModule" -> NativePayModule(reactContext)
            "NativeAliOnePassModule" -> NativeAliOnePassModule(reactContext)
            "NativeWindowModule" -> NativeWindowModule(reactContext)
            "NativeNetworkAccessCheckerModule" -> NativeNetworkAccessCheckerModule(reactContext)
            else -> null
        }
    }
}
