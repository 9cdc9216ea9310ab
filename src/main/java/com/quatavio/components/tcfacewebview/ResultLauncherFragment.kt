package com.quatavio.components.tcfacewebview

import android.content.Intent
import androidx.fragment.app.Fragment
import b.h_2

class ResultLauncherFragment(var resultListener: OnResultListener) : Fragment() {
  // 视频请求使用的 requestCode 为 17
  private val videoRequestLauncher = registerForActivityResult(
    h_2()
  ) {
    resultListener.onActivityResult(17, it!!)
  }

  fun launchIntent(requestCode: Int, intent: Intent) {
    // Only request code 17 launches anything; any other code is silently ignored.
    when (requestCode) {
      17
      -> videoRequestLauncher.launch(intent)
    }
  }
}
