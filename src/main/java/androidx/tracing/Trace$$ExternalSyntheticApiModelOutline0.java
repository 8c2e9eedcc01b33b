/*
 * Static one-line wrappers, each forwarding its arguments to a single platform or library call and
 * returning its result; they share no state and need no call order.
 */
package androidx.tracing;

import android.media.MediaParser;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.nio.file.FileSystemException;
import java.util.List;

/** Methods that have been introduced in newer versions. */
public final class Trace$$ExternalSyntheticApiModelOutline0 {

  public static int m(MediaParser.InputReader inputReader, byte[] buffer, int offset,
      int size) throws java.io.IOException {
    return inputReader.read(buffer, offset, size);
  }

  public static long m(MediaParser.InputReader inputReader) {
    return inputReader.getLength();
  }

  /**
   * Unchecked cast: an argument that is not an InputReader throws ClassCastException here.
   */
  public static MediaParser.InputReader m(Object inputReader) {
    return (MediaParser.InputReader) inputReader;
  }

  public static SurfaceControl.Transaction m() {
    return new SurfaceControl.Transaction();
  }

  public static SurfaceSyncGroup m(String name) {
    return new SurfaceSyncGroup(name);
  }

  /**
   * Named m_2 because m(String) already exists, and Java forbids two methods with the same
   * parameter types.
   */
  public static FileSystemException m_2(String file) {
    return new FileSystemException(file);
  }

  public static void m(DefaultTimeBar defaultTimeBar, List<android.graphics.Rect> exclusionRectList) {
    defaultTimeBar.setSystemGestureExclusionRects(exclusionRectList);
  }
}
