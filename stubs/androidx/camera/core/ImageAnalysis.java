// Stand-in for CameraX (the camera is a device; see ProcessCameraProvider): frames of the bound camera go to the analyzer, one at a time (a frame is dropped while the analyzer still
// holds the last one: keep only latest).
package androidx.camera.core;

import android.util.Size;
import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
  public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
  public static final int STRATEGY_BLOCK_PRODUCER = 1;

  public interface Analyzer {
    void analyze(ImageProxy image);
  }

  private final int mBackpressureStrategy;
  private final Size mTargetResolution;
  private volatile Executor mExecutor;
  private volatile Analyzer mAnalyzer;

  private ImageAnalysis(Builder builder) {
    mBackpressureStrategy = builder.mBackpressureStrategy;
    mTargetResolution = builder.mTargetResolution;
  }

  public void setAnalyzer(Executor executor, Analyzer analyzer) {
    mExecutor = executor;
    mAnalyzer = analyzer;
  }

  /** Hands a frame to the analyzer on its executor; false if there is no analyzer. */
  boolean deliver(ImageProxy frame) {
    Executor executor = mExecutor;
    Analyzer analyzer = mAnalyzer;
    if (executor == null || analyzer == null) return false;
    try {
      executor.execute(() -> analyzer.analyze(frame));
    } catch (java.util.concurrent.RejectedExecutionException e) {
      // the analyzer's executor was shut down
      return false;
    }
    return true;
  }

  public static final class Builder {
    private int mBackpressureStrategy = STRATEGY_KEEP_ONLY_LATEST;
    private Size mTargetResolution;

    public Builder setBackpressureStrategy(int strategy) {
      mBackpressureStrategy = strategy;
      return this;
    }

    public Builder setTargetResolution(Size resolution) {
      mTargetResolution = resolution;
      return this;
    }

    public ImageAnalysis build() {
      return new ImageAnalysis(this);
    }
  }
}
