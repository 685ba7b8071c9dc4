import java.awt.Frame;

import javax.swing.JFrame;

/********************************************************************************
 * Tunnel that brings the application window to the front when an alert occurs.
 ********************************************************************************/
class DiagnosticTunnel extends HttpsTunnel
{
   JFrame frame;
   DiagnosticTunnel( JFrame jf )
   {
      frame=jf;
   }

   /**
    * Restores the window even when it was hidden or iconified at startup.
    */
   public void doAlert()
   {
      frame.setVisible(true);
      frame.setState(Frame.NORMAL);
      frame.requestFocus();
   }
}
