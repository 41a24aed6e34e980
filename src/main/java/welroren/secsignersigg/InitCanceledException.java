package welroren.secsignersigg;

/**
 * Ausnahme fuer Abbruch oder Fehler der Smartcard Initialisierung.
 */
public class InitCanceledException extends Exception {
  /**
	 * Erzeugt die Ausnahme mit einem Text.
	 * @param message der Text, der so geworfen wird.
	 */
	public InitCanceledException(String message) {
		super(message);
	}
}
