package welroren.secsignersigg;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import welroren.common.PropertyUtil;

/**
 * Hauptanwendung mit Fenster, Konfiguration und Prozessverwaltung.
 */
public class AdminApplication implements SecPkiServices, ResultListener {
	/**
	 * Object whose monitor is used for waiting on and signalling the result.
	 */
	class ResultLock {
	};

	/**
	 * Wird verwendet, um auf das Ergebnis zu warten.
	 */
	private ResultLock lock = new ResultLock();
	/**
	 * Das Ergebnis, das an onResult uebergeben wird.
	 */
	private InitResult result;

	/**
	 * Die Verwaltung der Prozesse.
	 */
	private AbstractProcessManager processManager;
	/**
	 * Die grafische Hauptansicht mit der Selektionsfunktionalitaet.
	 */
	private MainWindowController frame;
	/**
	 * Das Smartcard- und PKI-Kommando- und Service-Objekt.
	 */
	private Signer signer;
	/**
	 * Das Container-Fenster fuer die Dialoge.
	 */
	private JFrame window;
	/**
	 * Ist der Wert false, wird die Anwendung beim Melden eines Ergebnisses
	 * beendet.
	 */
	private boolean exitOnClose;

	/**
	 * Der Konstruktor baut das Fenster auf und laedt die Konfiguration.
	 * @param exitOnClose Bei false wird die Anwendung beendet, sobald ein
	 *                    Ergebnis gemeldet wird.
	 */
	public AdminApplication(boolean exitOnClose) {
		this.exitOnClose = exitOnClose;
		// Hier wird in der Anwendungsklasse die Konfiguration geladen.
		String mysignersiggHome = null;
		try {
			// Sucht den Installationspfad.
			FileUtils fileUtils = new FileUtils();
			mysignersiggHome = fileUtils.findInstallDir("SecCardAdmin.jar",
					(String) null).getAbsolutePath();
		} catch (IOException e) {
			// Ohne Installationspfad wird die Anwendung nach einer Meldung
			// beendet.
			String text = "Could not find the installation path of SecCardAdmin"
					+ ": " + e.getMessage();
			Logger.logError(text);
			Logger.logException(e);
			JFrame frame = new JFrame();

			// Anzeigen eines Dialogs vor dem Beenden.
			MessageDialog dlg = new MessageDialog(frame,
					CertificateMessages.getMessage(24020024), text);
			dlg.setVisible(true);
			frame.dispose();
			System.exit(2);
			return;
		}
		window = new JFrame("SecCardAdmin " + SecSignerVersion.getMajorRelease());
		// Window setup runs on the event dispatch thread, while the rest of the constructor
		// continues on the calling thread.
		SwingUtilities.invokeLater(() -> {
			window.getContentPane().setLayout(null);
			window.setVisible(true);
			window.setResizable(false);
			window.setAlwaysOnTop(true);
		});
		this.frame = new MainFrame(this,  this.window);
		this.frame.setSize(720, 480);
		this.frame.initContentPanel();
		this.processManager = new ProcessManager(this, this);

		processManager.setCurrentName("searchcard");
		// Linker Bereich fuer den Auswahldialog, rechter Bereich fuer die
		// Seiten.
		frame.setPanelBounds(0, 0, 206, 460);
		frame.setPageBounds(206, 0, 514, 460);

		String locale = "de"; // Standardsprache
		String loc2 = "DE"; // Standardregion
		try {
			PropertyUtil mysignersigg = new PropertyUtil(
					new FileInputStream(new File(new File(mysignersiggHome), "SecCardAdmin.properties")));
			AdminOptions options = new AdminOptions();
			options.initWithProperties(mysignersigg);
			this.signer = new Signer(options, mysignersiggHome, frame.getDialogFactory());
			// Always true at this point, since options was just created.
			if (null != options) {
				locale = options.getLanguage();
				if (null != locale) {
					CertificateMessages.setLanguage(locale);
				}
				loc2 = options.getRegion();
			}
			this.signer.setWindow(this.frame.getWindow());
			this.signer.initSecCom();
		} catch (ThreadDeath ex) {
			throw ex;
		} catch (Throwable ex) {
			// Unerwarteter Fehler: Meldung an den Nutzer und Beenden.
			Logger.logException(ex);
			Logger.logError(ex.toString());
			// Anzeigen eines Dialogs vor dem Beenden.
			MessageDialog dialog = new MessageDialog((Frame) this.frame.getWindow(),
					CertificateMessages.getMessage(92000900) + "|" + CertificateMessages.getMessage(92000901));
			dialog.setVisible(true);
			System.exit(5);
		}

		// Hole die OID-Strings in der richtigen Sprache.
		try {
			// The created object is discarded; only its side effects are used, and a failure here
			// is logged without stopping startup.
			new OidResolver(this.signer.getResources(), locale, loc2);
		} catch (Exception ex) {
			Logger.logInfo("OIDUtil init: " + ex);
		}

		SecDialog.setConfig(this.signer);
	}

	/**
	 * Startet die Smartcard Initialisierung und wartet auf das Ergebnis.
	 * @return Der Ergebniswert.
	 * @throws InitCanceledException bei Fehler oder Abbruch durch den Nutzer.
	 */
	public String runInitSmartcard(String title1, String title2, String prompt,
	    String tokenId, String signUnit, Long index, String pin)
	    throws InitCanceledException {
		CardManagementDialogFactory dlg = (CardManagementDialogFactory) processManager
				.findScreen("searchcard");

		dlg.setTexts(title1, title2, prompt);
		dlg.setPinInfo(tokenId, signUnit, index, pin);
		dlg.display("InitToken");

		// Wartet, bis ein Ergebnis gemeldet wird.
		synchronized (this.lock) {
			// The loop guards against spurious wakeups and interrupts. result is never reset, so a
			// second call returns at once with the old result.
			while (null == this.result) {
				try {
					this.lock.wait();
				} catch (InterruptedException ex) {
					Logger.logInfo("Wait for result finished in initSignUnits");
				}
			}
		}
		// Fehler werden geworfen, ein Abbruch wird als Ausnahme gemeldet.
		this.result.throwIfError();
		if (this.result.isCanceled()) {
			throw new InitCanceledException(
					"The smartcard initialization has been canceled"
							+ " by the user.");
		}
		return this.result.getResultValue();
	}

	/**
	 * Nimmt das Ergebnis entgegen und weckt den wartenden Thread.
	 */
	@Override
	public void onResult(InitResult res) {
		// With exitOnClose false, the whole JVM exits before the waiting thread gets the result.
		if (!this.exitOnClose) {
			System.exit(0);
		}
		// result is written before the lock is taken; the waiter reads it under the lock after
		// notify.
		this.result = res;
		window.setVisible(false);
		synchronized (this.lock) {
			this.lock.notify();
		}
	}

	/**
	 * Liefert die Hauptansicht.
	 */
	@Override
	public ContentView getSettings() {
		return this.frame;
	}

	/**
	 * Liefert die Prozessverwaltung.
	 */
	@Override
	public ScreenRegistry getContext() {
		return this.processManager;
	}

	/**
	 * Liefert das Kommando- und Service-Objekt.
	 */
	@Override
	public SecPkiClient getConfiguration() {
		return this.signer;
	}

	/**
	 * Liefert das Kommando- und Service-Objekt.
	 */
	@Override
	public SignerContext getStore() {
		return this.signer;
	}


}
