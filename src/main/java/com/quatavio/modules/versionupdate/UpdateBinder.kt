/*
 * Hands the bound UpdateService to clients through its service property.
 */
package com.quatavio.modules.versionupdate

import android.os.Binder

class UpdateBinder(val updateService: UpdateService) : Binder() {
    val service: UpdateService
        get() = updateService
}
