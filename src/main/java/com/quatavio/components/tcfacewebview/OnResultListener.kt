/*
 * Receives an activity result together with the request code that started it.
 */
package com.quatavio.components.tcfacewebview

import androidx.activity.result.ActivityResult

interface OnResultListener {
  fun onActivityResult(requestCode: Int, result: ActivityResult)
}
