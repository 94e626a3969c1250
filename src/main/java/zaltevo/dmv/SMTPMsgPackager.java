package zaltevo.dmv;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Holds the from address and the SMTPAlertSetting recipients, and writes the test mail after DATA.
 */
class SMTPMsgPackager
{
  private static final String CRLF = "\r\n";

  private String m_FromAddress = null;
  private Collection m_AlertSettings = null;

  SMTPMsgPackager (String fromAddress, Collection alertSettings)
  {
    m_FromAddress = fromAddress;
    m_AlertSettings = alertSettings;
  }

  String getFromAddressString()
  {
    return m_FromAddress;
  }

  Collection getAllAlertSettings()
  {
    return m_AlertSettings;
  }

  /**
   * Writes the headers, a one-line body and the closing "." line, then flushes. Returns 0, or 3
   * when a write fails.
   */
  int sendTestMail(BufferedWriter writer)
  {
    StringBuffer msg = new StringBuffer("From: " + m_FromAddress + CRLF);
    Iterator allAlertSettings = m_AlertSettings.iterator();
    // Each recipient gets one To header, in collection order. An empty collection gives no To
    // header. Any element that is not an SMTPAlertSetting throws ClassCastException.
    while (allAlertSettings.hasNext())
      msg.append("To: " + ((SMTPAlertSetting) allAlertSettings.next()).getDestination() + CRLF);
    // The blank line ends the headers.
    msg.append("Subject: dmv test alert" + CRLF + CRLF);
    // In SMTP, a line holding only "." ends the DATA section, so it must come last.
    msg.append("This is a test alert from the dmv." + CRLF + "." + CRLF);

    try
    {
      writer.write(msg.toString());
      writer.flush();
    }
    catch (IOException e)
    {
      // A failed write or flush gives code 3 instead of an exception.
      return 3;
    }

    return 0;
  }
}
