/*
 * Holds a shared static executor; shutdown interrupts its tasks and clears the reference, so
 * repeated calls do nothing.
 */
package app.curation;

import java.util.concurrent.ExecutorService;

public class ExecutorHolder {
  private static ExecutorService executor;

  public static void shutdown() {
    if (executor != null) {
      executor.shutdownNow();
      executor = null;
    }
  }
}
