// Stands in for Fresco's MemoryCacheParams under the obfuscated name the code uses (com.facebook.imagepipeline.cache.y_2).
package com.facebook.imagepipeline.cache

typealias y_2 = MemoryCacheParams
