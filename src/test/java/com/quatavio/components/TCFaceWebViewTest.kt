/*
 * Drives a TCFaceWebView created through JsHost as JS would, and plays the web page's side through
 * the view's WebChromeClient. It covers loading sourceUrl, the page's camera permission requests
 * and its video file chooser. When the app lacks the camera permission, the view starts
 * PermissionActivity. Each test builds that activity from the started intent and answers it by
 * hand, covering denial, the dialog shown afterwards and a return from the app's settings screen.
 */
package com.quatavio.components

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import com.quatavio.base.ui.PermissionActivity
import com.quatavio.components.tcfacewebview.TCFaceWebView
import com.quatavio.testing.JsHost
import com.quatavio.testing.WebPages.CameraRequest
import com.quatavio.testing.WebPages.VideoChooser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TCFaceWebViewTest {
  private lateinit var js: JsHost
  private lateinit var view: TCFaceWebView
  private val page = "https://kyc.qcloud.com/h5/face?sign=abc"

  @Before
  fun start() {
    js = JsHost().start()
    // the resumed activity has the window focus, as on a device
    js.activityController.windowFocusChanged(true)
    // Tag 7 is the handle that later updateView calls use to reach this same view.
    view = js.createView(7, "TCFaceWebView", "{\"sourceUrl\": \"$page\"}") as TCFaceWebView
  }

  /**
   * A getter, so each use reads the chrome client currently set on the view through its shadow.
   */
  private val chromeClient get() = shadowOf(view).webChromeClient

  @Test
  fun sourceUrlLoadsThePage() {
    assertEquals(page, shadowOf(view).lastLoadedUrl)
    // Besides loading the page, the view enables JavaScript and lets media play without a user
    // gesture.
    assertTrue(view.settings.javaScriptEnabled)
    assertTrue(!view.settings.mediaPlaybackRequiresUserGesture)
    // Updating the prop reloads the view with the new address.
    js.updateView(7, "{\"sourceUrl\": \"https://kyc.qcloud.com/h5/face?sign=def\"}")
    assertEquals("https://kyc.qcloud.com/h5/face?sign=def", shadowOf(view).lastLoadedUrl)
  }

  @Test
  fun pageCameraRequestIsGrantedOnceTheAppHasTheCamera() {
    // With the permission already held, the page's request is granted synchronously, before any
    // idling of the looper.
    shadowOf(js.app).grantPermissions(Manifest.permission.CAMERA)
    var granted: Array<String>? = null
    chromeClient.onPermissionRequest(CameraRequest(Uri.parse("https://kyc.qcloud.com")) { granted = it })
    assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)

    // a page of another origin gets nothing
    var answered = false
    chromeClient.onPermissionRequest(CameraRequest(Uri.parse("https://example.test")) { answered = true })
    assertTrue(!answered)
  }

  @Test
  fun recordedVideoGoesBackToThePage() {
    shadowOf(js.app).grantPermissions(Manifest.permission.CAMERA)
    var answer: Array<Uri>? = null
    // Returning true means the view answers the callback itself; the capture intent only shows up
    // after the main looper is idled.
    val handled = chromeClient.onShowFileChooser(view, ValueCallback { answer = it }, VideoChooser())
    assertTrue(handled)
    js.idle()
    val capture = shadowOf(js.activity).nextStartedActivityForResult
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.action)

    val video = Uri.parse("content://media/external/video/media/42")
    // Returning RESULT_OK with the video's URI as data hands that single URI to the page's
    // callback.
    shadowOf(js.activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent().setData(video))
    js.idle()
    assertArrayEquals(arrayOf(video), answer)
  }

  @Test
  fun deniedCameraTellsTheUserAndAnswersThePage() {
    var answered = false
    // The answer starts as an empty array, so the later assertNull proves the callback was called
    // with null rather than left alone.
    var answer: Array<Uri>? = arrayOf()
    chromeClient.onShowFileChooser(view, ValueCallback { answered = true; answer = it }, VideoChooser())
    js.idle()
    // the permission screen asks; the user says no
    val ask = shadowOf(js.app).nextStartedActivity
    val screen = Robolectric.buildActivity(PermissionActivity::class.java, ask).setup().get()
    shadowOf(js.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
    // The denial goes straight into the built screen, bypassing the system permission prompt.
    screen.onRequestPermissionsResult(0xb, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
    js.idle()
    assertTrue(answered)
    assertNull(answer)
    assertTrue(ShadowDialog.getLatestDialog().isShowing)
  }

  @Test
  fun cameraAllowedInTheSettingsGrantsThePagesRequest() {
    var granted: Array<String>? = null
    chromeClient.onPermissionRequest(CameraRequest(Uri.parse("https://kyc.qcloud.com")) { granted = it })
    js.idle()
    val screen = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(js.app).nextStartedActivity).setup().get()
    shadowOf(js.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
    screen.onRequestPermissionsResult(0xc, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
    js.idle()
    // the dialog's button opens the app's page in the settings
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", js.app.packageName, null))
    // Registering an activity for the details intent makes it resolve, so the dialog's button can
    // start it.
    shadowOf(js.app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" }
    })
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    js.idle()
    val settings = shadowOf(js.activity).nextStartedActivityForResult
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)

    // there the user allows the camera and comes back
    shadowOf(js.app).grantPermissions(Manifest.permission.CAMERA)
    // The screen comes back cancelled, yet the page is granted, so the permission now held decides
    // rather than the result code.
    shadowOf(js.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
    js.idle()
    assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
  }
}
