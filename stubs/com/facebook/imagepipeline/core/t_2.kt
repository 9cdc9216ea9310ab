// Stands in for Fresco's ImagePipelineConfig under the obfuscated name the code calls (com.facebook.imagepipeline.core.t_2).
package com.facebook.imagepipeline.core

import android.content.Context

/** J is the companion; J.i starts a real ImagePipelineConfig builder. */
class t_2 private constructor() {
    companion object J {
        fun i(context: Context): ImagePipelineConfig.Builder = ImagePipelineConfig.newBuilder(context)
    }
}
