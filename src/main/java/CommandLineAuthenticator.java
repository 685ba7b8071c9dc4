import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 An authenticator class that asks for the credentials on the console.
*/
class CommandLineAuthenticator extends Authenticator
{
   /**
    * The first server request uses the stored credentials; any later one, usually after a
    * rejection, asks on the console.
    */
   private boolean _notFirstTime = false;
   private final BufferedReader _in =
      new BufferedReader(new InputStreamReader(System.in));

   protected PasswordAuthentication getPasswordAuthentication()
   {
      String tmpUser, tmpPass;
      boolean proxy = getRequestorType() == RequestorType.PROXY;
      // Proxy challenges never use the tunnel credentials.
      boolean auth = !proxy && HttpsTunnel._user != null && HttpsTunnel._pass != null;

      if(auth && !_notFirstTime)
      {
         tmpUser = HttpsTunnel._user;
         tmpPass = HttpsTunnel._pass;
      }
      else
      {
         // A session-validated user gets a notice only and no credentials are returned.
         if(HttpsTunnel._userValidated && !proxy)
         {
            System.out.println("You do not have access to the tunnel.");
            System.out.println("A user with administrator rights can add you to the tunnel.");
            return null;
         }

         System.out.println((proxy ? "Proxy" : "Tunnel server") +
                            " authentication, realm: " + getRequestingPrompt());
         try
         {
            System.out.print("Username: ");
            System.out.flush();
            tmpUser = _in.readLine();
            System.out.print("Password: ");
            System.out.flush();
            tmpPass = _in.readLine();
         }
         catch(IOException e)
         {
            return null;
         }

         // An ended input makes the connection fail without credentials.
         if(tmpUser == null || tmpPass == null)
            return null;

         // Only server credentials are stored for reuse by tunnel requests.
         if(!proxy)
         {
            HttpsTunnel._user = tmpUser;
            HttpsTunnel._pass = tmpPass;
         }
      }

      if(!proxy)
         _notFirstTime = true;

      return new PasswordAuthentication(tmpUser, tmpPass.toCharArray());
   }
}
