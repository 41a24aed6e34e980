package welroren.secsignersigg;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closes the signing handler and quits the application when the window is closed. */
class AvjClosure extends WindowAdapter
{
        FolderSigner owner;
        public void windowClosing(WindowEvent e)
        {
          // The handler may not exist yet if the window closes during startup.
          if(this.owner.signingHandler != null)
          {
            this.owner.signingHandler.close();
          }
          this.owner.frame.dispose();
          // Ends the JVM, including a polling or signing thread that is still running.
          System.exit(0);
        }
      }
