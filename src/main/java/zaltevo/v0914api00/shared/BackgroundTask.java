package zaltevo.v0914api00.shared;

/**
 * A thread that runs performOp, keeps any exception it throws, then hands itself to the
 * completion callback.
 */
public abstract class BackgroundTask extends Thread
{
  private BackgroundTaskComplete m_BgtComplete = null;
  private Exception m_Exception = null;

  public BackgroundTask (BackgroundTaskComplete bgtComplete)
  {
    m_BgtComplete = bgtComplete;
  }

  public abstract void performOp() throws Exception;

  public void run()
  {
    try
    {
      performOp();
    }
    catch (Exception e)
    {
      m_Exception = e;
    }
    // The callback runs on this thread, whether performOp failed or not.
    m_BgtComplete.backgroundTaskComplete(this);
  }

  /**
   * The exception that performOp threw, or null when it ended normally.
   */
  public Exception getException()
  {
    return m_Exception;
  }
}
