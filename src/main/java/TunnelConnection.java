import barracuda.pipe.HttpsPipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 Carries the bytes of one local connection through an HTTPS pipe, both ways.
*/
class TunnelConnection
{
   private HttpsPipe    _pipe;
   private InputStream  _in;
   private OutputStream _out;

   TunnelConnection(HttpsPipe pipe)
   {
      _pipe = pipe;
   }

   /**
    * Starts one thread for each direction and returns. With compression on, the pipe's side is a
    * zlib stream each way, flushed after each write.
    */
   void start(InputStream in, OutputStream out, RemoteEndPoint rep)
      throws IOException
   {
      _in = in;
      _out = out;
      InputStream  pipeIn = _pipe.getInputStream();
      OutputStream pipeOut = _pipe.getOutputStream();

      if(HttpsTunnel.useCompression())
      {
         pipeIn = new InflaterInputStream(pipeIn);
         pipeOut = new DeflaterOutputStream(pipeOut, true);
      }

      copy(in, pipeOut, rep);
      copy(pipeIn, out, rep);
   }

   private void copy(final InputStream from,
                     final OutputStream to,
                     RemoteEndPoint rep)
   {
      new Thread("Tunnel " + rep.getPath())
      {
         public void run()
         {
            byte[] buf = new byte[8192];
            try
            {
               int len;
               while((len = from.read(buf)) > 0)
               {
                  to.write(buf, 0, len);
                  to.flush();
               }
            }
            catch(IOException e)
            {
            }
            close();
         }
      }.start();
   }

   /**
    * Called when either side ends; closing both ends the other direction too.
    */
   private void close()
   {
      try
      {
         _in.close();
         _out.close();
      }
      catch(IOException e)
      {
      }
      _pipe.close();
   }
}
