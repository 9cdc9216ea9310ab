/*
 * Runs one runtime permission request described by its launch intent extras, reports the outcome
 * to PermissionManger under the request code, then finishes without a transition animation.
 * onCreate builds the rationale from the name extras and hands the request to EasyPermissions,
 * which turns the system result into granted and denied callbacks. A full grant is reported from
 * onPermissionsGranted; a denial is reported from onPermissionsDenied, either directly or after a
 * dialog offering the app settings screen.
 */
package com.quatavio.base.ui

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.quatavio.R
import com.quatavio.base.utils.PermissionManger
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest

/**
 * Activity performing runtime permission interplay.
 */
class PermissionActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {
    var TAG= "PermissionActivity"

    override fun finish() {
        super.finish()
        // Called after super.finish so the exit animation is replaced; the override below forces
        // zeros whatever the arguments.
        overridePendingTransition(0,0)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val requestCode = intent.getIntExtra("requestCode", 0)
        val perms = intent.getStringArrayExtra("perms")
        // With no permission list there is nothing to request, so the activity closes without
        // reporting anything to PermissionManger.
        if (perms == null) {
            finish()
            return
        }
        val perNames = intent.extras?.getString("perNames", "") ?: ""
        val useFunNames = intent.extras?.getString("useFunNames", "") ?: ""
        // When feature names are given, the hint variant names the features that need the
        // permissions; otherwise only the permission names are shown.
        val rationale: String = if (useFunNames.isNotEmpty()) {
            getString(R.string.permission_rationale_with_hint, perNames, useFunNames)
        } else {
            getString(R.string.permission_rationale, perNames)
        }
        EasyPermissions.requestPermissions(
            PermissionRequest.Builder(this, requestCode, *perms)
                .setRationale(rationale)
                .setNegativeButtonText(getString(R.string.str_cancel))
                .setPositiveButtonText(getString(R.string.str_confirm))
                .build()
        )
    }

    /**
     * Always disables the transition animation.
     */
    override fun overridePendingTransition(enterAnim: Int, exitAnim: Int) {
        super.overridePendingTransition(0, 0)
    }

    /**
     * Handle the result of the permission request.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding lets EasyPermissions call onPermissionsGranted and onPermissionsDenied on
        // this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        Log.i(TAG,"onPermissionsGranted: ")
        // With only part granted, onPermissionsDenied follows and reports the request once.
        if (perms.size < (intent.getStringArrayExtra("perms")?.size ?: 0)) return
        // For example, with two permissions requested and one granted, 1 < 2 returns early; with
        // both granted, 2 < 2 is false and the grant is reported.
        PermissionManger.onPermissionsGranted(requestCode, perms)
        finish()
    }

    override fun onPermissionsDenied(requestCode: Int, permissions: List<String>) {
        Log.i(TAG,"onPermissionsDenied: $permissions")
        // The dialog callbacks report this intent code, while the direct paths above report the
        // callback's requestCode.
        val reqCode = intent.getIntExtra("requestCode", 0)
        val perms = intent.getStringArrayExtra("perms")
        val perNames = intent.extras?.getString("perNames", "") ?: ""
        val useFunNames = intent.extras?.getString("useFunNames", "") ?: ""
        // If every requested permission can still show a rationale, the user can be asked again,
        // so the denial is reported directly. If any cannot, a settings dialog is shown instead. Only
        // the denied permissions are checked.
        val canAskAgain = permissions.all { perm ->
            shouldShowRequestPermissionRationale(perm)
        }
        if (canAskAgain) {
            PermissionManger.onPermissionsDenied(requestCode, permissions)
            finish()
            return
        }
        // Skips showing a dialog on an activity that is already finishing, and reports the denial.
        if (isFinishing) {
            PermissionManger.onPermissionsDenied(requestCode, permissions)
            return
        }
        // The suffix means the features cannot be used normally, and it is blank when no feature
        // names were passed.
        val unsetFunName = if (useFunNames.isNotEmpty()) "${useFunNames}无法正常使用" else ""
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.permission_settings_title))
            .setMessage(getString(R.string.permission_settings_message, perNames, unsetFunName))
            .setPositiveButton(getString(R.string.str_confirm)) { dialog, _ ->
                val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = android.net.Uri.fromParts("package", packageName, null)
                }
                // This path reports nothing to PermissionManger; the request simply ends with
                // finish.
                startActivity(intent)
                dialog.dismiss()
                finish()
            }
            .setNegativeButton(getString(R.string.str_cancel)) { _, _ ->
                PermissionManger.onPermissionsDenied(reqCode, permissions)
                finish()
            }
            .setOnCancelListener {
                // Dismissing the dialog by back press or an outside touch also counts as a denial.
                PermissionManger.onPermissionsDenied(reqCode, permissions)
                finish()
            }
            .create()
            .show()
    }
}
