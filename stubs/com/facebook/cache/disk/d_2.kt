// Stands in for Fresco's DiskCacheConfig under the obfuscated name the code calls (com.facebook.cache.disk.d_2).
package com.facebook.cache.disk

import android.content.Context

/** m starts a real DiskCacheConfig builder. */
object d_2 {
    fun m(context: Context): DiskCacheConfig.Builder = DiskCacheConfig.newBuilder(context)
}
