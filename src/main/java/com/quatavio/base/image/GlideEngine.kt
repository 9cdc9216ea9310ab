/*
 * Loads picture-selector images through Glide from one shared instance, created on the first
 * createGlideEngine call. Each method first checks the context with canLoad. It silently does
 * nothing for a null context, a null ImageView where one is taken, or an activity that is
 * finishing or destroyed. Otherwise it starts a Glide request sized for its use.
 */
package com.quatavio.base.image

import android.app.Activity
import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.luck.picture.lib.engine.ImageEngine

/**
 * 相册图片加载引擎（Glide）
 */
class GlideEngine private constructor() : ImageEngine {

    companion object {
        /**
         * Synchronized lazy creation, so concurrent first calls still receive one instance.
         */
        private val instance: GlideEngine by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { GlideEngine() }

        fun createGlideEngine(): GlideEngine = instance
    }

    /**
     * Glide refuses requests for an activity that is finishing or destroyed, so those are skipped.
     */
    private fun canLoad(context: Context?): Boolean {
        // A non-activity context, such as the application, is always accepted.
        if (context == null) return false
        if (context is Activity) return !context.isFinishing && !context.isDestroyed
        return true
    }

    override fun loadImage(context: Context?, url: String?, imageView: ImageView?) {
        if (!canLoad(context) || imageView == null) return
        // The non-null assertion holds because canLoad returned false for a null context.
        Glide.with(context!!).load(url).into(imageView)
    }

    override fun loadImage(context: Context?, imageView: ImageView?, url: String?, maxWidth: Int, maxHeight: Int) {
        if (!canLoad(context) || imageView == null) return
        Glide.with(context!!).load(url).override(maxWidth, maxHeight).into(imageView)
    }

    // 相册封面：小尺寸圆角
    override fun loadAlbumCover(context: Context?, url: String?, imageView: ImageView?) {
        if (!canLoad(context) || imageView == null) return
        // Loads at 180x180, which sizeMultiplier halves to about 90x90, then centre-crops and
        // rounds the corners by 8 pixels.
        Glide.with(context!!).asBitmap().load(url).override(180, 180).sizeMultiplier(0.5f)
            .transform(CenterCrop(), RoundedCorners(8)).into(imageView)
    }

    // 列表缩略图
    override fun loadGridImage(context: Context?, url: String?, imageView: ImageView?) {
        if (!canLoad(context) || imageView == null) return
        Glide.with(context!!).load(url).override(200, 200).centerCrop().into(imageView)
    }

    override fun pauseRequests(context: Context?) {
        // Pause and resume skip unusable contexts the same way, so a resume for a destroyed
        // activity is dropped.
        if (!canLoad(context)) return
        Glide.with(context!!).pauseRequests()
    }

    override fun resumeRequests(context: Context?) {
        if (!canLoad(context)) return
        Glide.with(context!!).resumeRequests()
    }
}
