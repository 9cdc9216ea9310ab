// Stands in for Fresco's DownsampleMode under the obfuscated name the code uses (com.facebook.imagepipeline.core.n_2).
package com.facebook.imagepipeline.core

typealias n_2 = DownsampleMode
