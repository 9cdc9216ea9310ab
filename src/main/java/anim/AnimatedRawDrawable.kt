package anim

import android.content.res.Resources
import androidx.annotation.RawRes
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.github.penfeizhou.animation.loader.StreamLoader
import java.io.InputStream

/**
 * raw 资源中的 APNG 动画 Drawable。
 *
 * The frames are decoded from the resource as the animation plays; it plays once start() is
 * called.
 */
class AnimatedRawDrawable private constructor(resources: Resources, @RawRes id: Int) :
    APNGDrawable(object : StreamLoader() {
        override fun getInputStream(): InputStream = resources.openRawResource(id)
    }) {

    companion object {
        /** 从 raw 资源创建动画 Drawable */
        fun fromRawResource(resources: Resources, @RawRes id: Int): AnimatedRawDrawable =
            AnimatedRawDrawable(resources, id)
    }
}
