/*
 * Acts as a CameraX frame analyzer that copies each YUV_420_888 frame into an NV21 byte array and
 * tries to read a QR code from its luminance with ZXing. Every frame is reported to the callback,
 * with the decoded Result or null, plus the frame width, height, rotation degrees and the NV21
 * bytes. The image proxy is closed right after copying so that CameraX can deliver the next frame.
 */
package com.quatavio.components.qrcodeview.zxing.camera

import android.media.Image
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

class CameraXDecodeAnalyzer(
    private val onDecodeResult: (result: Result?, width: Int, height: Int, rotation: Int, dataNv21: ByteArray?) -> Unit
) : ImageAnalysis.Analyzer {

    /**
     * One reader restricted to QR_CODE is reused for every frame and reset after each decode.
     */
    private val multiFormatReader : MultiFormatReader = MultiFormatReader().also {
        it.setHints(hashMapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)
        ))
    }


    /**
     * [ImageProxy]解码之前，先转成NV21格式
     */
    private fun yuv420888ToNv21(image: Image): ByteArray{
        val width = image.width
        val height = image.height
        // For example, 640x480 gives ySize 307200 and uvSize 153600, for an array of 460800 bytes.
        val ySize = width * height
        val uvSize = width * height / 2

        val yRowStride = image.planes[0].rowStride

        val uvRowStride = image.planes[1].rowStride
        val uvPixelStride = image.planes[1].pixelStride

        val yBuffer = image.planes[0].buffer
        val uBuffer = image.planes[1].buffer
        val vBuffer = image.planes[2].buffer
        val bytes = ByteArray(ySize + uvSize)

        //y数据
        if (yRowStride == width) {
            yBuffer[bytes, 0, ySize]
        } else {
            // When rows are padded, each row is read from its stride offset and only width bytes
            // are copied, which drops the padding.
            for (i in 0 until height) {
                yBuffer.position(i * yRowStride)
                yBuffer[bytes, i * width, width]
            }
        }
        // CbCr数据，将UV交错
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                // The strides of plane 1 are used for both U and V. With row stride 640 and pixel
                // stride 2, row 1 col 3 reads index 646.
                val uvBufferPos = row * uvRowStride + col * uvPixelStride
                //NV21
                bytes[ySize + row * width + 2 * col] = vBuffer[uvBufferPos]
                bytes[ySize + row * width + 2 * col + 1] = uBuffer[uvBufferPos]
            }
        }
        return bytes
    }

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        val image = imageProxy.image
        if (image == null) {
            imageProxy.close()
            return
        }

        // The planes are copied before close(), because their buffers are no longer valid once the
        // proxy is closed.
        val dataNv21 = yuv420888ToNv21(image)
        val width = image.width
        val height = image.height
        val rotation = imageProxy.imageInfo.rotationDegrees
        //解析完图片一定要解除引用，否则后续的图像无法回调过来
        imageProxy.close()
        if (dataNv21 == null) return
        // The crop covers the whole frame without mirroring. Only the first width*height luminance
        // bytes are read.
        val source = PlanarYUVLuminanceSource(
            dataNv21,
            width,
            height,
            0,
            0,
            width,
            height,
            false,
        )

        val binaryBitmap = BinaryBitmap(HybridBinarizer(source))

        try {
            val result = multiFormatReader.decodeWithState(binaryBitmap)
            onDecodeResult(result,width,height,rotation,dataNv21)
        }catch (e: Exception){
            // A decode that finds no code throws, and that outcome is reported as a null result
            // with the same frame data.
            onDecodeResult(null,width,height,rotation,dataNv21)
        }finally {
            multiFormatReader.reset()
        }
    }
}
