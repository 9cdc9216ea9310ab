// Stand-in for CameraX (the camera is a device; see ProcessCameraProvider): the back camera. Its lens sees
// the image file named by the system property camera.image (the test or the run gives it): once bound and
// open it delivers that image as YUV_420_888 frames to the bound ImageAnalysis, about 15 a second, while
// the lifecycle it is bound to is started. Without a readable image the camera fails to open, and its
// state says so.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import com.google.common.util.concurrent.ListenableFuture;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackCamera implements Camera, CameraControl, CameraInfo {
  /** The system property naming the image file the lens sees. */
  public static final String IMAGE_PROPERTY = "camera.image";

  private static final long FRAME_INTERVAL_MS = 66;

  private final MutableLiveData<CameraState> mState =
      new MutableLiveData<>(new CameraState(CameraState.Type.CLOSED, null));
  private final MutableLiveData<Integer> mTorch = new MutableLiveData<>(0);
  private final AtomicBoolean mFrameOut = new AtomicBoolean();
  private final Handler mMain = new Handler(Looper.getMainLooper());
  private volatile LifecycleOwner mOwner;
  private volatile ImageAnalysis mAnalysis;
  private volatile int mGeneration;
  private volatile boolean mOpen;

  /** Opens the camera for an owner and an analysis (asynchronously, as a device does). */
  public synchronized void open(LifecycleOwner owner, ImageAnalysis analysis) {
    mOwner = owner;
    mAnalysis = analysis;
    if (mOpen) return;
    mOpen = true;
    final int generation = ++mGeneration;
    mState.postValue(new CameraState(CameraState.Type.OPENING, null));
    Thread thread = new Thread(() -> run(generation), "camera-back");
    thread.setDaemon(true);
    thread.start();
  }

  public synchronized void close() {
    if (!mOpen) return;
    mOpen = false;
    mGeneration++;
    mAnalysis = null;
    mOwner = null;
    mFrameOut.set(false);
    mTorch.postValue(0);
    mState.postValue(new CameraState(CameraState.Type.CLOSED, null));
  }

  private void run(int generation) {
    String path = System.getProperty(IMAGE_PROPERTY);
    Frame frame = path == null || path.isEmpty() ? null : Frame.load(path);
    if (frame == null) {
      synchronized (this) {
        if (generation != mGeneration) return;
        mOpen = false;
        mState.postValue(new CameraState(CameraState.Type.CLOSED, new CameraState.StateError(
            CameraState.ERROR_CAMERA_FATAL_ERROR, new IOException("The back camera sees no image (" + IMAGE_PROPERTY + "=" + path + ")"))));
      }
      return;
    }
    mState.postValue(new CameraState(CameraState.Type.OPEN, null));
    frames(generation, frame);
  }

  /**
   * Delivers a frame, and the next one FRAME_INTERVAL_MS later while the camera stays open: timed by the main
   * looper, which runs by the device's clock (a sleep would move that clock instead of waiting).
   */
  private void frames(int generation, Frame frame) {
    if (generation != mGeneration) return;
    LifecycleOwner owner = mOwner;
    ImageAnalysis analysis = mAnalysis;
    if (owner != null && analysis != null
        && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
        && mFrameOut.compareAndSet(false, true)) {
      if (!analysis.deliver(frame.proxy(() -> mFrameOut.set(false)))) {
        mFrameOut.set(false);
      }
    }
    mMain.postDelayed(() -> frames(generation, frame), FRAME_INTERVAL_MS);
  }

  @Override
  public CameraControl getCameraControl() {
    return this;
  }

  @Override
  public CameraInfo getCameraInfo() {
    return this;
  }

  @Override
  public ListenableFuture<Void> enableTorch(boolean torch) {
    ResolvableFuture<Void> result = ResolvableFuture.create();
    if (!mOpen) {
      // This stub fails with IllegalStateException; CameraX fails enableTorch on an inactive
      // camera with CameraControl.OperationCanceledException carrying the same message.
      result.setException(new IllegalStateException("Camera is not active."));
    } else {
      mTorch.postValue(torch ? 1 : 0);
      result.set(null);
    }
    return result;
  }

  @Override
  public LiveData<CameraState> getCameraState() {
    return mState;
  }

  @Override
  public LiveData<Integer> getTorchState() {
    return mTorch;
  }

  /** The image the lens sees, as YUV 4:2:0 planes (full range, even size). */
  private static final class Frame {
    final int width;
    final int height;
    final byte[] y;
    final byte[] u;
    final byte[] v;

    private Frame(int width, int height) {
      this.width = width;
      this.height = height;
      y = new byte[width * height];
      u = new byte[width * height / 4];
      v = new byte[width * height / 4];
    }

    static Frame load(String path) {
      if (!new java.io.File(path).isFile()) return null;
      Bitmap bitmap = BitmapFactory.decodeFile(path);
      if (bitmap == null || bitmap.getWidth() < 2 || bitmap.getHeight() < 2) return null;
      Frame f = new Frame(bitmap.getWidth() & ~1, bitmap.getHeight() & ~1);
      int[] argb = new int[f.width * f.height];
      bitmap.getPixels(argb, 0, f.width, 0, 0, f.width, f.height);
      for (int i = 0; i < argb.length; i++) {
        int c = argb[i];
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        f.y[i] = (byte) clamp(Math.round(0.299f * r + 0.587f * g + 0.114f * b));
      }
      int cw = f.width / 2;
      for (int row = 0; row < f.height / 2; row++) {
        for (int col = 0; col < cw; col++) {
          int r = 0, g = 0, b = 0;
          for (int k = 0; k < 4; k++) {
            int c = argb[(row * 2 + k / 2) * f.width + col * 2 + k % 2];
            r += (c >> 16) & 0xFF;
            g += (c >> 8) & 0xFF;
            b += c & 0xFF;
          }
          r /= 4;
          g /= 4;
          b /= 4;
          f.u[row * cw + col] = (byte) clamp(Math.round(-0.169f * r - 0.331f * g + 0.5f * b + 128));
          f.v[row * cw + col] = (byte) clamp(Math.round(0.5f * r - 0.419f * g - 0.081f * b + 128));
        }
      }
      return f;
    }

    private static int clamp(int value) {
      return Math.max(0, Math.min(255, value));
    }

    ImageProxy proxy(Runnable onClose) {
      final FrameImage image = new FrameImage(this, SystemClock.elapsedRealtimeNanos());
      final AtomicBoolean closed = new AtomicBoolean();
      return new ImageProxy() {
        @Override
        public Image getImage() {
          return image;
        }

        @Override
        public ImageInfo getImageInfo() {
          // The rotation is always 0 in this stub; in CameraX it follows the sensor orientation
          // and the target rotation, so it need not be 0.
          return () -> 0;
        }

        @Override
        public void close() {
          if (closed.compareAndSet(false, true)) {
            image.close();
            onClose.run();
          }
        }
      };
    }
  }

  private static final class FrameImage extends Image {
    private final Frame mFrame;
    private final long mTimestamp;
    private final Plane[] mPlanes;

    FrameImage(Frame frame, long timestamp) {
      mFrame = frame;
      mTimestamp = timestamp;
      mPlanes = new Plane[] {
        new FramePlane(frame.y, frame.width), new FramePlane(frame.u, frame.width / 2), new FramePlane(frame.v, frame.width / 2)
      };
    }

    @Override
    public int getFormat() {
      return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
      return mFrame.width;
    }

    @Override
    public int getHeight() {
      return mFrame.height;
    }

    @Override
    public long getTimestamp() {
      return mTimestamp;
    }

    @Override
    public int getTransform() {
      return 0;
    }

    @Override
    public int getScalingMode() {
      return 0;
    }

    @Override
    public Plane[] getPlanes() {
      return mPlanes;
    }

    @Override
    public void close() {}
  }

  private static final class FramePlane extends Image.Plane {
    private final byte[] mData;
    private final int mRowStride;

    FramePlane(byte[] data, int rowStride) {
      mData = data;
      mRowStride = rowStride;
    }

    @Override
    public int getRowStride() {
      return mRowStride;
    }

    @Override
    public int getPixelStride() {
      return 1;
    }

    @Override
    public ByteBuffer getBuffer() {
      return ByteBuffer.wrap(mData).asReadOnlyBuffer();
    }
  }
}
