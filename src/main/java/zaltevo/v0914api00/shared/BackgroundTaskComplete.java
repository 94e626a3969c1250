package zaltevo.v0914api00.shared;

/**
 * Told when a BackgroundTask has finished.
 */
public interface BackgroundTaskComplete
{
  /**
   * This is called on the task's own thread, not on the thread that started it.
   */
  public void backgroundTaskComplete(BackgroundTask task);
}
