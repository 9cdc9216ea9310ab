package reacthost

import com.facebook.react.runtime.ReactHostDelegate

/**
 * The app's delegate type for building a ReactHost: whatever implements it is handed to
 * ReactHostImpl as its ReactHostDelegate.
 */
interface HostDelegate : ReactHostDelegate
