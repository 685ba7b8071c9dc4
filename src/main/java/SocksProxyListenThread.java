import barracuda.pipe.HttpsPipe;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 A local SOCKS5 proxy, without authentication, whose CONNECT requests are carried to their host
 through the tunnel server.
*/
class SocksProxyListenThread extends ProxyListenThread
{
   SocksProxyListenThread(HttpsTunnel tunnel, ServerSocket sock, String user, String pass)
   {
      super(tunnel, sock, user, pass);
   }

   void serve(Socket s)
   {
      try
      {
         DataInputStream in = new DataInputStream(s.getInputStream());
         OutputStream out = s.getOutputStream();

         // Greeting: the version and the methods the client offers; only 0, no authentication,
         // is accepted.
         if(in.readUnsignedByte() != 5)
         {
            s.close();
            return;
         }
         byte[] methods = new byte[in.readUnsignedByte()];
         in.readFully(methods);
         if(new String(methods, "ISO-8859-1").indexOf(0) < 0)
         {
            out.write(new byte[] {5, (byte)0xFF});
            s.close();
            return;
         }
         out.write(new byte[] {5, 0});

         // Request: version, command, reserved, address type, address and port.
         byte[] req = new byte[4];
         in.readFully(req);
         String host;
         if(req[3] == 1 || req[3] == 4)
         {
            byte[] addr = new byte[req[3] == 1 ? 4 : 16];
            in.readFully(addr);
            host = InetAddress.getByAddress(addr).getHostAddress();
         }
         else if(req[3] == 3)
         {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            host = new String(name, "ISO-8859-1");
         }
         else
         {
            reply(s, 8); // address type not supported
            return;
         }
         int port = in.readUnsignedShort();

         if(req[1] != 1)
         {
            reply(s, 7); // command not supported
            return;
         }

         RemoteEndPoint rep = new RemoteEndPoint(host, port);
         HttpsPipe pipe = openPipe(rep);
         if(pipe == null)
         {
            reply(s, 1); // general failure
            return;
         }
         reply(s, 0);
         new TunnelConnection(pipe).start(in, out, rep);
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
    * Sends a reply with the given code; any code but 0 (success) also closes the connection.
    */
   private static void reply(Socket s, int code) throws IOException
   {
      s.getOutputStream().write(new byte[] {5, (byte)code, 0, 1, 0, 0, 0, 0, 0, 0});
      if(code != 0)
         s.close();
   }
}
