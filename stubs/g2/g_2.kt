// Stands in for Fresco's SimpleProgressiveJpegConfig under the obfuscated name the code uses (g2.g_2).
package g2

typealias g_2 = com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig
