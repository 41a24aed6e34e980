package welroren.secsignersigg;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Ends the process with status 0 as soon as the window is closing.
 */
class AwuClosure extends WindowAdapter {
	/**
	 * Beendet das Programm beim Schliessen des Fensters.
	 */
	@Override
	public void windowClosing(WindowEvent we) {
		System.exit(0);
	}
}
