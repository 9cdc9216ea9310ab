// Stand-in name: PictureSelector (com.luck.picture.lib.basic.PictureSelector), as ChooseImageUtils calls it
// (g_2, with its selection model's setters by letter): hands each call on to the real library.
package com.luck.picture.lib.basic;

import android.content.Context;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

public final class g_2 {
  private final PictureSelector mSelector;

  private g_2(PictureSelector selector) {
    mSelector = selector;
  }

  /** PictureSelector.create */
  public static g_2 a(Context context) {
    return new g_2(PictureSelector.create(context));
  }

  /** openGallery(selectMimeType) */
  public Model c(int selectMimeType) {
    return new Model(mSelector.openGallery(selectMimeType));
  }

  /** PictureSelectionModel, setter by setter. */
  public static final class Model {
    private final PictureSelectionModel mModel;

    Model(PictureSelectionModel model) {
      mModel = model;
    }

    /** setSelectionMode */
    public Model j(int selectionMode) {
      mModel.setSelectionMode(selectionMode);
      return this;
    }

    /** setMaxSelectNum */
    public Model g(int maxSelectNum) {
      mModel.setMaxSelectNum(maxSelectNum);
      return this;
    }

    /** isDisplayCamera */
    public Model b(boolean displayCamera) {
      mModel.isDisplayCamera(displayCamera);
      return this;
    }

    /** setSandboxFileEngine */
    public Model i(UriToFileTransformEngine engine) {
      mModel.setSandboxFileEngine(engine);
      return this;
    }

    /** setCompressEngine */
    public Model e(CompressFileEngine engine) {
      mModel.setCompressEngine(engine);
      return this;
    }

    /** setCameraImageFormat */
    public Model c(String imageFormat) {
      mModel.setCameraImageFormat(imageFormat);
      return this;
    }

    /** setCameraVideoFormat */
    public Model d(String videoFormat) {
      mModel.setCameraVideoFormat(videoFormat);
      return this;
    }

    /** setImageEngine */
    public Model f(ImageEngine engine) {
      mModel.setImageEngine(engine);
      return this;
    }

    /** forResult */
    public void a(OnResultCallbackListener<LocalMedia> listener) {
      mModel.forResult(listener);
    }
  }
}
