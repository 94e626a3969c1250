package zaltevo.dmv;

/**
 * A failed test alert mail, with its numeric error code.
 */
class TestNotifyException extends Exception
{
  private int m_ErrorCode;

  TestNotifyException (int errorCode)
  {
    // The message repeats the code, so getMessage alone still shows it.
    super ("Test alert mail error code " + errorCode);
    m_ErrorCode = errorCode;
  }

  int getErrorCode()
  {
    return m_ErrorCode;
  }
}
