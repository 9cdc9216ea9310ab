/*
 * Shows a full-screen barcode scanner and returns the first code it reads to the caller. onCreate
 * arms a single decode, onResume starts the camera only once CAMERA is granted and otherwise asks
 * for it, and onPause stops it. A refused request ends the page.
 */
package com.quatavio.modules.msepay

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.quatavio.databinding.MsepayScanBarcodeBinding

/**
 * 微企付扫码页：扫到一个码后以 RESULT_OK 返回，extra "result" 为码的内容；没有相机权限或返回键
 * 时以 RESULT_CANCELED 关闭。
 */
class ScanQRActivity : Activity() {

  private lateinit var binding: MsepayScanBarcodeBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = MsepayScanBarcodeBinding.inflate(layoutInflater)
    setContentView(binding.root)
    // One code per page: the first read ends the scan.
    binding.barcodeScanner.decodeSingle(BarcodeCallback { result: BarcodeResult ->
      setResult(RESULT_OK, Intent().putExtra("result", result.text))
      finish()
    })
  }

  override fun onResume() {
    super.onResume()
    // Runs on every resume, so once the user grants access and the permission dialog closes, the
    // page resumes and the scanner starts here.
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      binding.barcodeScanner.resume()
    } else {
      requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION)
    }
  }

  override fun onPause() {
    super.onPause()
    binding.barcodeScanner.pause()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // An empty result array, as from an interrupted request, counts as refused and cancels the
    // page.
    if (requestCode == CAMERA_PERMISSION && grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
      setResult(RESULT_CANCELED)
      finish()
    }
  }

  companion object {
    private const val CAMERA_PERMISSION = 1
  }
}
