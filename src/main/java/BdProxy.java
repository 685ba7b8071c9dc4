/*
 * Builds a console window and installs a popup authenticator, then reads the command-line options
 * into local settings and picks a tunnel object. It keeps asking Connect2BdDialog for tunnel
 * arguments and passing them to the tunnel's run method until that returns true, and then clears
 * the default authenticator. Once the tunnel runs it may launch a helper process and minimise or
 * hide the window. It can also wait for that process and exit.
 */
import java.awt.BorderLayout;
import java.io.IOException;
import java.net.Authenticator;

import javax.swing.JFrame;
import javax.swing.JPanel;

/********************************************************************************
 * Demo application that launches an HTTPS tunnel service that connects to a specified remote BD server.
 *
 * Even uses the HTTPS proxy.
 ********************************************************************************/
public class BdProxy extends JFrame
{
   /**
    * All the work happens in the constructor, including the blocking connect loop, so main only
    * constructs the frame.
    */
   BdProxy( String[] argv )
   {
      super("Barracuda Proxy 1.3 (C) Example Soft");
      setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

      ConsoleW cw=null;
      try
      {
         cw=new ConsoleW();
      }
      catch( IOException e )
      {
         // If the console cannot be created, the constructor returns before the window is shown or
         // any option is read.
         return;
      }

      getContentPane().add(cw,BorderLayout.CENTER);
      pack();
      setLocationRelativeTo(null);
      setVisible(true);

      // Compares the specification version as a string against "1.5"; on an older runtime the
      // message goes to both streams and nothing else runs.
      if( System.getProperty( "java.specification.version").compareTo( "1.5") < 0 )
      {
         String str="Java 1.5 or better is required";
         System.out.println( str );
         System.err.println( str );
         return;
      }

      // Install the PopupAuthenticatorW   
      PopupAuthenticatorW auth=new PopupAuthenticatorW( this );
      // The same authenticator goes to HttpsTunnel through its static field and is registered as
      // the JVM-wide default, so proxy credential prompts during the connect phase appear over
      // this frame.
      HttpsTunnel._auth = auth;
      Authenticator.setDefault( auth );

      int i;
      String[] execArgv = null;
      String socksArg=null;
      String sslArg=null;
      String BdArg=null;
      boolean iconify=false;
      boolean execgmlan=false;
      String[] tunnelRules=null;
      boolean wait=false;


      HttpsTunnel tunnel=null;

      // Options are matched in argument order. An option that takes a value checks i <
      // argv.length-1 and skips its value with ++i, so a value-taking option in the last position
      // matches nothing and is ignored.
      for( i=0; i < argv.length; ++i )
      {
         if( argv[i].equals("-iconify") )
            iconify=true;

         if( argv[i].equals("-diagnostic") )
         {
            // Any tunnel type other than the default must be chosen here; after the loop a plain
            // HttpsTunnel is filled in only when none was picked.
            tunnel=new DiagnosticTunnel(this);
         }
         else
         if( argv[i].equals("-message") && i < argv.length-1 )
         {
            System.out.println( argv[++i] );
            try { Thread.sleep( 1500 ); } catch( InterruptedException e ) { }
         }
         else
         if( argv[i].equals("-wait") )
            wait=true;
         else
         if( argv[i].equals("-socks") && i < argv.length-1 )
            socksArg=argv[++i];
         else
         if( argv[i].equals("-ssl") && i < argv.length-1 )
            sslArg=argv[++i];
         else
         if( argv[i].equals("-connect") && i < argv.length-1 )
            BdArg=argv[++i];
         else
         if( argv[i].equals("-compress") )
            HttpsTunnel._useCompression = true;
         else
         if( argv[i].equals("-exec") && i < argv.length-1 )
         {
            // Everything after -exec becomes the command line and ends parsing; for argv
            // {"-exec","a","b"} the length is 3-0-1=2, the copy is {"a","b"}, and i reaches
            // argv.length.
            execArgv = new String[argv.length - i - 1];
            ++i;
            for( int j=0; j < execArgv.length; j++ )
               execArgv[j] = argv[i++];
         }
	 else
	 if( argv[i].equals("-tunnel") && i < argv.length-1 )
	 {
            // Grows the array by one slot for each -tunnel option, so the rules keep their
            // command-line order.
            if( tunnelRules == null )
		tunnelRules = new String[1];
	    else
	    {
		String[] tmp = new String[tunnelRules.length+1];
		for( int j=0; j < tunnelRules.length; j++ )
			tmp[j] = tunnelRules[j];
		tunnelRules = tmp;
	    }
	    tunnelRules[tunnelRules.length-1] = argv[++i];
	 }
         else
         if( argv[i].equals("-execgetmylan") )
         {
            setTitle("GetMyLAN 1.1");
            execgmlan=true;
            // Leaves i on this option; the arguments after it are copied into the helper's command
            // line once the tunnel runs.
            break;
         }
      }

      if( tunnel == null ) tunnel = new HttpsTunnel();

      String[] targs;

      // Each pass builds a new dialog. BdArg is cleared so that only the first pass uses the
      // -connect host without showing the dialog, and any retry asks the user. A null from getArgs
      // (bad input) or a false from run simply repeats the loop.
      for(;;)
      {
         Connect2BdDialog q=new Connect2BdDialog(this,BdArg);
         BdArg=null;

         // With no -ssl, -socks or -tunnel given, the local listeners default to 8080 and 1080;
         // after the first pass these values stay set.
         if( sslArg == null && socksArg == null && tunnelRules == null )
         {
            sslArg="8080";
            socksArg="1080";
         }

         targs = q.getArgs( sslArg, socksArg, tunnelRules );
         if( targs != null )
         {
            if( tunnel.run( targs ) )
               break;
         }
      }

      // Removes the default authenticator once connected, so later authentication requests in the
      // JVM no longer prompt through this frame.
      Authenticator.setDefault(null);

      System.out.println("BarracudaDrive proxy ready to accept connections.");

      if( execgmlan )
      {
         String timeoutarg=null;
         if( HttpsTunnel._prtime != null )
            timeoutarg="-k"+HttpsTunnel._prtime;

         // i still points at -execgetmylan, so argv.length-i slots hold the program name plus the
         // arguments after the option, with one extra slot for the timeout option; for argv
         // {"-execgetmylan","x"} with _prtime set, the result is
         // {"getmylan.exe","-k"+_prtime,"x"}.
         execArgv = new String[timeoutarg == null ? argv.length-i : argv.length-i+1];
         ++i;
         int k=0;
         execArgv[k++]="getmylan.exe";
         if( timeoutarg != null )
            execArgv[k++]=timeoutarg;

         for( ; k < execArgv.length; k++ )
            execArgv[k] = argv[i++];
      }

      Process processToWaitFor=null;
      if( execArgv != null )
      {
         System.out.println( "\nLaunching "+execArgv[0] );

         try
         {
            // The child's output and error streams are inherited, so its messages appear alongside
            // this process's output.
            processToWaitFor=new ProcessBuilder( execArgv ).redirectOutput( ProcessBuilder.Redirect.INHERIT )
               .redirectError( ProcessBuilder.Redirect.INHERIT ).start();
         }
         catch( IOException e )
         {
            System.out.println( "\nLaunching "+execArgv[0]+" failed." );
            // After a failed launch the window stays as it is, so the failure message remains
            // visible.
            iconify=false;
         }
      }

      // The short pause lets the console show the last messages before the window goes away;
      // helper mode hides the window entirely instead of minimising it.
      if( iconify )
      {
         try { Thread.sleep( 500 ); } catch( InterruptedException e ) { }
         if( execgmlan )
             setVisible( false );
         else
            setState( ICONIFIED );
      }

      // Only with -wait and a started process does the program exit when the child ends; otherwise
      // the open window keeps the JVM running until it is closed.
      if( wait && processToWaitFor != null )
      {
         try
         {
            processToWaitFor.waitFor();
         }
         catch( InterruptedException e )
         {
         }

         System.exit(0);
      }

   }

   public static void main( String[] argv )
   {
      new BdProxy(argv);
   }
}
