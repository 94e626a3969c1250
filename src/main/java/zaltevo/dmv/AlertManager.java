package zaltevo.dmv;

import zaltevo.v0914api00.shared.BackgroundTask;
import zaltevo.v0914api00.shared.BackgroundTaskComplete;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Sends the test alert mail and prints how it ended.
 */
public class AlertManager implements BackgroundTaskComplete
{
  /** The address of this host, the dmv host, or null when it can't be found. */
  static InetAddress m_LocalDMVHostIP = null;

  /**
   * Arguments: the mail server name ("" for this dmv host), the from address, then one or more
   * recipient addresses.
   */
  public static void main(String[] args) throws InterruptedException
  {
    System.out.println("dmv version " + VersionStamp.getVersion() + ", built " + VersionStamp.getBuildTime());
    System.out.println("sam version " + zaltevo.v0914api00.sam.VersionStamp.getVersion()
        + ", built " + zaltevo.v0914api00.sam.VersionStamp.getBuildTime());

    // getLocalHost throws when this host's name can't be resolved. Null then means there is no dmv
    // host address, and the program still goes on.
    try
    {
      m_LocalDMVHostIP = InetAddress.getLocalHost();
    }
    catch (UnknownHostException e)
    {
      m_LocalDMVHostIP = null;
    }

    ArrayList alertSettings = new ArrayList();
    // Recipients start at index 2. With fewer than two arguments the loop adds nothing, and
    // args[1] below throws ArrayIndexOutOfBoundsException.
    for (int i = 2; i < args.length; i++)
      alertSettings.add(new SMTPAlertSetting(args[i]));

    AlertManager alertMgr = new AlertManager();
    SMTPTestNotifyThread notifyThread =
        new SMTPTestNotifyThread(new SMTPMsgPackager(args[1], alertSettings), alertMgr, alertMgr, args[0]);
    notifyThread.start();
    // Waiting here keeps main running until the callback has printed the result.
    notifyThread.join();
  }

  public void backgroundTaskComplete(BackgroundTask task)
  {
    Exception e = task.getException();
    // Only a TestNotifyException carries an error code; any other exception is shown by its
    // message.
    if (e == null)
      System.out.println("Test alert mail sent");
    else if (e instanceof TestNotifyException)
      System.out.println("Test alert mail failed, error code " + ((TestNotifyException) e).getErrorCode());
    else
      System.out.println("Test alert mail failed: " + e.getMessage());
  }
}
