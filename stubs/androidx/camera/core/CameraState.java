// Stand-in for CameraX (the camera is a device; see ProcessCameraProvider): the state a camera is in, with
// the error that closed it.
package androidx.camera.core;

public final class CameraState {
  public static final int ERROR_CAMERA_IN_USE = 2;
  public static final int ERROR_CAMERA_DISABLED = 5;
  public static final int ERROR_CAMERA_FATAL_ERROR = 6;

  public enum Type {
    PENDING_OPEN,
    OPENING,
    OPEN,
    CLOSING,
    CLOSED
  }

  private final Type mType;
  private final StateError mError;

  CameraState(Type type, StateError error) {
    mType = type;
    mError = error;
  }

  public Type getType() {
    return mType;
  }

  /** Why the camera closed, or null. */
  public StateError getError() {
    return mError;
  }

  @Override
  public String toString() {
    return "CameraState{" + mType + (mError == null ? "" : ", " + mError) + "}";
  }

  public static final class StateError {
    private final int mCode;
    private final Throwable mCause;

    StateError(int code, Throwable cause) {
      mCode = code;
      mCause = cause;
    }

    public int getCode() {
      return mCode;
    }

    public Throwable getCause() {
      return mCause;
    }

    @Override
    public String toString() {
      return "StateError{code=" + mCode + ", cause=" + mCause + "}";
    }
  }
}
