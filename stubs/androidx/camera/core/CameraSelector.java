// Stand-in for CameraX (the camera is a device; see ProcessCameraProvider): which lens to bind.
package androidx.camera.core;

public final class CameraSelector {
  public static final int LENS_FACING_FRONT = 0;
  public static final int LENS_FACING_BACK = 1;

  public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector(LENS_FACING_BACK);

  private final int mLensFacing;

  private CameraSelector(int lensFacing) {
    mLensFacing = lensFacing;
  }
}
