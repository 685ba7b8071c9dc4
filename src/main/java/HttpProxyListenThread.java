import barracuda.pipe.HttpsPipe;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 A local HTTP proxy: CONNECT requests and requests for absolute http URLs are carried to their
 host through the tunnel server.
*/
class HttpProxyListenThread extends ProxyListenThread
{
   HttpProxyListenThread(HttpsTunnel tunnel, ServerSocket sock, String user, String pass)
   {
      super(tunnel, sock, user, pass);
   }

   void serve(Socket s)
   {
      try
      {
         InputStream in = new BufferedInputStream(s.getInputStream());
         String[] req = HttpsTunnel._wsPattern.split(readLine(in));
         StringBuffer head = new StringBuffer();
         for(String line = readLine(in); line.length() > 0; line = readLine(in))
            head.append(line).append("\r\n");
         head.append("\r\n");

         String host = null;
         int port = -1;
         boolean connect = req.length == 3 && req[0].equalsIgnoreCase("CONNECT");
         if(connect)
         {
            String[] hp = HttpsTunnel.splitString(req[1]);
            host = hp[0];
            port = hp.length == 2 ? HttpsTunnel.getPortNo(hp[1], req[1]) : -1;
         }
         else if(req.length == 3 && req[1].startsWith("http://"))
         {
            URL url = new URL(req[1]);
            host = url.getHost();
            port = url.getPort() < 0 ? 80 : url.getPort();
            // The request goes on with its request line in path form and the rest of the head
            // as it came, ahead of whatever the client sends after it.
            String path = url.getFile().length() == 0 ? "/" : url.getFile();
            String first = req[0] + " " + path + " " + req[2] + "\r\n";
            in = new SequenceInputStream(
               new ByteArrayInputStream((first + head).getBytes("ISO-8859-1")), in);
         }

         if(port < 0)
         {
            answer(s, "400 Bad Request");
            return;
         }

         RemoteEndPoint rep = new RemoteEndPoint(host, port);
         HttpsPipe pipe = openPipe(rep);
         if(pipe == null)
         {
            answer(s, "502 Bad Gateway");
            return;
         }
         if(connect)
            s.getOutputStream().write(
               "HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
         new TunnelConnection(pipe).start(in, s.getOutputStream(), rep);
      }
      catch(IOException e)
      {
         try
         {
            s.close();
         }
         catch(IOException ex)
         {
         }
      }
   }

   /**
    * Reads one line of the request head, without its line end; an ended stream is an error.
    */
   private static String readLine(InputStream in) throws IOException
   {
      StringBuffer sb = new StringBuffer();
      for(int c = in.read(); c != '\n'; c = in.read())
      {
         if(c < 0)
            throw new IOException("Incomplete request");
         if(c != '\r')
            sb.append((char)c);
      }
      return sb.toString();
   }

   private static void answer(Socket s, String status) throws IOException
   {
      OutputStream out = s.getOutputStream();
      out.write(("HTTP/1.0 " + status + "\r\n\r\n").getBytes("ISO-8859-1"));
      s.close();
   }
}
