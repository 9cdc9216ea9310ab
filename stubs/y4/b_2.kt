// Stands in for the APNG drawable the code calls under an obfuscated name (y4.b_2); APNG4Android's APNGDrawable decodes it.
package y4

import android.content.res.Resources
import androidx.annotation.RawRes
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.github.penfeizhou.animation.loader.StreamLoader
import java.io.InputStream

/** An animated drawable decoded from an APNG raw resource; c(resources, id) makes one. */
class b_2 private constructor(resources: Resources, @RawRes id: Int) :
    APNGDrawable(object : StreamLoader() {
        override fun getInputStream(): InputStream = resources.openRawResource(id)
    }) {

    companion object {
        fun c(resources: Resources, @RawRes id: Int): b_2 = b_2(resources, id)
    }
}
