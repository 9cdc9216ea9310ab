// Stand-in for CameraX's camera provider (the camera is a device, not here): it binds the one back camera
// (androidx.camera.core.BackCamera, which sees the image the test or run gives) to a lifecycle.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.BackCamera;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.Collections;
import java.util.List;

public final class ProcessCameraProvider {
  private static ProcessCameraProvider sInstance;
  private static Context sContext;

  private final BackCamera mBackCamera = new BackCamera();
  private LifecycleOwner mOwner;
  private LifecycleEventObserver mDestroyObserver;

  private ProcessCameraProvider() {}

  /** The process's provider, ready at once (the one camera needs no discovery). */
  public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    Context app = context.getApplicationContext();
    if (sInstance == null || sContext != app) {
      if (sInstance != null) sInstance.mBackCamera.close();
      sInstance = new ProcessCameraProvider();
      sContext = app;
    }
    ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
    future.set(sInstance);
    return future;
  }

  /** The cameras of this device: the back camera. */
  public List<CameraInfo> getAvailableCameraInfos() {
    return Collections.singletonList(mBackCamera.getCameraInfo());
  }

  /** Binds the back camera to a lifecycle (main thread); it is unbound when the lifecycle is destroyed. */
  public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
    if (selector != CameraSelector.DEFAULT_BACK_CAMERA) {
      throw new IllegalArgumentException("No available camera can be found");
    }
    if (mOwner != null && mOwner != owner) {
      throw new IllegalStateException("The camera is bound to another lifecycle");
    }
    if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
      throw new IllegalArgumentException("Trying to bind to a destroyed lifecycle");
    }
    ImageAnalysis analysis = null;
    for (UseCase useCase : useCases) {
      if (useCase instanceof ImageAnalysis) analysis = (ImageAnalysis) useCase;
    }
    if (mOwner == null) {
      mOwner = owner;
      mDestroyObserver = (source, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) unbindAll();
      };
      owner.getLifecycle().addObserver(mDestroyObserver);
    }
    mBackCamera.open(owner, analysis);
    return mBackCamera;
  }

  /** Closes the camera. */
  public void unbindAll() {
    mBackCamera.close();
    if (mOwner != null) {
      mOwner.getLifecycle().removeObserver(mDestroyObserver);
      mOwner = null;
      mDestroyObserver = null;
    }
  }
}
