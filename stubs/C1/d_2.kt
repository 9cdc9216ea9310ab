// Stands in for Fresco's entry class (com.facebook.drawee.backends.pipeline.Fresco) under the obfuscated name the code calls (C1.d_2).
package C1

import android.content.Context
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipeline
import com.facebook.imagepipeline.core.ImagePipelineConfig

/** c initialises Fresco with a pipeline config; a returns the image pipeline. */
object d_2 {
    fun c(context: Context, config: ImagePipelineConfig) {
        Fresco.initialize(context, config)
    }

    fun a(): ImagePipeline = Fresco.getImagePipeline()
}
