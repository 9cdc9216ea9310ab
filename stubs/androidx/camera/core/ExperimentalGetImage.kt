// Stand-in for CameraX (the camera is a device; see ProcessCameraProvider): the opt-in marker of ImageProxy.getImage.
package androidx.camera.core

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage
