// Stand-in name: PictureSelector's SandboxTransformUtils, as ChooseImageUtils calls it (utils.UriPathResolver):
// getPathByUri hands on to copyPathToSandbox.
package utils

import android.content.Context
import com.luck.picture.lib.utils.SandboxTransformUtils

object UriPathResolver {
    fun getPathByUri(context: Context?, srcPath: String?, mimeType: String?): String? =
        SandboxTransformUtils.copyPathToSandbox(context, srcPath, mimeType)
}
