// Stand-in name: the video MIME types ChooseImageUtils tells videos by (config.MimeTypes); PictureSelector's
// PictureMimeType where it has them.
package config

import com.luck.picture.lib.config.PictureMimeType

object MimeTypes {
    fun ofVideo(): String = PictureMimeType.MIME_TYPE_VIDEO

    fun ofMp4(): String = PictureMimeType.ofMP4()

    fun ofWebm(): String = "video/webm"

    fun ofMatroska(): String = "video/x-matroska"
}
