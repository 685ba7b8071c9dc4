/*
 * Runs the command-line client against a local tunnel server and checks what it prints, how it
 * exits, and whether bytes come back through its tunnels from an echo server. Tunnels.run starts
 * the client with the given console input and arguments; await waits for a printed line, and exit
 * waits for the end with a code and returns the output. Every test stops all started clients and
 * servers afterwards. The last tests call LoginKey and HttpsPipe.decodeError directly, the latter
 * on connections made to look already answered.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import barracuda.authentication.LoginKey;
import barracuda.pipe.HttpsPipe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The command-line client's tunnels against the stand-in tunnel server. */
class HttpsTunnelTest
{
   @AfterEach
   void stop()
   {
      // Clients and servers from one test would otherwise keep their ports and threads into the
      // next.
      Tunnels.stopAll();
   }

   /** Starts the client with a tunnel to the echo server and checks that it carries bytes. */
   private static void tunnelWorks(TunnelServer ts, String input, String... flags) throws Exception
   {
      int echo = Tunnels.echoServer(), local = Tunnels.freePort();
      List<String> args = new ArrayList<>(List.of(flags));
      // Flags come first, then the server and one t: rule; waiting for the listening line makes
      // sure the local port is bound before the echo connects.
      args.addAll(List.of("localhost:" + ts.port, "t:" + local + ":localhost:" + echo));
      Tunnels.run(input, args.toArray(new String[0])).await("Tunnel server listening on port " + local);
      assertEquals("ping", Tunnels.echo(local, "ping"));
   }

   @Test
   void tunnelsCarryConnectionsOneAfterAnotherAndAtOnce() throws Exception
   {
      TunnelServer ts = Tunnels.server(null, null, "free");
      int echo = Tunnels.echoServer(), local = Tunnels.freePort(), bound = Tunnels.freePort();
      // The second rule names a local bind address, localhost, before the port; without -compress
      // the client reports compression disabled.
      Tunnels.run("", "localhost:" + ts.port, "t:" + local + ":localhost:" + echo,
                  "t:localhost:" + bound + ":127.0.0.1:" + echo)
         .await("Binding to address localhost:" + bound).await("Compression disabled.");

      assertEquals("first", Tunnels.echo(local, "first"));
      assertEquals("second", Tunnels.echo(bound, "second"));
      // Five echoes run at once on the same local port, each on its own accepted connection, and
      // each must get back exactly its own text.
      List<CompletableFuture<String>> all = new ArrayList<>();
      for(int i = 0; i < 5; i++)
      {
         String text = "at once " + i;
         all.add(CompletableFuture.supplyAsync(() -> {
            try
            {
               return Tunnels.echo(local, text);
            }
            catch(IOException e)
            {
               return e.toString();
            }
         }));
      }
      for(int i = 0; i < 5; i++)
         assertEquals("at once " + i, all.get(i).get());
   }

   @Test
   void givenCredentialsAreSentOnTheCheckAndEveryTunnelAndWrongOnesFail() throws Exception
   {
      TunnelServer ts = Tunnels.server("u", "p", "free");
      tunnelWorks(ts, "", "-user", "u", "-pass", "p");

      // With a wrong password the check fails before any tunnel opens; the client exits with 1 and
      // prints the 401 message.
      String out = Tunnels.run("", "-user", "u", "-pass", "wrong", "localhost:" + ts.port, "t:0:localhost:1")
         .exit(1);
      assertTrue(out.contains("You are not authenticated"), out);
   }

   @Test
   void credentialsAskedOnTheConsoleAreKeptForTheTunnels() throws Exception
   {
      // No flags: the user and password are read from the console input, and the tunnel
      // connections then reuse them.
      tunnelWorks(Tunnels.server("u", "p", "free"), "u\np\n");
   }

   @Test
   void sessionKeyGivesTheCredentials() throws Exception
   {
      TunnelServer ts = Tunnels.server("u", "p", "free");
      // -session passes the key the server was set to accept; no user or password is given.
      ts.session = "KEY1";
      tunnelWorks(ts, "", "-session", "KEY1");
   }

   @Test
   void compressionCarriesDataWholeAndIsOffForOldServers() throws Exception
   {
      TunnelServer ts = Tunnels.server(null, null, "free");
      int echo = Tunnels.echoServer(), local = Tunnels.freePort();
      Tunnels.run("", "-compress", "localhost:" + ts.port, "t:" + local + ":localhost:" + echo)
         .await("Compression enabled.");
      // 20000 repeats of a 16-character text make 320000 bytes, many 8192-byte buffers, so the
      // zlib streams must flush and inflate across reads.
      String big = "compressed data ".repeat(20000);
      assertEquals(big, Tunnels.echo(local, big));

      TunnelServer old = Tunnels.server(null, null, "free");
      // A server reporting minor version 5 makes the client turn -compress off.
      old.minor = "5";
      Tunnels.run("", "-compress", "localhost:" + old.port, "t:0:localhost:" + echo)
         .await("Compression disabled.");
   }

   @Test
   void serverIsReachedThroughAnUpstreamHttpOrSocksProxy() throws Exception
   {
      // The server is set to pro so the client may open proxy listeners; this first client's h:
      // and s: listeners then serve as upstream proxies for the next two.
      TunnelServer ts = Tunnels.server(null, null, "pro");
      int http = Tunnels.freePort(), socks = Tunnels.freePort();
      Tunnels.run("", "localhost:" + ts.port, "h:" + http, "s:" + socks).await("Compression");

      // -ssl names an HTTP proxy and -socks a SOCKS proxy through which the client reaches the
      // server.
      tunnelWorks(ts, "", "-ssl", "localhost:" + http);
      tunnelWorks(ts, "", "-socks", "localhost:" + socks);
   }

   @Test
   void inputErrorsStopTheProgram() throws Exception
   {
      TunnelServer ts = Tunnels.server(null, null, "free");
      String host = "localhost:" + ts.port;
      // No arguments print the usage, and the client exits with 1.
      assertTrue(Tunnels.run("").exit(1).contains("Usage: HttpsTunnel"));
      assertTrue(Tunnels.run("", host, "t:70000:localhost:1").exit(1)
                 .contains("t:70000:localhost:1: Invalid port number: 70000"));
      // A t: rule needs a remote host and a port; with only one of them the rule is reported as an
      // incorrect proxy.
      assertTrue(Tunnels.run("", host, "t:1:localhost").exit(1).contains("Incorrect proxy: t:1:localhost"));
      assertTrue(Tunnels.run("", host, "x:1").exit(1).contains("Unknown tunnel type 'x' in x:1"));
      assertTrue(Tunnels.run("", "-fast", host, "t:0:localhost:1").exit(1).contains("Unknown flag -fast"));
      // A free port with nothing listening makes the server unreachable.
      int closed = Tunnels.freePort();
      assertTrue(Tunnels.run("", "localhost:" + closed, "t:0:localhost:1").exit(1)
                 .contains("Cannot connect to 'localhost:" + closed + "'"));
   }

   @Test
   void loginKeyIsPutFirstInLaterUrlsToTheSameHost() throws Exception
   {
      // updateKey takes the key parameter from this URL's query; later URLs to keyhost get it as
      // their first parameter on any port, and URLs to other hosts stay as they are.
      LoginKey.updateKey((HttpURLConnection)new URL("https://keyhost:1/_td_/a/1/?x=1&z9ZAqJtI=K9")
                         .openConnection());
      assertEquals("https://keyhost:2/_td_/b/2/?z9ZAqJtI=K9&compress=true",
                   LoginKey.createURL(new URL("https://keyhost:2/_td_/b/2/?compress=true")).toString());
      assertEquals("https://keyhost/_td_/?z9ZAqJtI=K9",
                   LoginKey.createURL(new URL("https://keyhost/_td_/")).toString());
      assertEquals("https://other/_td_/", LoginKey.createURL(new URL("https://other/_td_/")).toString());
   }

   /** A connection that has already answered with the code and error body. */
   private static HttpURLConnection answered(int code) throws IOException
   {
      // Only the response code and error body are overridden, and connect and disconnect do
      // nothing, so decodeError reads them without any network.
      return new HttpURLConnection(new URL("https://localhost/_td_/")) {
         public int getResponseCode()
         {
            return code;
         }

         public InputStream getErrorStream()
         {
            return new ByteArrayInputStream("no route".getBytes());
         }

         public void connect()
         {
         }

         public void disconnect()
         {
         }

         public boolean usingProxy()
         {
            return false;
         }
      };
   }

   @Test
   void pipeErrorsAreDecodedByResponseCode() throws Exception
   {
      IOException e = new IOException("reset");
      // Codes 401, 403 and 407 get fixed messages, others show the code and error body, and a 200
      // falls back to the exception's message.
      assertEquals(": You are not authenticated", HttpsPipe.decodeError(answered(401), e));
      assertEquals(": You are not authorized to access the resource", HttpsPipe.decodeError(answered(403), e));
      assertEquals(": You are not authenticated/authorized by proxy", HttpsPipe.decodeError(answered(407), e));
      assertEquals("Server returned HTTP response code 502: no route", HttpsPipe.decodeError(answered(502), e));
      assertEquals(": reset", HttpsPipe.decodeError(answered(200), e));
   }
}
