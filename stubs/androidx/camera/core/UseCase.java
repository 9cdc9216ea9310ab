// Stand-in for CameraX (the camera is a device; see ProcessCameraProvider): what a camera is bound for.
package androidx.camera.core;

public abstract class UseCase {
  UseCase() {}
}
