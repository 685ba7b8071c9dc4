/*
 * Checks the client's local HTTP and SOCKS proxy listeners end to end: a small HTTP server that
 * answers with its request URI and an echo server are the targets, reached through the tunnel
 * server. Each test starts a client with a proxy rule, waits for its listening line, then connects
 * with the platform's own proxy support or with raw bytes. The cases cover credentials on the
 * pipe, compression, refusal under the free setting, and the error answers for failed pipes and
 * bad requests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The local HTTP and SOCKS proxies of HttpsTunnel, against the stand-in set to "pro". */
class ProxyListenThreadTest
{
   /**
    * Set once in targets and shared by every test.
    */
   static int web, echo;

   @BeforeAll
   static void targets() throws IOException
   {
      HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      hs.createContext("/", ex -> {
         // The body names the request URI, path and query, so a test sees which request line
         // reached the server after the proxy rewrote it.
         byte[] b = ("page " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
         ex.sendResponseHeaders(200, b.length);
         ex.getResponseBody().write(b);
         ex.close();
      });
      hs.start();
      web = hs.getAddress().getPort();
      echo = Tunnels.echoServer();
   }

   @AfterEach
   void stop()
   {
      Tunnels.stopAll();
   }

   /** Starts the client with a proxy listener of the type on a free port, and returns the port. */
   private static int proxy(TunnelServer ts, String type, String... flags) throws Exception
   {
      // Flags go first, then the server and a rule of the given type on a free port.
      int port = Tunnels.freePort();
      String[] args = new String[flags.length + 2];
      System.arraycopy(flags, 0, args, 0, flags.length);
      args[flags.length] = "localhost:" + ts.port;
      args[flags.length + 1] = type + ":" + port;
      Tunnels.run("", args).await("proxy listening on port " + port);
      return port;
   }

   private static HttpURLConnection get(Proxy.Type type, int port, String url) throws IOException
   {
      // The platform connects to the local proxy itself, sending an absolute URL to an HTTP proxy
      // or a SOCKS handshake to a SOCKS one.
      return (HttpURLConnection)new URL(url).openConnection(
         new Proxy(type, new InetSocketAddress("localhost", port)));
   }

   private static String read(HttpURLConnection con) throws IOException
   {
      return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
   }

   /** Sends a CONNECT to the HTTP proxy, reads the answer's head and returns its status line. */
   private static String connect(Socket s, String target) throws IOException
   {
      s.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      // readLine takes single bytes from the socket, so wrapping the stream anew for each header
      // line loses nothing; the loop skips lines up to the blank one that ends the head.
      String status = new DataInputStream(s.getInputStream()).readLine();
      while(!new DataInputStream(s.getInputStream()).readLine().isEmpty());
      return status;
   }

   @Test
   void httpProxyServesGetAndConnectAtOnce() throws Exception
   {
      TunnelServer ts = Tunnels.server("u", "p", "pro");
      int port = proxy(ts, "h", "-user", "u", "-pass", "p");

      // A second GET runs at the same time, so two connections are served by separate threads.
      CompletableFuture<String> other = CompletableFuture.supplyAsync(() -> {
         try
         {
            return read(get(Proxy.Type.HTTP, port, "http://localhost:" + web + "/other?x=1"));
         }
         catch(IOException e)
         {
            return e.toString();
         }
      });
      // The path arrives as /a/b because the absolute URL was cut to its path form before the
      // request was carried.
      assertEquals("page /a/b", read(get(Proxy.Type.HTTP, port, "http://localhost:" + web + "/a/b")));
      assertEquals("page /other?x=1", other.get());

      Socket s = new Socket("localhost", port);
      // After the 200 the same socket carries raw bytes to the echo server.
      assertEquals("HTTP/1.0 200 Connection established", connect(s, "localhost:" + echo));
      assertEquals("through", Tunnels.echo(s, "through"));
   }

   @Test
   void socksProxyReachesHostsByNameAndAddress() throws Exception
   {
      int port = proxy(Tunnels.server(null, null, "pro"), "s");
      Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("localhost", port));

      Socket byName = new Socket(socks);
      // An unresolved address makes the platform send the name, address type 3; the next connect
      // sends a 4-byte IPv4 address, type 1.
      byName.connect(InetSocketAddress.createUnresolved("localhost", echo));
      assertEquals("by name", Tunnels.echo(byName, "by name"));
      Socket byAddress = new Socket(socks);
      byAddress.connect(new InetSocketAddress("127.0.0.1", echo));
      assertEquals("by address", Tunnels.echo(byAddress, "by address"));
   }

   @Test
   void proxiesWithoutCredentialsAreRefusedByAServerThatWantsThem() throws Exception
   {
      TunnelServer ts = Tunnels.server("u", "p", "pro");
      // Listeners started with the hp and sp rules open their pipes without credentials here,
      // although -user and -pass are given, so a server that wants credentials refuses them.
      int http = proxy(ts, "hp", "-user", "u", "-pass", "p");
      // The failed pipe gives 502 Bad Gateway, and the printed reason is the 401 message.
      assertEquals(502, get(Proxy.Type.HTTP, http, "http://localhost:" + web + "/").getResponseCode());
      Tunnels.last().await("Connection failed: : You are not authenticated");
      int socks = proxy(ts, "sp", "-user", "u", "-pass", "p");
      Socket s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("localhost", socks)));
      // The SOCKS listener replies general failure and closes, so the connect throws.
      assertThrows(IOException.class, () -> s.connect(InetSocketAddress.createUnresolved("localhost", echo)));

      // A server that asks for no credentials lets the same kind of listener through.
      int open = proxy(Tunnels.server(null, null, "pro"), "hp");
      assertEquals("page /", read(get(Proxy.Type.HTTP, open, "http://localhost:" + web + "/")));
   }

   @Test
   void compressedProxyBytesArriveWhole() throws Exception
   {
      // 30000 repeats of an 8-character text, 240000 bytes, cross many reads of the 8192-byte copy
      // buffer through the zlib streams.
      int port = proxy(Tunnels.server(null, null, "pro"), "h", "-compress");
      Socket s = new Socket("localhost", port);
      assertEquals("HTTP/1.0 200 Connection established", connect(s, "localhost:" + echo));
      String big = "proxied ".repeat(30000);
      assertEquals(big, Tunnels.echo(s, big));
   }

   @Test
   void freeEditionRefusesTheProxies() throws Exception
   {
      TunnelServer ts = Tunnels.server(null, null, "free");
      // Under the free setting each proxy type makes the client print the warning and exit with 1.
      for(String type : new String[] {"h", "s"})
         assertTrue(Tunnels.run("", "localhost:" + ts.port, type + ":0").exit(1)
                    .contains("Warning: No proxy support in the free"));
   }

   @Test
   void failedPipesAndBadRequestsGetErrorAnswers() throws Exception
   {
      TunnelServer ts = Tunnels.server(null, null, "pro");
      int closed = Tunnels.freePort();
      int http = proxy(ts, "h");
      // Nothing listens on the closed port, so the pipe fails and the HTTP proxy answers 502.
      assertEquals(502, get(Proxy.Type.HTTP, http, "http://localhost:" + closed + "/").getResponseCode());
      Socket plain = new Socket("localhost", http);
      plain.getOutputStream().write("GET /relative HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      assertEquals("HTTP/1.0 400 Bad Request", new DataInputStream(plain.getInputStream()).readLine());

      int socks = proxy(ts, "s");
      Socket refused = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("localhost", socks)));
      // The SOCKS listener sends general failure for the failed pipe, which the platform turns
      // into an exception.
      assertThrows(IOException.class, () -> refused.connect(new InetSocketAddress("127.0.0.1", closed)));
      // A BIND request: the proxy answers "command not supported".
      Socket bind = new Socket("localhost", socks);
      bind.getOutputStream().write(new byte[] {5, 1, 0, 5, 2, 0, 1, 127, 0, 0, 1, 0, 80});
      // The first two bytes are the greeting reply, 5 then 0; the next two start the request
      // reply, 5 then 7, command not supported, sent once the port has been read.
      assertEquals("5 0 5 7", bind.getInputStream().read() + " " + bind.getInputStream().read() + " " +
                   bind.getInputStream().read() + " " + bind.getInputStream().read());
   }
}
