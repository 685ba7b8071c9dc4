/*
 * STAND-IN for the remote tunnel server, a program this project cannot have. It answers what the
 * client (HttpsTunnel, HttpsPipe) asks of it, and really relays bytes:
 *
 *   java stubs/TunnelServer.java [-port N] [-user U -pass P] [-session KEY] [-version MAJOR.MINOR]
 *
 * HTTPS on -port (8443) with the keystore stubs/tunnelserver.p12 (password changeit), run from the
 * project's root. One request per connection:
 *   HEAD /_td_/                 the server check: version and edition headers
 *   HEAD /_td_/?z9ZAqJtI=KEY    the -session lookup: USERNAME and PASSWORD
 *   GET  /_td_/HOST/PORT/       a pipe: connects to HOST:PORT, answers 200, the marker 28040277,
 *                               then relays both ways (zlib each way with ?compress=true)
 * With -user/-pass, every other request must carry them as Basic credentials.
 */
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TunnelServer
{
   public int    port = 8443;
   public String user, pass, session;
   public String major = "3", minor = "6";
   /** The edition reported in the BD header; only a test's own code may make it "pro". */
   public String edition = "free";
   private ServerSocket _server;

   public static void main(String[] args) throws Exception
   {
      TunnelServer ts = new TunnelServer();
      for(int i = 0; i < args.length; i += 2)
      {
         String v = i + 1 < args.length ? args[i + 1] : "";
         switch(args[i])
         {
            case "-port": ts.port = Integer.parseInt(v); break;
            case "-user": ts.user = v; break;
            case "-pass": ts.pass = v; break;
            case "-session": ts.session = v; break;
            case "-version":
               ts.major = v.substring(0, v.indexOf('.'));
               ts.minor = v.substring(v.indexOf('.') + 1);
               break;
            default:
               System.out.println("Usage: java stubs/TunnelServer.java [-port N] [-user U -pass P]" +
                                  " [-session KEY] [-version MAJOR.MINOR]");
               System.exit(1);
         }
      }
      System.out.println("Tunnel server stand-in listening on port " + ts.start());
   }

   /** Opens the HTTPS port (0: any free port) and serves it; returns the port. */
   public int start() throws Exception
   {
      char[] pw = "changeit".toCharArray();
      KeyStore ks = KeyStore.getInstance("PKCS12");
      try(InputStream in = new FileInputStream("stubs/tunnelserver.p12"))
      {
         ks.load(in, pw);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, pw);
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(kmf.getKeyManagers(), null, null);
      _server = ctx.getServerSocketFactory().createServerSocket(port);
      new Thread(() -> {
         try
         {
            for(;;)
            {
               Socket s = _server.accept();
               new Thread(() -> handle(s)).start();
            }
         }
         catch(IOException e)
         {
         }
      }).start();
      return _server.getLocalPort();
   }

   public void stop() throws IOException
   {
      _server.close();
   }

   private void handle(Socket s)
   {
      try
      {
         InputStream in = new BufferedInputStream(s.getInputStream());
         OutputStream out = s.getOutputStream();
         String[] req = readLine(in).split(" ");
         Map<String, String> headers = new HashMap<>();
         for(String l = readLine(in); !l.isEmpty(); l = readLine(in))
            if(l.indexOf(':') > 0)
               headers.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(),
                           l.substring(l.indexOf(':') + 1).trim());

         String method = req[0], path = req.length > 1 ? req[1] : "", query = "";
         if(path.indexOf('?') >= 0)
         {
            query = path.substring(path.indexOf('?') + 1);
            path = path.substring(0, path.indexOf('?'));
         }
         List<String> params = Arrays.asList(query.split("&"));
         boolean sessionLookup = session != null && params.contains("z9ZAqJtI=" + session);
         String[] hostPort = path.startsWith("/_td_/") ? path.substring(6).split("/") : null;

         if(hostPort == null)
            answer(out, method, "404 Not Found", "", "Not found");
         else if(user != null && !sessionLookup &&
                 !headers.getOrDefault("authorization", "").equals("Basic " +
                    Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8))))
            answer(out, method, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"tunnel\"\r\n",
                   "Authentication required");
         else if(method.equals("HEAD") && path.equals("/_td_/"))
            answer(out, method, "200 OK", sessionLookup
                   ? (user == null ? "" : "USERNAME: " + user + "\r\nPASSWORD: " + pass + "\r\n")
                   : "BDVER_MA: " + major + "\r\nBDVER_MI: " + minor + "\r\nBD: " + edition + "\r\n", "");
         else if(method.equals("GET") && hostPort.length == 2)
         {
            pipe(s, in, out, hostPort[0], hostPort[1], params.contains("compress=true"));
            return;
         }
         else
            answer(out, method, "404 Not Found", "", "Not found");
      }
      catch(IOException | RuntimeException e)
      {
      }
      close(s);
   }

   private void pipe(Socket s, InputStream in, OutputStream out, String host, String port,
                     boolean compress) throws IOException
   {
      Socket target;
      try
      {
         target = new Socket(host, Integer.parseInt(port));
      }
      catch(IOException | NumberFormatException e)
      {
         answer(out, "GET", "502 Bad Gateway", "", "Cannot connect to " + host + ":" + port + ": " + e.getMessage());
         close(s);
         return;
      }
      out.write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      // A write of its own, so that it is not in the TLS record that holds the head.
      out.write(ByteBuffer.allocate(4).putInt(28040277).array());
      out.flush();
      relay(compress ? new InflaterInputStream(in) : in, target.getOutputStream(), s, target);
      relay(target.getInputStream(), compress ? new DeflaterOutputStream(out, true) : out, s, target);
   }

   /** Copies until either side ends, then closes both. */
   private static void relay(InputStream from, OutputStream to, Socket a, Socket b)
   {
      new Thread(() -> {
         byte[] buf = new byte[8192];
         try
         {
            for(int n; (n = from.read(buf)) > 0; )
            {
               to.write(buf, 0, n);
               to.flush();
            }
         }
         catch(IOException e)
         {
         }
         close(a);
         close(b);
      }).start();
   }

   private static void answer(OutputStream out, String method, String status, String headers,
                              String body) throws IOException
   {
      byte[] b = body.getBytes(StandardCharsets.UTF_8);
      out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + b.length +
                 "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      if(!method.equals("HEAD"))
         out.write(b);
      out.flush();
   }

   private static String readLine(InputStream in) throws IOException
   {
      StringBuilder sb = new StringBuilder();
      for(int c = in.read(); c != '\n'; c = in.read())
      {
         if(c < 0)
            throw new IOException("Incomplete request");
         if(c != '\r')
            sb.append((char)c);
      }
      return sb.toString();
   }

   private static void close(Socket s)
   {
      try
      {
         s.close();
      }
      catch(IOException e)
      {
      }
   }
}
