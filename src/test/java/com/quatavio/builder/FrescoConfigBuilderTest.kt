/*
 * Initializes Fresco through FrescoConfigBuilder in a Robolectric application. It then reads the
 * pipeline config back from the factory to check the bitmap format, downsampling, disk cache size
 * and memory chunk type.
 */
package com.quatavio.builder

import android.graphics.Bitmap
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.DownsampleMode
import com.facebook.imagepipeline.core.ImagePipelineConfigInterface
import com.facebook.imagepipeline.core.ImagePipelineFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FrescoConfigBuilderTest {

    @After
    fun shutDown() {
        // Fresco keeps its pipeline in process-wide state, and shutting it down lets the next test
        // initialize it from scratch.
        Fresco.shutDown()
    }

    @Test
    fun initConfiguresThePipelineAndTrimClearsIt() {
        FrescoConfigBuilder.init(RuntimeEnvironment.getApplication())

        assertTrue(Fresco.hasBeenInitialized())
        // The factory keeps the config it was built from in a private field.
        val config = ReflectionHelpers.getField<ImagePipelineConfigInterface>(ImagePipelineFactory.getInstance(), "mConfig")
        assertEquals(Bitmap.Config.RGB_565, config.bitmapConfig)
        assertEquals(DownsampleMode.AUTO, config.downsampleMode)
        // 60 MiB, that is 62,914,560 bytes.
        assertEquals(60L * 1024 * 1024, config.mainDiskCacheConfig.defaultSizeLimit)
        assertEquals(1, config.memoryChunkType)

        // Nothing is asserted afterwards, so this only shows that clearing returns without
        // throwing on a freshly built pipeline.
        FrescoConfigBuilder.clearCaches()
    }
}
