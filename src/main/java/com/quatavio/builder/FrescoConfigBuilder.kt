/*
 * Sets up the Fresco image pipeline with RGB_565 bitmaps, automatic downsampling, fixed memory
 * cache limits and a 60MB main disk cache. clearCaches works on the pipeline that init creates, so
 * init has to run first.
 */
package com.quatavio.builder

import com.facebook.drawee.backends.pipeline.Fresco

import android.content.Context
import android.graphics.Bitmap

import com.facebook.imagepipeline.cache.MemoryCacheParams
import com.facebook.imagepipeline.core.DownsampleMode
import com.facebook.imagepipeline.core.ImagePipelineConfig

import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig

object FrescoConfigBuilder {

    fun init(context: Context) {
        // 初始化 Fresco 的解码选项与缓存配置。
        val builder = ImagePipelineConfig.newBuilder(context)
            .setBitmapsConfig(Bitmap.Config.RGB_565)
            .setDownsampleMode(DownsampleMode.AUTO)
            .setResizeAndRotateEnabledForNetwork(true)

        // The bitmap cache holds up to 20MB and 256 entries with a 10MB eviction queue; the
        // encoded cache below gets half of each size.
        builder.setMemoryChunkType(1).setBitmapMemoryCacheParamsSupplier {
            MemoryCacheParams(
                20 * 1024 * 1024,
                256,
                10 * 1024 * 1024,
                256,
                256
            )
        }
            .setEncodedMemoryCacheParamsSupplier { MemoryCacheParams(
                10 * 1024 * 1024,
                256,
                5 * 1024 * 1024,
                256,
                256
            )}

        // 自定义磁盘缓存配置，总容量 60MB。
        val mainDiskCacheConfig = com.facebook.cache.disk.DiskCacheConfig.newBuilder(context)
            .setMaxCacheSize(60L * 1024 * 1024)
            .build()

        builder.setMainDiskCacheConfig(mainDiskCacheConfig)
        builder.setProgressiveJpegConfig(SimpleProgressiveJpegConfig())

        Fresco.initialize(context, builder.build())
    }

    fun clearCaches() {
        // 清理图片缓存。
        val imagePipeline = Fresco.getImagePipeline()
        // Only memory caches are cleared; the disk cache keeps its contents.
        imagePipeline.clearMemoryCaches()
    }
}
