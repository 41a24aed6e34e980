package welroren.secsignersigg;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

/**
 * Verwaltet die Prozesse und leitet Smartcard-Ereignisse sowie Ergebnisse
 * weiter.
 */
public abstract class AbstractProcessManager extends ScreenRegistry
		implements SignUnitChangeListener {
	/**
	 * Die Smartcard-Wechsel Listener.
	 */
	private List<SignUnitChangeListener> listeners = new ArrayList<>(5);
	/**
	 * Das Objekt, an das ein Ergebnis uebertragen wird. Kann null sein.
	 */
	private ResultListener resultHandler;

	protected AbstractProcessManager(SecPkiServices services, ResultListener handler) {
		super(services);
		resultHandler = handler;
	}
	
    /**
	 * Fuegt einen Smartcard-Wechsel Listener hinzu.
	 *
	 * @param listener Der Listener.
	 */
	public void addListener(SignUnitChangeListener listener) {
		// Duplicates are ignored, so each listener is notified at most once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Entfernt einen Smartcard-Wechsel Listener.
	 *
	 * @param listener Der Listener.
	 */
	public boolean removeListener(SignUnitChangeListener listener) {
		return listeners.remove(listener);
	}

   /**
	 * Leitet das Ereignis fuer ein neues bzw. gewechseltes Signaturtoken an
	 * alle angemeldeten Listener weiter.
	 * @param tokenId Der Identifikator des Tokens, das erkannt bzw. gewechselt wurde.
	 * @param card Die gefundene Karte.
	 * @param callback Ein Funktionsobjekt, zum Nachladen der Zertifikate.
	 */
	@Override
	public void onSignUnitChanged(SignUnit tokenId, AbstractCard card,
	    SignerStatusCallback callback) throws PropertyVetoException {
		// Listeners are called in the order they were added; an exception stops delivery to the
		// listeners after it.
		for (SignUnitChangeListener listener : listeners) {
			  listener.onSignUnitChanged(tokenId, card, callback);
		}
	}

	/**
	 * Leitet das Entfernen der Smartcard an alle angemeldeten Listener weiter.
	 */
	@Override
	public void smartCardRemoved() {
		for (SignUnitChangeListener listener : listeners) {
		  	  listener.smartCardRemoved();
		}
	}

	/**
	 * Meldet einen Abbruch an den Ergebnis-Listener.
	 */
	public void finishOk() {
		if (null != resultHandler) {
			resultHandler.onResult(new InitResult(null, null, true));
		}
		((AbstractDialogPanel) getContentView().getCurrentFrame()).onResize();
	}

	/**
	 * Meldet einen Ergebnistext an den Ergebnis-Listener.
	 * @param message Der Ergebnistext.
	 */
	public void finishWithMessage(String message) {
		if (null != resultHandler) {
			resultHandler.onResult(new InitResult(message, null, false));
		}
		((AbstractDialogPanel) getContentView().getCurrentFrame()).onResize();

	}

	/**
	 * Meldet einen Fehler an den Ergebnis-Listener.
	 * @param sie Die Ausnahme des Fehlers.
	 */
	public void finishWithException(InitCanceledException sie) {
		if (null != resultHandler) {
			resultHandler.onResult(new InitResult(null, sie, false));
		}
		
		((AbstractDialogPanel) getContentView().getCurrentFrame()).onResize();
	}

}
