// Stand-in for CameraX (the camera is a device; see ProcessCameraProvider): the state of a camera.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
  LiveData<CameraState> getCameraState();

  /** TorchState.ON (1) or OFF (0). */
  LiveData<Integer> getTorchState();
}
