// Stand-in name: PictureSelector's SelectMimeType, as ChooseImageUtils calls it (config.MediaSelectMode).
package config

import com.luck.picture.lib.config.SelectMimeType

object MediaSelectMode {
    fun ofAll(): Int = SelectMimeType.ofAll()

    fun ofImage(): Int = SelectMimeType.ofImage()

    fun ofVideo(): Int = SelectMimeType.ofVideo()
}
