// Stand-in for CameraX (the camera is a device; see ProcessCameraProvider): controls of a bound camera.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
  ListenableFuture<Void> enableTorch(boolean torch);
}
