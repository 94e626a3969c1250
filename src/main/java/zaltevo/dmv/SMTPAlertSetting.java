package zaltevo.dmv;

/**
 * One recipient of the alert mail.
 */
class SMTPAlertSetting
{
  private String m_Destination = null;

  /**
   * The destination is stored as given and becomes one To header.
   */
  SMTPAlertSetting (String destination)
  {
    m_Destination = destination;
  }

  String getDestination()
  {
    return m_Destination;
  }
}
