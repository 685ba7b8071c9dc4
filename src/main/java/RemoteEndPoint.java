/**
   Defines a tunnel remote end point.
*/
class RemoteEndPoint
{
   private String _host;
   private int    _port;

   RemoteEndPoint(String host, int port)
   {
      _host = host;
      _port = port;
   }

   /**
    * Adds "?compress=true" when compression is on, e.g. "localhost/5900/?compress=true".
    */
   String getResourcePath()
   {
      String p = getPath();

      if(HttpsTunnel.useCompression())
         return p + "?compress=true";
      return p;
   }

   /**
    * Formats as host/port/, e.g. "localhost/5900/".
    */
   String getPath()
   {
      return _host  + '/' + _port + '/';
   }
}
