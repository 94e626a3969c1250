/*
 * Exercises the test alert sender against local SMTP peers on loopback port 25 and checks the
 * error code handed to the completion callback. It checks the printed outcome, the delivered
 * mails, and the codes expected for each failed exchange. A real in-process SMTP server covers the
 * normal and recipient-rejection paths, and a hand-scripted socket peer covers the reply-code
 * paths.
 */
package zaltevo.dmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

public class SMTPTestNotifyThreadTest
{
  private static Wiser startWiser(Wiser.Accepter accepter)
  {
    Wiser w = Wiser.accepter(accepter).server(SMTPServer.port(25).bindAddress(InetAddress.getLoopbackAddress()));
    w.start();
    return w;
  }

  /** Runs the thread as the program joins it and returns the error code handed to the callback, or -1. */
  private static int send(String mailServer, String from, String... to) throws Exception
  {
    List<SMTPAlertSetting> settings = new ArrayList<>();
    for (String t : to)
      settings.add(new SMTPAlertSetting(t));
    // The lambda can only capture an effectively final local, so the exception travels through a
    // one-slot array; join makes the worker thread's write visible here.
    Exception[] handed = new Exception[1];
    SMTPTestNotifyThread t = new SMTPTestNotifyThread(new SMTPMsgPackager(from, settings),
        task -> handed[0] = task.getException(), new AlertManager(), mailServer);
    t.start();
    t.join();
    // A success yields -1, while any exception other than TestNotifyException would fail this
    // cast.
    return handed[0] == null ? -1 : ((TestNotifyException) handed[0]).getErrorCode();
  }

  @Test
  public void mainSendsTheTestMailToEveryRecipient() throws Exception
  {
    Wiser w = startWiser((from, to) -> true);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try
    {
      // Autoflush keeps the lines main prints in the buffer, and the finally block restores the
      // real stream even when main throws.
      System.setOut(new PrintStream(printed, true));
      AlertManager.main(new String[] {"localhost", "dmv@example.test", "ops@example.test", "oncall@example.test"});
    }
    finally
    {
      System.setOut(out);
      w.stop();
    }
    String lines = printed.toString();
    assertTrue(lines, lines.contains(VersionStamp.getBuildTime()));
    assertTrue(lines, lines.contains(zaltevo.v0914api00.sam.VersionStamp.getBuildTime()));
    assertTrue(lines, lines.contains("Test alert mail sent"));
    // Two recipients are expected to produce two delivered messages, in the same order as the
    // arguments.
    assertEquals(2, w.getMessages().size());
    assertEquals("ops@example.test", w.getMessages().get(0).getEnvelopeReceiver());
    assertEquals("oncall@example.test", w.getMessages().get(1).getEnvelopeReceiver());
    for (WiserMessage m : w.getMessages())
    {
      assertEquals("dmv@example.test", m.getEnvelopeSender());
      assertTrue(new String(m.getData(), "ISO-8859-1").contains("Subject: dmv test alert\r\n"));
    }
  }

  @Test
  public void errorPaths() throws Exception
  {
    // No server is listening here, and the test expects 17 for an empty from address and 1 for a
    // non-empty one.
    assertEquals(17, send("localhost", "", "ops@example.test"));
    assertEquals(1, send("localhost", "dmv@example.test", "ops@example.test"));
    // This static field is shared, so the loopback address stays set for every later test in this
    // JVM.
    AlertManager.m_LocalDMVHostIP = InetAddress.getLoopbackAddress();
    assertEquals(14, send("", "dmv@example.test", "ops@example.test"));
    // One rejected recipient is expected to give code 9, and no message is delivered to the
    // accepted one either.
    Wiser w = startWiser((from, to) -> !to.equals("nobody@example.test"));
    try
    {
      assertEquals(9, send("localhost", "dmv@example.test", "ops@example.test", "nobody@example.test"));
    }
    finally
    {
      w.stop();
    }
    assertEquals(0, w.getMessages().size());
  }

  /** A peer on loopback port 25 that greets, then answers each command line with the next reply. */
  private static int sendToScriptedPeer(String... replies) throws Exception
  {
    ServerSocket server = new ServerSocket(25, 1, InetAddress.getLoopbackAddress());
    Thread peer = new Thread(() -> {
      try (Socket s = server.accept())
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
        Writer out = new OutputStreamWriter(s.getOutputStream(), "ISO-8859-1");
        out.write("220 peer\r\n");
        out.flush();
        for (String reply : replies)
        {
          // A null line means the client closed the connection, so the peer stops replying.
          if (in.readLine() == null)
            break;
          out.write(reply + "\r\n");
          out.flush();
        }
      }
      catch (Exception e)
      {
        // the client went away
      }
    });
    peer.start();
    try
    {
      return send("localhost", "dmv@example.test", "ops@example.test");
    }
    finally
    {
      // Closing the listening socket unblocks accept when the client never connected, so the join
      // cannot hang.
      server.close();
      peer.join();
    }
  }

  @Test
  public void replyRules() throws Exception
  {
    // Each case greets with 220, then answers the client's command lines in turn; the expected
    // code depends on which reply first breaks the exchange.
    assertEquals(6, sendToScriptedPeer("250 hi", "451 later"));
    assertEquals(7, sendToScriptedPeer("250 hi", "500 what"));
    // With no scripted replies the peer closes right after its greeting, and the test expects 13.
    assertEquals(13, sendToScriptedPeer());
    assertEquals(8, sendToScriptedPeer("250 hi", "250 ok", "250 ok", "554 no"));
  }
}
