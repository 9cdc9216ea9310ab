// Stand-in for CameraX (the camera is a device; see ProcessCameraProvider): one frame handed to an analyzer;
// closing it lets the camera deliver the next one.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
  Image getImage();

  ImageInfo getImageInfo();

  @Override
  void close();
}
