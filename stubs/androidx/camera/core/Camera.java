// Stand-in for CameraX (the camera is a device; see ProcessCameraProvider): a bound camera.
package androidx.camera.core;

public interface Camera {
  CameraControl getCameraControl();

  CameraInfo getCameraInfo();
}
