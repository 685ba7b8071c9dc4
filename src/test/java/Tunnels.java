import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What the tests share: the stand-in server, a local echo server and the client as a user runs it. */
class Tunnels
{
   /**
    * Kept in start order; last() reads the tail, and stopAll() empties the list.
    */
   static final List<Client> started = new ArrayList<>();

   static TunnelServer server(String user, String pass, String edition) throws Exception
   {
      TunnelServer ts = new TunnelServer();
      ts.port = 0;
      ts.user = user;
      ts.pass = pass;
      ts.edition = edition;
      // Port 0 lets start bind any free port, and the port it actually bound is stored back so
      // tests can connect to it.
      ts.port = ts.start();
      return ts;
   }

   /** A local server that sends back all it reads. */
   static int echoServer() throws IOException
   {
      ServerSocket ss = new ServerSocket(0);
      // The accept loop ends silently once accept throws; each connection copies its input back to
      // its output until the peer closes.
      Thread t = new Thread(() -> {
         try
         {
            for(;;)
            {
               Socket s = ss.accept();
               new Thread(() -> {
                  try(s)
                  {
                     s.getInputStream().transferTo(s.getOutputStream());
                  }
                  catch(IOException e)
                  {
                  }
               }).start();
            }
         }
         catch(IOException e)
         {
         }
      });
      // A daemon thread, so the endless accept loop does not keep the test JVM alive.
      t.setDaemon(true);
      t.start();
      return ss.getLocalPort();
   }

   static int freePort() throws IOException
   {
      // The socket is closed before the port is returned, so it is free when checked but may be
      // taken again before use.
      try(ServerSocket ss = new ServerSocket(0))
      {
         return ss.getLocalPort();
      }
   }

   /** Sends text through a connection on the port and reads as many bytes back. */
   static String echo(Socket s, String text) throws IOException
   {
      try(s)
      {
         // A 10-second timeout makes a missing reply throw instead of hanging the test.
         s.setSoTimeout(10000);
         s.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
         return new String(s.getInputStream().readNBytes(text.length()), StandardCharsets.UTF_8);
      }
   }

   static String echo(int port, String text) throws IOException
   {
      return echo(new Socket("localhost", port), text);
   }

   /** The command-line client, run as a user runs it, with the given standard input. */
   static Client run(String input, String... args) throws IOException
   {
      List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
         "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
         "-Djavax.net.ssl.trustStorePassword=changeit", "-cp", "target/classes", "HttpsTunnel"));
      cmd.addAll(List.of(args));
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      // Closing standard input after writing gives the client end of input.
      try(OutputStream in = p.getOutputStream())
      {
         in.write(input.getBytes(StandardCharsets.UTF_8));
      }
      started.add(new Client(p));
      return last();
   }

   static Client last()
   {
      return started.get(started.size() - 1);
   }

   static void stopAll()
   {
      started.forEach(c -> c.process.destroyForcibly());
      started.clear();
   }

   static class Client
   {
      final Process      process;
      final StringBuffer out = new StringBuffer();
      final Thread       reader;

      Client(Process p)
      {
         process = p;
         reader = new Thread(() -> {
            try(InputStream in = p.getInputStream())
            {
               // Each byte becomes one char, and the StringBuffer is synchronized because await
               // reads it while this thread appends.
               for(int c; (c = in.read()) >= 0; )
                  out.append((char)c);
            }
            catch(IOException e)
            {
            }
         });
         reader.start();
      }

      /** Waits until the output holds the text. */
      Client await(String text) throws InterruptedException
      {
         // Polls at most 200 times at 50 ms, so it waits about 10 seconds before failing.
         for(int i = 0; i < 200 && out.indexOf(text) < 0; i++)
            Thread.sleep(50);
         assertTrue(out.indexOf(text) >= 0, "expected '" + text + "' in:\n" + out);
         return this;
      }

      /** Waits for the program to end; returns its exit code and its whole output. */
      String exit(int code) throws InterruptedException
      {
         assertTrue(process.waitFor(20, TimeUnit.SECONDS), "still running:\n" + out);
         // Joining the reader first means the exit-code message shows the whole output.
         reader.join(5000);
         assertTrue(process.exitValue() == code, "exit " + process.exitValue() + ":\n" + out);
         return out.toString();
      }
   }
}
