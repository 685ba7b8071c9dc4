/*
 * Shows a modal dialog that asks for the remote server name and an optional HTTPS or SOCKS proxy,
 * then turns those fields into the argument array for the tunnel. The constructor blocks while the
 * dialog is open, or fills in the name without showing it when one is given. getArgs is called
 * afterwards and reads the fields the constructor built. setProxEnable keeps the proxy fields, the
 * default port and the isSocks flag in line with the combo box choice.
 */
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

class Connect2BdDialog
{
   private final JTextField hostf;
   private final JTextField portf;
   private final JTextField namef;
   /**
    * Set only when the proxy fields are enabled, and read by getArgs only while they are.
    */
   private boolean isSocks;

   /**
    * When theRBDhost is null, setVisible on the modal dialog blocks until Connect disposes it, so
    * the fields hold the user's input when the constructor returns.
    */
   Connect2BdDialog( JFrame frame, String theRBDhost )
   {
      final JDialog jd=new JDialog(frame,"Connect to BarracudaDrive (BD)",true);
      // Closing the dialog with the window button ends the whole program rather than returning to
      // the caller.
      jd.addWindowListener( new WindowAdapter()
      {
         public void windowClosing( WindowEvent we )
         {
            System.exit( 0 );
         }
      });


      final JPanel jp=new JPanel();
      jp.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
      jp.setLayout( new GridLayout( 2, 1 ) );

      JPanel jpb=new JPanel();
      jpb.setLayout( new FlowLayout() );

      JLabel jl=new JLabel("Remote BD:");
      jpb.add( jl );

      namef=new JTextField(15);
      jpb.add(namef);

      String tooltip="Please enter the name or IP address of the Remote BarracudaDrive server";

      System.out.println( tooltip+"." );
      jl.setToolTipText(tooltip);
      namef.setToolTipText(tooltip);

      JButton okButton=new JButton("Connect");
      okButton.setToolTipText( "Connect to remote BarracudaDrive server" );
      jpb.add(okButton);

      okButton.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            jd.dispose();
         }
      }
      );

      // Any key pressed while the Connect button has focus also closes the dialog.
      okButton.addKeyListener( new KeyAdapter()
      {
         public void keyPressed( KeyEvent ke )
         {
            jd.dispose();
         }
      }
      );

      jp.add(jpb);

      String tooltip2="If you do not have a direct connection to the Internet: Enter the proxy type, the name of the proxy server, and the port number to the proxy server.";

      JPanel jp2=new JPanel();
      jp2.setBorder( new TitledBorder( new EtchedBorder(),"Connect Via Proxy" ) );
      jp2.setToolTipText(tooltip2);
      jp2.setLayout( new GridLayout( 2, 1 ) );

      final JComboBox cb=new JComboBox();
      cb.addItem("Direct Internet Connection");
      cb.addItem("HTTPS Proxy");
      cb.addItem("SOCKS Proxy");
      cb.setToolTipText(tooltip2);

      jp2.add(cb);

      JPanel jp3=new JPanel();
      jp3.setToolTipText(tooltip2);
      jp3.setLayout( new FlowLayout() );
      jp3.add( new JLabel("Host:") );
      hostf=new JTextField(10);
      hostf.setToolTipText(tooltip2);
      jp3.add( hostf );

      jp3.add( new JLabel("Port:") );
      portf=new JTextField(3);
      jp3.add( portf );

      jp2.add( jp3 );

      jp.add( jp2 );

      // Picks the mode from the first letter of the selected item: "SOCKS Proxy" enables the
      // fields with port 1080, "HTTPS Proxy" enables them with 8080, and the direct entry disables
      // them and clears the port.
      cb.addActionListener(new ActionListener()
		      {
			      public void actionPerformed( ActionEvent ae )
			      {
				      String so=(String)cb.getSelectedItem();
				      if( so.startsWith("S") )
				      {
					      setProxEnable( true, true );
				      }
				      else
					      if( so.startsWith("H") )
					      {
						      setProxEnable( true, false);
					      }
					      else
					      {
						      setProxEnable( false, false);
					      }
			      }
		      }
		      );


      // Starts in direct mode to match the first combo box entry.
      setProxEnable( false, false );

      jd.setContentPane(jp);
      jd.pack();
      jd.setLocationRelativeTo(frame);

      if( theRBDhost == null )
      {
         try { Thread.sleep( 1000 ); } catch( InterruptedException e ) { }

         jd.setVisible(true);
      }
      else
         namef.setText( theRBDhost );
   }

   /**
    * Enabling overwrites any port the user typed with the default for that proxy type; disabling
    * leaves the host text in place, but getArgs ignores it.
    */
   private void setProxEnable( boolean b, boolean socks )
   {
      hostf.setEnabled(b);
      portf.setEnabled(b);

      if( b )
      {
         isSocks = socks;
         if( socks )
            portf.setText("1080");
         else
            portf.setText("8080");
      }
      else
      {
         portf.setText("");
      }
   }

   String[] getArgs( String httpPort, String socksPort, String[] tunnel )
   {
      int nargs=1;
      if( httpPort != null )
         ++nargs;

      if( socksPort != null )
         ++nargs;


      if( hostf.isEnabled() )
         nargs += 2;

      int ntr = tunnel == null ? 0 : tunnel.length;

      String[] rval = new String[nargs+ntr];

      int i=0;

      String rbd=namef.getText().trim();
      // An empty name returns null, which the caller treats as a reason to ask again.
      if( rbd.length() == 0 )
      {
         System.out.println( "Missing 'remote host' name" );
         return null;
      }


      if( hostf.isEnabled() )
      {
         String proxyhost=hostf.getText().trim();
         String proxyport=portf.getText().trim();

         int prport=-1;

         try
         {
            prport = Integer.parseInt( proxyport );
         }
         catch( NumberFormatException e )
         {
         }

         // The port must parse and lie within 1 to 65535; a non-numeric port stays at -1 and is
         // rejected. The trimmed string, not the parsed number, goes into the argument.
         if( proxyhost.length() == 0 || prport < 1 || prport > 65535 )
         {
            System.out.println("Invalid proxy configuration.");
            return null;
         }

         // With an HTTPS proxy at host p and port 3128, the first two entries are "-ssl" and
         // "p:3128".
         rval[i++] = isSocks ? "-socks" : "-ssl";
         rval[i++] = proxyhost+":"+proxyport;
      }

      rval[i++]=rbd;


      if( httpPort != null )
         rval[i++] = "h:127.0.0.1:"+httpPort;

      if( socksPort != null )
         rval[i++] = "s:127.0.0.1:"+socksPort;

      for( int j=0; j < ntr; j++ )
         rval[i++] = tunnel[j];

      return rval;
   }
}
