package zaltevo.dmv;

import zaltevo.trace.Trace;
import zaltevo.v0914api00.shared.BackgroundTask;
import zaltevo.v0914api00.shared.BackgroundTaskComplete;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;

/**
 * Opens one SMTP session to port 25 and walks HELO, MAIL FROM, RCPT TO, DATA and QUIT in order.
 * Any step that fails is reported as a TestNotifyException carrying the numeric error code.
 */
class SMTPTestNotifyThread extends BackgroundTask
{
  private static final int RETURN_CODE_OK = 0;
  private static final int RETURN_CODE_FAILED = -1;
  static final String LOOP_BACK_STR = "127.0.0.1";

  private static final int SMTP_PORT = 25;
  private static final String CRLF = "\r\n";

  // SMTP command states, used to interpret the server reply
  private static final int SMTP_STATE_HELO = 0;
  private static final int SMTP_STATE_MAIL_FROM = 1;
  private static final int SMTP_STATE_RCPT_TO = 2;
  private static final int SMTP_STATE_DATA = 3;
  private static final int SMTP_STATE_QUIT = 4;
  private static final int SMTP_STATE_RSET = 5;

  private BufferedReader m_Reader = null;
  private BufferedWriter m_Writer = null;
  private Socket m_SMTPSocket = null;
  private AlertManager m_TheAlertManager = null;
  private String m_SMTPHeloHostIPStr = null;
  private SMTPMsgPackager m_MessagePackager = null;
  private String m_MailServerName = null;
  private InetAddress m_MailServerIP = null;
  
  SMTPTestNotifyThread (SMTPMsgPackager msgPackager, BackgroundTaskComplete bgtComplete, AlertManager alertMgr, String mailServerName)
  {
    super (bgtComplete);
    m_MessagePackager = msgPackager;
    m_TheAlertManager = alertMgr;
    m_MailServerName = mailServerName;

    
    // Use the dmv host IP address as the HELO host.  If the dmv host
    // isn't available, fall back to the loopback address.
    if (AlertManager.m_LocalDMVHostIP != null)
      m_SMTPHeloHostIPStr = AlertManager.m_LocalDMVHostIP.getHostAddress();
    else
      m_SMTPHeloHostIPStr = LOOP_BACK_STR;
  }

  /**
   * The from address must be non-empty, or code 17 is thrown before any connection is made. A
   * failed connection throws the code from setUpTraffic. Each command only runs if the one before
   * returned OK.
   */
  public void performOp() throws Exception
  {
      int setUpErrorCode = RETURN_CODE_OK; 
      int errorCode = RETURN_CODE_OK;

      // If the user never designated a mail server on the config page,
      // then let the code use the current dmv host as the 
      // mail server.  It may fail, it may succeed (depending on
      // if the current host acts as the mailhost).  Otherwise if the
      // user designated a mail server string, then go get the right
      // IP for it.
      if (m_MailServerName == null || m_MailServerName.length() == 0)
        m_MailServerIP = AlertManager.m_LocalDMVHostIP;
      else
        m_MailServerIP = InetAddress.getByName(m_MailServerName); 
      
      if ((m_MessagePackager.getFromAddressString() != null) && 
          (m_MessagePackager.getFromAddressString().length() != 0))
      {
        // set up initial internet connection and streams
        setUpErrorCode = setUpTraffic();
      
        if (setUpErrorCode == RETURN_CODE_OK)
        {
          Trace.println (43, "SMTPTestNotifyThread -- HeloHost: "+m_SMTPHeloHostIPStr);
          
          try
          {
            // Process the HELO
            errorCode = writeMsgElement(SMTP_STATE_HELO, "HELO " + m_SMTPHeloHostIPStr);
            if(errorCode == RETURN_CODE_OK)
            {
              // Process the MAIL FROM
              errorCode = writeMsgElement(SMTP_STATE_MAIL_FROM, "MAIL FROM: " + m_MessagePackager.getFromAddressString());
              if(errorCode == RETURN_CODE_OK)
              {
                  // Process the RCPT TO.  We get the alert setting objects and
                  // from that we get the RCPT TO to use.  Iterate all and send
                  // each RCPT as we go.
                  Iterator allAlertSettings = m_MessagePackager.getAllAlertSettings().iterator();
                  String cmdStrToSend = null;
                  
                  while (allAlertSettings.hasNext())
                  {
                    SMTPAlertSetting nextSetting = (SMTPAlertSetting) allAlertSettings.next();
                    cmdStrToSend = "RCPT TO: " + nextSetting.getDestination();
                    
                    errorCode = writeMsgElement(SMTP_STATE_RCPT_TO, cmdStrToSend);
                    if (errorCode != RETURN_CODE_OK)
                    {
                      if (Trace.isTracing(79))
                        Trace.println (79, "Failed to send alert email to recipient : " + cmdStrToSend);
                      
                      throw new TestNotifyException(errorCode);
                    }
                  }
                  
                  // Process the DATA command
                  errorCode = writeMsgElement(SMTP_STATE_DATA, "DATA");
		          if(errorCode == RETURN_CODE_OK)
                  {
		              // Send actual mail msg itself
		              errorCode = m_MessagePackager.sendTestMail(m_Writer);
                      
                      // Codes 3, 5 and 6 are passed through as they are. Any other nonzero result
                      // from sendTestMail is reported as code 0.
                      if (errorCode == 3 || errorCode == 5 || errorCode == 6)
                        throw new TestNotifyException(errorCode);
                      else if (errorCode != RETURN_CODE_OK)
                      {
                        Trace.println(79, "UNKNOWN_ERROR from writeMsgElement");
                        throw new TestNotifyException(0);
                      }
                  }
                  else
                    throw new TestNotifyException(errorCode);
                  
                  // All good thus far so call the final QUIT
                  callQuit();
              }
              else
                throw new TestNotifyException(errorCode);
            }
            else if (errorCode == 5)
            {
              // The mail server closed the connection on the HELO
              if (m_MailServerName != null && m_MailServerName.length() != 0)
                throw new TestNotifyException(13);
              else
                throw new TestNotifyException(14);
            }
            else
              throw new TestNotifyException(errorCode);
          }
          finally
          {
	      	// This cleanup runs on success and on every failure above.
	      	// The writer is flushed here but never closed.
	      	if(m_SMTPSocket != null)
			{
		  		try
		  		{
			  		m_SMTPSocket.close();
		  		} catch(IOException e)
		  		{
		      		// at this point, who cares??
		  		}
            }
	
      		if(m_Reader != null)
			{
		  		try
		  		{
			  		m_Reader.close();
			  	} 
                catch(IOException e)
		  		{
			  		// at this point, who cares??
		  		}
	    	}

	    	if (m_Writer != null)
	  		{
				try
	  			{	
	    			m_Writer.flush();
	  			} 
                catch (IOException e)
	  			{
	    			// at this point, who cares??
				}
			}
          }
        }
        else
          throw new TestNotifyException(setUpErrorCode);
      }
      else
      {
          // this is an error, the mail from must not be null in our case
          throw new TestNotifyException(17);
      }
  }

  private int setUpTraffic()
  {
    try
    {
      // Failing to connect gives 14 when the local host was used as the mail server and 1 when a
      // named server was used.
      m_SMTPSocket = new Socket(m_MailServerIP, SMTP_PORT);
    } 
    catch (IOException e)
    {
      // Could not connect to the mail server.  Report whether the default
      // host (the dmv host) or a user designated mail server was used.
      if (m_MailServerName == null || m_MailServerName.length() == 0)
        return 14;
      else
        return 1;
    }
    
    try
    {
      // ISO-8859-1 maps each byte to one char, so command and reply text passes through unchanged.
      // Unsupported encoding gives 2 and a stream failure gives 16.
      m_Reader = new BufferedReader(new InputStreamReader(m_SMTPSocket.getInputStream(), "ISO-8859-1"));
      m_Writer =  new BufferedWriter(new OutputStreamWriter(m_SMTPSocket.getOutputStream(), "ISO-8859-1"));
    } 
    catch (UnsupportedEncodingException e)
    {
      return 2;
    }
    catch (IOException e)
    {
      return 16;
    }

    return RETURN_CODE_OK;
  }
  
  /**
   * Reads one reply line and checks it against the code expected for smtpState. Returns 0 on
   * success. A read failure or end of stream gives 5, a reply starting 451 gives 6, and one
   * starting 500 gives 7. Otherwise a bad reply gives 8, or 9 for RCPT TO.
   */
  private int checkForRC(int smtpState)
  { 
    String status = null;

    try
    {
      status = m_Reader.readLine();
    } 
    catch (IOException e)
    {
      return 5;
    }

    if (status != null)
    {
      // Only a code at the very start of the line counts, so "451" found elsewhere in the text
      // does not match.
      if (status.indexOf("451") == 0)
        return 6;
      
      if (status.indexOf("500") == 0)
        return 7;
    }
    else
      return 5;

    switch (smtpState)
    {
        // The first read in the HELO state also picks up the 220 greeting, because nothing reads
        // it after connecting. "220-x" continuation lines are skipped first, then "220" lines,
        // until the HELO reply arrives.
        case SMTP_STATE_HELO:
            // Skip continuation lines of a multi-line reply
            while(status.indexOf("-") == 3)
            {
                try
                {
                    status = m_Reader.readLine();
                } 
                catch (IOException e)
                {
                	// Resetting here sends RSET and QUIT over the same reader, which calls
                	// checkForRC again for those states.
                	doAReset();
                    return 5;
                }
                
                if(status == null)
                {
                	doAReset();
                    return 5;
                }
            }

            // Skip greeting lines
            while(status.indexOf("220") == 0)
            {
                try
                {
                    status = m_Reader.readLine();
                } 
                catch (IOException e)
                {
                	doAReset();
                    return 5;
                }

                if(status == null)
                {
                	doAReset();
                    return 5;
                }
            }

            if(status.startsWith("250"))
                return RETURN_CODE_OK;

            doAReset();
            return 8;
                
        case SMTP_STATE_MAIL_FROM:
            if(status.startsWith("250"))
                return RETURN_CODE_OK;

            doAReset();
            return 8;

        case SMTP_STATE_RCPT_TO:
            if(status.startsWith("250"))
                return RETURN_CODE_OK;

            doAReset();
            
            return 9;

        case SMTP_STATE_DATA:
            if(status.startsWith("354"))
                return RETURN_CODE_OK;

            doAReset();
            return 8;

        // No reply check is done for QUIT. Its reply is read and always treated as OK.
        case SMTP_STATE_QUIT:
            break;

        case SMTP_STATE_RSET:
        	// If RSET is refused, it still falls through to OK, so doAReset never reports failure.
        	if(status.startsWith("250"))
                return RETURN_CODE_OK;
            break;

        default:
            return RETURN_CODE_FAILED; 
    }

    return RETURN_CODE_OK;
  }

  /**
   * Write results from RSET and QUIT are ignored. This keeps a failed reset from hiding the
   * original error code.
   */
  private void doAReset()
  {
	  // send off a reset and then call quit
	  writeMsgElement(SMTP_STATE_RSET, "RSET");
	  callQuit();
  }

  private void callQuit()
  {
	  writeMsgElement(SMTP_STATE_QUIT, "QUIT");
  }

  /**
   * A failed write gives code 3, but that result is dropped here and the reply is read anyway.
   */
  private int writeMsgElement(int smtpOp, String cmd)
  {
    // Issue the cmd, then check the return code
    writeMsgElement(cmd);
    return checkForRC(smtpOp);
  }

  private int writeMsgElement(String cmd)
  {
    try
    {
      // SMTP lines must end in CRLF whatever the platform line separator is. The flush sends the
      // command before the reply is read.
      m_Writer.write(cmd + CRLF);
      m_Writer.flush();
    } 
    catch (IOException e)
    {
      return 3;
    }

    return RETURN_CODE_OK;
  }
}
