// Stand-in for CameraX (the camera is a device; see ProcessCameraProvider): a bound camera, under the names
// the code calls.
package androidx.camera.core;

public interface Camera {
  /** getCameraControl. */
  CameraControl a();

  /** getCameraInfo. */
  CameraInfo b();
}
