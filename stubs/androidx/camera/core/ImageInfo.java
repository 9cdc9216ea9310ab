// Stand-in for CameraX (the camera is a device; see ProcessCameraProvider): what is known of one frame.
package androidx.camera.core;

public interface ImageInfo {
  /** Degrees the frame must be turned clockwise to stand upright. */
  int getRotationDegrees();
}
