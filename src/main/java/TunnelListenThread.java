import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 Accepts local connections for a tunnel and hands each one to its own thread.
*/
class TunnelListenThread extends Thread
{
   final HttpsTunnel            _tunnel;
   private final ServerSocket   _sock;
   private final RemoteEndPoint _rep;

   TunnelListenThread(HttpsTunnel tunnel, ServerSocket sock, RemoteEndPoint rep)
   {
      _tunnel = tunnel;
      _sock = sock;
      _rep = rep;
   }

   public void run()
   {
      for(;;)
      {
         final Socket s;
         try
         {
            s = _sock.accept();
         }
         catch(IOException e)
         {
            System.out.println("Cannot accept on local port " +
                               _sock.getLocalPort() + ": " + e.getMessage());
            return;
         }

         // Opening the pipe may take a while, so the next connection is not held up by it.
         new Thread()
         {
            public void run()
            {
               serve(s);
            }
         }.start();
      }
   }

   /**
    * Serves one accepted connection; the proxy listeners serve theirs in their own way.
    */
   void serve(Socket s)
   {
      _tunnel.createTunnelConnection(_rep, s);
   }
}
