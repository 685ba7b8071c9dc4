/*
 * Command-line client that checks an HTTPS server for a tunnel endpoint and then opens local
 * listening sockets whose traffic is forwarded over HTTPS. main checks the Java version and calls
 * cmdlRun, which reads credentials, installs a default authenticator and calls run. run parses
 * options, sets up the SSL socket factory, probes the server with a HEAD request, then binds a
 * socket and starts a listener thread for each tunnel spec it accepts. createTunnelConnection
 * takes a RemoteEndPoint and an accepted local socket, builds the target URL from getRootUrl and
 * opens an HttpsPipe. The proxy, credentials, compression flag and server edition sit in fields
 * that all these steps share, so init and testServerCon must run before any listener starts.
 */
import barracuda.pipe.HttpsPipe;

import java.awt.Toolkit;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 The class that launches the client that sets up the tunnels.
 This is the class the user interfaces with.
*/
class HttpsTunnel
{
   SSLSocketFactory    _sslSockFactory;
   HostnameVerifier    _hostNameVerifier;
   Proxy               _proxy = null;
   /**
    * Splits host:port and tunnel specs in splitString.
    */
   static final Pattern _colonPattern = Pattern.compile(":");
   static final Pattern  _wsPattern = Pattern.compile("[ \t]+");

   /**
    * Credentials shared with PopupAuthenticatorW, which reads them and overwrites them with what
    * the user types for server (not proxy) requests.
    */
   static String        _user;
   static String        _pass;
   static String        _prtime;
   static Authenticator _auth;
   /**
    * Set only when a -session lookup returned both a user name and a password; the popup then
    * shows a no-access message instead of a login form.
    */
   static boolean       _userValidated = false;
   /**
    * Set by run so the static beep can call the instance's doAlert hook.
    */
   static HttpsTunnel   _tunnel = null;

   private static final String  rootDir = "/_td_/";
   private String               _server;
   private static boolean       _useConsoleBeep = false;
   private static boolean       _isPro = false;
   static boolean               _useCompression = false;

   private static void printProxyUsage()
   {
      printVersion();
      System.out.println(
         "\nTunnel Proxy usage: [options] <remotehost>");

   }

   public static void main(String[] args)
   {
      // Compares the whole version as text, so "1.4" is rejected and "1.5", "1.6" or "17" pass.
      if(System.getProperty("java.specification.version")
         .compareTo("1.5") < 0)
      {
         System.out.println("Java 1.5 or better is required");
         System.exit(1);
      }

      if(!cmdlRun(args))
         System.exit(1);
   }


   /**
    * Credentials are read before the authenticator is installed so it can answer the first server
    * challenge with them. The default authenticator is cleared again once run returns, after the
    * listeners have been started.
    */
   private static boolean cmdlRun(String[] args)
   {
      getUserPass(args);

      _auth = new CommandLineAuthenticator();

      Authenticator.setDefault(_auth);
      _useConsoleBeep = true;
      if(!new HttpsTunnel().run(args))
         return false;
      Authenticator.setDefault(null);
      return true;
   }


   String getRootUrl()
   {
      StringBuffer sb = new StringBuffer();
      sb.append("https://").append(_server).append(rootDir);
      return sb.toString();
   }


   /**
    * Needs at least a server and one tunnel spec after the options; options come first and
    * getOptions returns the index of the first argument after them. Returns false at the first bad
    * spec.
    */
   boolean run(String[] args)
   {
      _tunnel = this;

      if(args.length < 2)
      {
         // With no arguments at all, usage is printed without a beep.
         printUsage(args.length != 0);
         return false;
      }

      // The SSL factory and hostname verifier must exist before testServerCon and mkHeadCon use
      // them.
      if(!init())
         return false;

      int i = getOptions(args);
      if(i < 0)
      {
         printUsage(true);
         return false;
      }

      // Requires the server name plus at least one spec, e.g. i = 2 with four arguments passes (2
      // + 2 <= 4).
      if(i + 2 > args.length)
      {
         printUsage(true);
         return false;
      }

      _server = args[i++];

      if(!testServerCon())
         return false;

      for(; i < args.length; i++)
      {
         String         proxy = args[i];
         String[]       s = splitString(proxy);
         int            delta;
         boolean        noAuth;
         String         bindIp;
         ServerSocket   sock;

         delta = 1;
         bindIp = null;
         // The first letter selects the type: t = tunnel, h = HTTP proxy, s = SOCKS proxy.
         char ch = Character.toLowerCase(s[0].charAt(0));

         // A second letter 'p' (as in "hp" or "sp") starts the proxy without passing the stored
         // credentials to it.
         noAuth = s[0].length() > 1 && 
            Character.toLowerCase(s[0].charAt(1)) == 'p';

         // Proxy specs have 2 parts ("h:8080") or 3 with a bind address ("h:localhost:8080");
         // delta then points at the local port.
         if(ch == 'h' || ch == 's')
         {
            if(s.length == 3)
            {
               bindIp = s[1];
               delta = 2;
            }
            else if(s.length != 2)
            {
               System.out.println("Incorrect proxy: " + proxy);
               return false;
            }
         }
         else if(ch == 't')
         {
            // Tunnel specs have 4 parts ("t:5900:localhost:5900") or 5 with a bind address, in
            // which case the remote host and port move one index right via delta.
            if(s.length == 5)
            {
               bindIp = s[1];
               delta = 2;
            }
            else if(s.length != 4)
            {
               System.out.println("Incorrect proxy: " + proxy);
               return false;
            }
         }
         else
         {
            System.out.println("Unknown tunnel type '" +
                               ch +
                               "' in " +
                               proxy);
            return false;
         }

         int localPort = getPortNo(s[delta], proxy);

         if(localPort < 0)
            return false;

         if(ch == 't')
         {
            int remotePort = getPortNo(s[delta + 2], proxy);
            if(remotePort < 0)
               return false;

            sock = bind(bindIp, localPort);

            if(sock == null)
               return false;
            RemoteEndPoint rep = 
               new RemoteEndPoint(s[delta + 1], remotePort);
            new TunnelListenThread(this, sock, rep).start();
            System.out.println("Tunnel server listening on port " +
                               localPort + ".");
            continue;
         }

         sock = bind(bindIp, localPort);
         if(sock == null)
            return false;

         String user, pass;

         if(noAuth)
         {
            user = pass = null;
         }
         else
         {
            user = _user;
            pass = _pass;
         }


         // Proxy listeners need the server edition "pro", which testServerCon records in _isPro.
         if(!_isPro)
         {
            System.out.println("Warning: " + 
          "No proxy support in the free BarracudaDrive version.");
            beep();
            return false;
         }

         if(ch == 'h')
         {
            new HttpProxyListenThread(this, sock, user, pass).start();
            System.out.println("HTTP proxy listening on port " +
                               localPort + ".");
         }
         else
         {
            new SocksProxyListenThread(this, sock, user, pass).start();
            System.out.println("SOCKS proxy listening on port " +
                               localPort + ".");
         }

      }
      // Reports the final setting, which testServerCon may have turned off for older servers.
      System.out.println("Compression " +
                         (_useCompression ? "enabled." : "disabled."));
      return true;
   }


   /**
    * Binds to all interfaces when ip is null, otherwise to the given address; returns null after
    * printing and beeping on failure.
    */
   private static ServerSocket bind(String ip, int localPort)
   {
      try
      {
         ServerSocket tmp;

         if(ip == null)
            tmp = new ServerSocket(localPort);
         else
         {

            System.out.println("Binding to address " +
                               ip + ":" + localPort);

            tmp = new ServerSocket();
            tmp.bind(new InetSocketAddress(ip, localPort));
         }

         return tmp;

      }
      catch(IOException e)
      {
         if(ip != null)
            printException("Cannot bind to " + ip + " using local port " + 
                           localPort, e);
         else
            printException("Cannot open local port " + localPort, e);
      }

      return null;
   }

   /**
    * Pre-scan for -user and -pass so credentials exist before the authenticator is installed;
    * getOptions later skips these pairs.
    */
   static void getUserPass(String[] args)
   {
      for(int i = 0; i < args.length; i++)
         if(args[i].charAt(0) == '-')
         {
            if(args[i].equals("-user") && i < args.length - 1)
               _user = args[++i].trim();
            if(args[i].equals("-pass") && i < args.length - 1)
               _pass = args[++i].trim();
         }
   }


   /**
    * Walks every dash argument; each option that takes a value advances j past it and sets i just
    * beyond it. E.g. ["-ssl","proxy:8080","host","t:..."] gives j=1, i=2, so run reads args[2] as
    * the server. Returns -1 on a malformed or unknown option.
    */
   private int getOptions(String[] args)
   {
      int i = 0;

      for(int j = 0; j < args.length; j++)
         if(args[j].charAt(0) == '-')
         {

            if(args[j].equals("-ssl") ||
               args[j].equals("-socks"))
            {
               if(args.length < j + 2)
                  return -1;
               String[] s = splitString(args[j + 1]);
               if(s.length != 2)
                  return -1;
               int port = getPortNo(s[1], args[j + 1]);
               if(port < 0)
                  return -1;

               InetSocketAddress isa = new InetSocketAddress(s[0], port);

               // "-ssl" maps to an HTTP (CONNECT) proxy, "-socks" to a SOCKS proxy; every later
               // connection goes through it.
               Proxy.Type type = args[j].equals("-ssl") ? Proxy.Type.HTTP :
                  Proxy.Type.SOCKS;

               _proxy = new Proxy(type, isa);

               i = ++j + 1;
            }
            else if(args[j].equals("-user") || args[j].equals("-pass"))
            {
               i = ++j + 1;
            }
            else if(args[j].equals("-session"))
            {
               // The server name is taken from the argument right after the session value, since
               // mkHeadCon needs it to build the URL.
               i = ++j + 1;
               _server = args[j + 1];
               // Removes the default authenticator during the session lookup so no credential
               // prompt is shown, then restores it.
               Authenticator.setDefault(null);
               try
               {
                  HttpsURLConnection con = mkHeadCon(null, null, "?z9ZAqJtI=" + args[j]);

                  // On a 200 reply the server supplies the credentials in USERNAME and PASSWORD
                  // headers; failures are ignored and leave the credentials unchanged.
                  if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
                  {
                     _user = con.getHeaderField("USERNAME");
                     _pass = con.getHeaderField("PASSWORD");
                     if(_user != null && _pass != null)
			_userValidated = true;
                  }
               }
               catch(IOException e)
               {
               }
               Authenticator.setDefault(_auth);
            }
            else if(args[j].equals("-compress"))
            {
               // Takes no value, so i moves only one past the flag.
               i = j + 1;
               _useCompression = true;
            }
            else
            {
               System.out.println("Unknown flag " + args[j]);
               return -1;
            }
         }

      return i;
   }


   final static String[] splitString(String str)
   {
      return _colonPattern.split(str);
   }

   /**
    * Accepts 0 to 65535; anything else or non-numeric text prints a message with msgContext, beeps
    * and returns -1, which callers treat as failure.
    */
   final static int getPortNo(String portStr, String msgContext)
   {
      int port = -1;
      try
      {
         port = Integer.parseInt(portStr);
         if(port < 0 || port > 65535)
            throw new NumberFormatException();
      }
      catch(NumberFormatException e)
      {
         System.out.println(msgContext + ": Invalid port number: " + portStr);
         beep();
         port = -1;
      }
      return port;
   }


   void createTunnelConnection(RemoteEndPoint rep, Socket s)
   {
      System.out.println("Tunnel: Connecting  " + rep.getPath());

      HttpsPipe pipe = null;

      try
      {
         URL targetURL = new URL(getRootUrl() + rep.getResourcePath());

         pipe = new HttpsPipe(targetURL, _proxy);

         setAuth(pipe.getCon(), _user, _pass);

         pipe.connect(_sslSockFactory, _hostNameVerifier);

         new TunnelConnection(pipe).start(s.getInputStream(),
                                          s.getOutputStream(),
                                          rep);
      }
      catch(IOException e)
      {
         // Before the pipe exists there is only the exception message; afterwards the pipe turns
         // the exception into a message.
         String msg = pipe == null ? e.getMessage() : pipe.decodeError(e);
         try
         {
            s.close();
         }
         catch(IOException ex)
         {
         }

         if(pipe != null)
            pipe.close();
         System.out.println("Connection failed: " + msg);
         beep();
      }

   }


   private boolean init()
   {

      // Get the SSL socket factory
      try
      {
         // Default JSSE factory, reused for the probe and for every pipe.
         _sslSockFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
      }
      catch(Exception e)
      {
         printException("Cannot initialize socket factory", e);
         return false;
      }

      _hostNameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

      return true;
   }


   /**
    * Sends a HEAD request with the current credentials and reads the version and edition headers.
    * A missing header, a non-200 reply or an IOException makes it return false after printing why.
    */
   private boolean testServerCon()
   {
      HttpsURLConnection con = null;
      try
      {
         System.out.println("Checking if '" +
                            _server + 
                            "' is running HttpsTunnel.");

         con = mkHeadCon(_user, _pass, null);

         Date d = new Date();
         // Sends the current time in milliseconds divided by 18000 as the _prtime header; the
         // server's _prtime reply is kept in the static field.
         con.setRequestProperty("_prtime",
                                new Long(d.getTime() / 18000L).
                                toString());

         if(con.getResponseCode() != HttpURLConnection.HTTP_OK)
         {
            doError(con, null);
            return false;
         }

         String majorVersionStr = con.getHeaderField("BDVER_MA");
         String minorVersionStr = con.getHeaderField("BDVER_MI");
         String bdEdition = con.getHeaderField("BD");
         _prtime = con.getHeaderField("_prtime");

         // Turns off compression for servers older than 3.6, e.g. 3.5 disables it and 4.0 keeps
         // it. A missing header makes parseInt throw, which is ignored here and caught by the null
         // check that follows.
         try
         {
            int major = Integer.parseInt(majorVersionStr);
            int minor = Integer.parseInt(minorVersionStr);

            if(major < 3 || (major == 3 && minor < 6))
               _useCompression = false;
         }
         catch(NumberFormatException e)
         {
         }

         if(majorVersionStr == null ||
            minorVersionStr == null ||
            bdEdition == null)
         {
            System.out.println("BarracudaDrive version too old.");
            return false;
         }

         System.out.println("\nBarracudaDrive connection established.");
         // Proxy tunnels in run depend on this exact "pro" match.
         _isPro = bdEdition.compareTo("pro") == 0;
         return true;
      }
      catch(IOException e)
      {
         doError(con, e);
         return false;
      }
   }


   /**
    * Builds, but does not send, a HEAD request to the root URL plus an optional suffix, through
    * the proxy if one is set. Basic credentials are added only when user is non-null; otherwise
    * HttpURLConnection may ask the default authenticator on a 401.
    */
   HttpsURLConnection mkHeadCon(String user,
                                String pass,
                                String extra)
      throws IOException
   {
      String urlStr = extra == null ? getRootUrl() : getRootUrl() + extra;
      HttpsURLConnection con = (HttpsURLConnection)
         (_proxy == null ? new URL(urlStr).openConnection() : 
          new URL(urlStr).openConnection(_proxy));

      con.setRequestMethod("HEAD");
      con.setDoInput(true);
      con.setDoOutput(true);
      con.setSSLSocketFactory(_sslSockFactory);
      con.setHostnameVerifier(_hostNameVerifier);
      con.setUseCaches(false);

      if(user != null)
         setAuth(con, user, pass);

      return con;
   }


   /**
    * A 404 means the host serves no tunnel endpoint; a known status code adds the decoded error;
    * an EMSG header from the server replaces the built message.
    */
   void doError(HttpsURLConnection con, IOException ex)
   {
      String extra =
         ": Server is not a Barracuda HttpsTunnel server";
      String msg = "Cannot connect to '" + _server + "'";
      // Stays -1 when there is no connection or reading the code fails; the exception, if any, then
      // gives the detail.
      int rc = -1;
      try
      {
         if(con != null)
            rc = con.getResponseCode();
      }
      catch(Throwable t)
      {
      }

      if(rc == HttpURLConnection.HTTP_NOT_FOUND)
         msg += extra;
      else if(rc == -1)
         msg += ex == null ? "" : HttpsPipe.decodeError(con, ex);
      else
         msg += ": " + HttpsPipe.decodeError(con, ex);

      String emsg = con == null ? null : con.getHeaderField("EMSG");

      if(emsg != null)
         msg = "\n" + emsg;

      System.out.println(msg);
   }


   /**
    * Shorter variant that appends only the status code, e.g. ":401", or the 404 explanation.
    */
   void doError(HttpURLConnection con)
   {
      String extra;
      int rc = -1;
      try
      {
         if(con != null)
            rc = con.getResponseCode();
      }
      catch(Throwable t)
      {
      }

      if(rc == HttpURLConnection.HTTP_NOT_FOUND)
         extra = ": Server is not a Barracuda HttpsTunnel server";
      else
         extra = ":" + rc;

      System.out.println("Cannot connect to '" + _server + "'" + extra);
   }

   private static void printVersion()
   {
      System.out.println(
         "Barracuda HTTPS Tunnel Client version 2.6\n" +
         "(C) Copyright 2006-2007 Example Software Vendor.\n");
   }

   private static void printOptions()
   {
      System.out.println("where possible options include:");
      System.out.println(
         " -ssl <host:port>   " +
         "Use SSL proxy.    Ex: -ssl companyproxy:8080");
      System.out.println(
         " -socks <host:port> " +
         "Use SOCKS5 proxy. Ex: -socks companyproxy:1080");
      System.out.println(
         " -compress Use compression");
   }


   private static void printUsage(boolean beepFlag)
   {
      printVersion();
      System.out.println(
         "\n" +
         "Usage: HttpsTunnel [options] <remotehost> <tunnels>");
      printOptions();

      System.out.println(" -user <user> user name");
      System.out.println(" -pass <password> password\n");

      System.out.println("<tunnels> ::= <tunnel | http | socks>+");
      System.out.println("<tunnel>  ::= <t:[localaddress:]localport:" +
                         "remotehost:remoteport>");
      System.out.println("<http>    ::= <h[p]:[localaddress:]localport>");
      System.out.println("<socks>   ::= <s[p]:[localaddress:]localport>");
      System.out.println(
         "\nLocaladdress: Optionally bind to a local address such as 'localhost'.");
      System.out.println(
         "Localport: The local server listen port.");
      System.out.println(
         "Remotehost: A hostname/ip address reachable from the BarracudaDrive server.");
      System.out.println(
         "Remoteport: The destination port number.");
      System.out.println("\nExamples:");
      System.out.println("A VNC server and the BarracudaDrive server are running on the same computer.");
      System.out.println("myhomecomputer.example t:5900:localhost:5900");
      System.out.println("\nHowto: http://vendor.example/products/BarracudaDrive/");
      if(beepFlag)
         beep();
   }


   /**
    * Sends HTTP Basic credentials: "user:pass" encoded with the platform charset in Base64.
    */
   static void setAuth(HttpURLConnection con, String user, String pass)
   {
      String tmp = user + ":" + pass;

      tmp = Base64.getEncoder().encodeToString(tmp.getBytes());

      con.setRequestProperty("Authorization", "Basic " + tmp);
   }


   private static void printException(String msg, Exception e)
   {
      if(msg == null)
         System.out.println(e.getMessage());
      else
         System.out.println(msg + ": " + e.getMessage());
      beep();
   }

   /**
    * Called on every beep; empty here, so a subclass can override it to signal the user.
    */
   public void doAlert()
   {
   }

   /**
    * Command-line runs print the BEL character (cmdlRun sets _useConsoleBeep); otherwise the AWT
    * toolkit beeps.
    */
   static void beep()
   {
      if(_tunnel != null)
         _tunnel.doAlert();

      if(_useConsoleBeep)
         System.out.println("\7");
      else
         Toolkit.getDefaultToolkit().beep();
   }


   final static boolean useCompression()
   {
      return _useCompression;
   }

}
