package io.meltedor.enterprise.tensorflow.detection;

/**
 * Gathers stats from the run metadata of repeated runs.
 *
 * <p>To get the stats, program code should add the RunMetadata for each run and then, when done,
 * request the summary.
 */

public class RunStats implements AutoCloseable {
  static { System.loadLibrary("runstats"); }

  /**
   * Returns the shared static array itself rather than a copy, so callers must not modify it.
   */
  public static byte[] runOptions() {
    return fullTraceRunOptions;
  }

  public RunStats() {
    // The native handle stays owned by this instance until close() releases it.
    nativeHandle = allocate();
  }

  @Override
  public void close() {
    // A zero handle means already released, so calling close() more than once deletes the native
    // stats only once.
    if (nativeHandle != 0) {
      delete(nativeHandle);
    }
    nativeHandle = 0;
  }

  /**
   * Adds the metadata from a run to the stats.
   *
   * @param runMetadata A serialized {@code RunMetadata} protocol buffer.
   */
  public synchronized void add(byte[] runMetadata) {
    // Synchronized so that concurrent adds and summaries never touch the native stats object at
    // the same time.
    add(nativeHandle, runMetadata);
  }

  /**
   * Returns a human readable summary of the stats.
   *
   * @return Summary of the stats.
   */
  public synchronized String summary() {
    return summary(nativeHandle);
  }

  private static native long allocate();

  private static native void delete(long handle);

  private static native void add(long handle, byte[] runMetadata);

  private static native String summary(long handle);

  private long nativeHandle;

  private static byte[] fullTraceRunOptions = new byte[] {0x08, 0x03};
}
