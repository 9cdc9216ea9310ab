/*
 * Wraps three activity-result launchers in a fragment so that callers outside a fragment can start
 * activities and get their results back. launchIntent picks the launcher that matches the request
 * code. That launcher's callback hands the result to resultListener under the same code, so the
 * listener can tell a video result from a return out of one of the two settings screens.
 */
package com.quatavio.components.tcfacewebview

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

/**
 * The launchers are registered in property initializers, which run at construction, before the
 * fragment is created, as AndroidX requires. resultListener is a var that each callback reads only
 * when its result arrives, so replacing it redirects results that are still pending.
 */
class ResultLauncherFragment(var resultListener: OnResultListener) : Fragment() {
  // 视频请求使用的 requestCode 为 17
  private val videoRequestLauncher = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  ) {
    resultListener.onActivityResult(WBH5FaceVerifySDK.VIDEO_REQUEST, it!!)
  }
  // 从设置页返回（重新检查相机权限）：按各自的 requestCode 回传
  private val oldCameraSettingsLauncher = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  ) {
    resultListener.onActivityResult(TCFaceWebView.PERMISSION_QUEST_OLD_CAMERA_VERIFY, it!!)
  }
  private val trtcCameraSettingsLauncher = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  ) {
    resultListener.onActivityResult(TCFaceWebView.PERMISSION_QUEST_TRTC_CAMERA_VERIFY, it!!)
  }

  fun launchIntent(requestCode: Int, intent: Intent) {
    // 17 is the video request; 0xb / 0xc are the settings screen opened after a camera denial.
    // Any other code is silently ignored.
    when (requestCode) {
      WBH5FaceVerifySDK.VIDEO_REQUEST
      -> videoRequestLauncher.launch(intent)
      TCFaceWebView.PERMISSION_QUEST_OLD_CAMERA_VERIFY -> oldCameraSettingsLauncher.launch(intent)
      TCFaceWebView.PERMISSION_QUEST_TRTC_CAMERA_VERIFY -> trtcCameraSettingsLauncher.launch(intent)
    }
  }
}
