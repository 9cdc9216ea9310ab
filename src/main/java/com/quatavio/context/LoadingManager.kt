/*
 * Declares how bundle loading is shown and hidden, and how snapshots are prepared and checked.
 */
package com.quatavio.context

interface LoadingManager {

  fun showBundleLoading()

  fun hideBundleLoading()

  fun prepareSnapshot()

  fun isSnapshotReady(): Boolean
}
