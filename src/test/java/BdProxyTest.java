/*
 * Drives the desktop client through Swing and AWT: the console pane that captures System.out, the
 * connect dialog's argument building, a full start with tunnels, and the credentials popup. Tests
 * replace System.out and the static credentials on HttpsTunnel, so forget and restore reset both
 * around every test. The helpers walk component trees, wait for dialogs by title and post button
 * events, because several windows open from threads the test does not own.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The desktop program, on a display (Xvfb in CI). */
class BdProxyTest
{
   /**
    * Read when the test instance is built, before ConsoleW or a test replaces System.out, so
    * restore can put the real stream back.
    */
   private final PrintStream out = System.out;

   @BeforeEach
   void forget()
   {
      // HttpsTunnel keeps the user and password in static fields, so a later test would otherwise
      // start with credentials an earlier one entered.
      HttpsTunnel._user = HttpsTunnel._pass = null;
   }

   @AfterEach
   void restore()
   {
      System.setOut(out);
   }

   /** The components of a type inside a container, in their order. */
   private static <T> List<T> find(Container c, Class<T> type)
   {
      List<T> all = new ArrayList<>();
      for(Component child : c.getComponents())
      {
         if(type.isInstance(child))
            all.add(type.cast(child));
         // A match that is also a container is still searched, so nested matches follow their
         // parent in the list.
         if(child instanceof Container)
            all.addAll(find((Container)child, type));
      }
      return all;
   }

   private static String text(ConsoleW cw) throws Exception
   {
      // Writes reach the text area through invokeLater; running an empty task with invokeAndWait
      // waits until every append queued before it has been done.
      EventQueue.invokeAndWait(() -> {});
      return ((JTextArea)cw.getViewport().getView()).getText();
   }

   /** Waits for a shown dialog whose title ends with the text. */
   private static Dialog dialog(String title) throws InterruptedException
   {
      // 200 tries of 50 ms give a dialog about ten seconds to appear before the test fails.
      for(int i = 0; i < 200; i++)
      {
         // Only the end of the title is matched, so callers give a fixed suffix and whatever comes
         // before it may vary.
         for(Window w : Window.getWindows())
            if(w instanceof Dialog && w.isShowing() && ((Dialog)w).getTitle().endsWith(title))
               return (Dialog)w;
         Thread.sleep(50);
      }
      throw new AssertionError("no dialog " + title);
   }

   @Test
   void consoleShowsWhatAnyThreadPrintsAtAnyTime() throws Exception
   {
      ConsoleW cw = new ConsoleW();
      // The first writer has ended and a pause has passed before the second writes; both lines
      // must still appear, as ConsoleW keeps no pipe tied to a writer thread.
      Thread first = new Thread(() -> System.out.println("from an ended thread"));
      first.start();
      first.join();
      Thread.sleep(1500);
      Thread later = new Thread(() -> System.out.println("from a later thread"));
      later.start();
      later.join();
      assertEquals("from an ended thread\nfrom a later thread\n", text(cw));
   }

   @Test
   void connectDialogBuildsTheArgumentsAndRefusesBadInput() throws Exception
   {
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // The dialog prints its errors, so System.out is captured to check the messages.
      System.setOut(new PrintStream(printed, true));
      JFrame frame = new JFrame();
      Connect2BdDialog q = new Connect2BdDialog(frame, "remote:8443");
      String[] rules = {"t:5900:localhost:5900"};
      assertArrayEquals(new String[] {"remote:8443", "h:127.0.0.1:8080", "s:127.0.0.1:1080"},
                        q.getArgs("8080", "1080", null));

      JDialog jd = (JDialog)frame.getOwnedWindows()[0];
      List<JTextField> fields = find(jd, JTextField.class); // remote host, proxy host, proxy port
      JComboBox<?> type = find(jd, JComboBox.class).get(0);
      // Index 1 is the type that yields -ssl below; with its proxy host field still empty, getArgs
      // refuses and returns null.
      type.setSelectedIndex(1);
      assertNull(q.getArgs(null, null, rules));
      assertTrue(printed.toString().contains("Invalid proxy configuration."));
      fields.get(1).setText("proxyhost");
      // Without a port typed by the test, the proxy address comes out as proxyhost:8080, and the
      // tunnel rules follow the remote host.
      assertArrayEquals(new String[] {"-ssl", "proxyhost:8080", "remote:8443", "t:5900:localhost:5900"},
                        q.getArgs(null, null, rules));
      type.setSelectedIndex(2);
      // Index 2 yields -socks with port 1080 instead; a local HTTP port given here becomes an h:
      // rule in place of the rules array.
      assertArrayEquals(new String[] {"-socks", "proxyhost:1080", "remote:8443", "h:127.0.0.1:3128"},
                        q.getArgs("3128", null, null));
      // 70000 is above the largest TCP port, 65535, so the arguments are refused.
      fields.get(2).setText("70000");
      assertNull(q.getArgs(null, null, rules));

      // A blank remote host is refused as well, and the printed message names the field.
      fields.get(0).setText(" ");
      assertNull(q.getArgs(null, null, rules));
      assertTrue(printed.toString().contains("Missing 'remote host' name"));
   }

   @Test
   void startWithConnectAndTunnelEndsWithTheTunnelListening() throws Exception
   {
      TunnelServer ts = Tunnels.server(null, null, "free");
      int echo = Tunnels.echoServer(), local = Tunnels.freePort(), failing = Tunnels.freePort();
      File launched = File.createTempFile("launched", null);
      launched.delete();
      // The second tunnel points at a free port that nothing listens on, so its connections fail;
      // -exec runs touch, and the file's presence shows the command was launched.
      BdProxy bp = new BdProxy(new String[] {"-compress", "-iconify", "-diagnostic",
                                             "-connect", "localhost:" + ts.port,
                                             "-tunnel", "t:" + local + ":localhost:" + echo,
                                             "-tunnel", "t:" + failing + ":localhost:" + Tunnels.freePort(),
                                             "-exec", "touch", launched.getPath()});
      // The constructor has returned with the tunnel already listening, so the echo works without
      // waiting for a printed line.
      assertEquals("ping", Tunnels.echo(local, "ping"));
      String text = text((ConsoleW)bp.getContentPane().getComponent(0));
      assertTrue(text.contains("Compression enabled.\n"), text);
      assertTrue(text.contains("proxy ready to accept connections.\n"), text);
      assertTrue(text.contains("Tunnel: Connecting  localhost/" + echo + "/"), text);
      assertEquals(Frame.ICONIFIED, bp.getState());
      assertTrue(launched.exists());

      // With -diagnostic, a tunnel connection that fails brings the window back.
      new Socket("localhost", failing).getInputStream().read();
      // The window comes back on another thread, so the state is polled for up to five seconds.
      for(int i = 0; i < 100 && bp.getState() != Frame.NORMAL; i++)
         Thread.sleep(50);
      assertEquals(Frame.NORMAL, bp.getState());
   }

   private static void press(Dialog d, String label)
   {
      // AWT Buttons have no doClick, so an action event is posted to the system queue and handled
      // on the event thread like a real press.
      Button b = find(d, Button.class).stream().filter(x -> x.getLabel().equals(label)).findFirst().get();
      d.getToolkit().getSystemEventQueue().postEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
   }

   @Test
   void credentialsPopupAsksAndCancelBringsTheDialogBack() throws Exception
   {
      TunnelServer ts = Tunnels.server("u", "p", "free");
      int echo = Tunnels.echoServer(), local = Tunnels.freePort();
      BdProxy[] bp = new BdProxy[1];
      // The constructor does not return until its dialogs are done, so it runs on its own daemon
      // thread while the test drives the dialogs.
      Thread main = new Thread(() -> bp[0] = new BdProxy(new String[] {"-connect", "localhost:" + ts.port,
                                                  "-tunnel", "t:" + local + ":localhost:" + echo, "-iconify"}));
      main.setDaemon(true);
      main.start();

      // Cancelling the first credentials popup leads to the connect dialog, whose title ends with
      // (BD).
      press(dialog("authentication"), "Cancel");
      Dialog connect = dialog("(BD)");
      find(connect, JTextField.class).get(0).setText("localhost:" + ts.port);
      // The dialog's first button is the one that starts the connection again with the typed host.
      find(connect, JButton.class).get(0).doClick();

      Dialog auth = dialog("authentication");
      List<JTextField> fields = find(auth, JTextField.class); // user, then password
      fields.get(0).setText("u");
      fields.get(1).setText("p");
      press(auth, "OK");
      // Waits up to 20 seconds for the constructor to finish once the right credentials are given.
      main.join(20000);
      assertEquals("ping", Tunnels.echo(local, "ping"));
      assertEquals(Frame.ICONIFIED, bp[0].getState()); // a flag given last counts too
   }
}
