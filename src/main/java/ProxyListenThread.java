import barracuda.pipe.HttpsPipe;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/**
 What the HTTP and SOCKS proxy listeners share: their credentials, and the opening of a pipe to
 the host that a local client asked for.
*/
abstract class ProxyListenThread extends TunnelListenThread
{
   private final String _user;
   private final String _pass;

   ProxyListenThread(HttpsTunnel tunnel, ServerSocket sock, String user, String pass)
   {
      super(tunnel, sock, null);
      _user = user;
      _pass = pass;
   }

   /**
    * Opens the pipe the way HttpsTunnel.createTunnelConnection does, but sends credentials only
    * when this listener has a user. Returns null, after printing why, when it cannot be opened.
    */
   HttpsPipe openPipe(RemoteEndPoint rep)
   {
      System.out.println("Proxy: Connecting  " + rep.getPath());

      HttpsPipe pipe = null;
      try
      {
         URL targetURL = new URL(_tunnel.getRootUrl() + rep.getResourcePath());

         pipe = new HttpsPipe(targetURL, _tunnel._proxy);

         if(_user != null)
            HttpsTunnel.setAuth(pipe.getCon(), _user, _pass);

         pipe.connect(_tunnel._sslSockFactory, _tunnel._hostNameVerifier);
         return pipe;
      }
      catch(IOException e)
      {
         if(pipe != null && pipe.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
            _tunnel.doError(pipe.getCon());
         else
            System.out.println("Connection failed: " +
                               (pipe == null ? e.getMessage() : pipe.decodeError(e)));
         if(pipe != null)
            pipe.close();
         HttpsTunnel.beep();
         return null;
      }
   }
}
