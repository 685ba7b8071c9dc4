import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 A read-only text pane that takes System.out over, so that all the client prints, from any
 thread, shows in it.
*/
class ConsoleW extends JScrollPane
{
   private final JTextArea _text = new JTextArea(20, 70);

   /**
    * @throws IOException when the console's character set is not supported
    */
   ConsoleW() throws IOException
   {
      _text.setEditable(false);
      setViewportView(_text);

      // Each write is handed to the event thread as text; no pipe is kept between threads, so
      // writers may come and go.
      System.setOut(new PrintStream(new OutputStream()
         {
            public void write(int b) throws IOException
            {
               write(new byte[] {(byte)b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException
            {
               final String str = new String(b, off, len, "UTF-8");
               SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        _text.append(str);
                     }
                  });
            }
         }, true, "UTF-8"));
   }
}
