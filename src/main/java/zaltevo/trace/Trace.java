package zaltevo.trace;

/**
 * Writes trace lines to System.err. Tracing is off unless the system property "trace" is set to a
 * level (for example -Dtrace=79); the levels up to that one are traced.
 */
public class Trace
{
  /**
   * This is read once, when the class loads. A missing or non-numeric property gives -1, so no
   * level from 0 up is traced.
   */
  private static int m_TraceLevel = Integer.getInteger("trace", -1).intValue();

  public static boolean isTracing(int level)
  {
    return level <= m_TraceLevel;
  }

  public static void println(int level, String msg)
  {
    if (isTracing(level))
      System.err.println(msg);
  }
}
