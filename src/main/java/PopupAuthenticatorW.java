/*
 * Supplies credentials to Java's networking layer through a modal AWT dialog. For the first server
 * challenge it answers with the user and password stored in HttpsTunnel without asking; later
 * server challenges and all proxy challenges show the dialog. Server credentials typed in are
 * written back into HttpsTunnel's static fields, proxy credentials are not. When a session login
 * has already validated the user, the dialog shows a no-access notice and the method returns null.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 An authenticator class that presents the user with a dialog window.
*/
class PopupAuthenticatorW extends Authenticator
{
   /**
    * Becomes true after the first server challenge, so stored credentials are offered only once.
    */
   private boolean _notFirstTime = false;
   Frame   _frame;
   /**
    * Written by the button listeners before the dialog closes and read after setVisible returns.
    */
   boolean _cancel = false;

   protected PasswordAuthentication getPasswordAuthentication()
   {
      String tmpUser, tmpPass;
      // Stored credentials apply only to server requests, and only when both are set.
      boolean auth =
         getRequestorType() != RequestorType.PROXY &&
         HttpsTunnel._user != null && 
         HttpsTunnel._pass != null;


      if(auth && !_notFirstTime)
      {
         tmpUser = HttpsTunnel._user;
         tmpPass = HttpsTunnel._pass;
      }
      else
      {
         JTextField user = null;
         JPasswordField pass = null;
         String title = getRequestorType() == RequestorType.PROXY ? 
            "Proxy authentication" : "BarracudaDrive authentication";
	 // Modal, so setVisible below blocks until a button disposes the dialog.
	 final Dialog dlg = new Dialog(_frame, title, true);

         boolean restrictedUser = 
           HttpsTunnel._userValidated && getRequestorType() != RequestorType.PROXY;

         if(restrictedUser)
         {
            dlg.setLayout(new GridLayout(3, 1));
            dlg.add(new JLabel("You do not have access to the tunnel."));
            dlg.add(new JLabel("A user with administrator rights can add you to the tunnel. "));
         }
         else
         {
            dlg.setLayout(new GridLayout(4, 2));
            dlg.add(new JLabel("   Realm: "));
            dlg.add(new Label(this.getRequestingPrompt()));
            user = new JTextField(20);
            dlg.add(new JLabel("   Username: "));
            dlg.add(user);
            pass = new JPasswordField(20);
            pass.setEchoChar('*');
            dlg.add(new JLabel("   Password: "));
            dlg.add(pass);
         }

         Button b = new Button("OK");

         dlg.add(b);

	 ActionListener al = new ActionListener()
            {
               public void actionPerformed(ActionEvent event)
               {
         	  setCancel(false);
                  dlg.dispose();
               }
            };

         b.addActionListener(al);

         // A key press on the focused OK button also confirms.
         b.addKeyListener(new KeyAdapter()
            {
               public void keyPressed(KeyEvent ke)
               {
         	  setCancel(false);
                  dlg.dispose();
               }
            });

         if(!restrictedUser)
         {
            b = new Button("Cancel");

            dlg.add(b);
         }

         b.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent event)
               {
         	  setCancel(true);
                  dlg.dispose();
               }
            });

         dlg.pack();
         dlg.setLocationRelativeTo(_frame);
         dlg.setVisible(true);

         // Returning null tells the networking layer that no credentials are available.
         if(_cancel || restrictedUser)
            return null;

         tmpUser = user.getText();
         tmpPass = new String(pass.getPassword());

         // Keeps the typed server credentials so createTunnelConnection and later requests use
         // them.
         if(getRequestorType() != RequestorType.PROXY)
         {
            HttpsTunnel._user = tmpUser;
            HttpsTunnel._pass = tmpPass;
         }
      }

      if(getRequestorType() != RequestorType.PROXY)
         _notFirstTime = true;

      return new PasswordAuthentication(tmpUser, tmpPass.toCharArray());
   }

   void setCancel(boolean cancel)
   {
      _cancel = cancel;
   }

   PopupAuthenticatorW(Frame frame)
   {
      _frame = frame;
   }
}
