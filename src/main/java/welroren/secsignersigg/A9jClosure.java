/*
 * Ends the whole program with exit code 0 when the window closes.
 */
package welroren.secsignersigg;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class A9jClosure extends WindowAdapter { @Override
	public void windowClosing(WindowEvent windowEvent)
	{
    System.exit(0);
	}
}
