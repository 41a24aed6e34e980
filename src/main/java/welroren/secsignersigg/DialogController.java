package welroren.secsignersigg;

import java.beans.PropertyVetoException;

/**
 * Verwaltet mehrere grafische Seiten.
 */
public final class DialogController extends PageManager implements
    SignUnitChangeListener {
  /**
   * Der Name des Dialogs.
   */
  private String dialogName;
  /**
   * Die Smartcard-Wechsel Listener.
   */
  private SignUnitChangeListener listener;

  /**
   * Setzt den Smartcard-Wechsel Listener.
   */
  public void setListener(SignUnitChangeListener listener) {
    this.listener = listener;
  }

  /**
   * Erzeugt eine Seite ueber den uebergebenen Namen.
   * @param pageKey Der Schluessel der Seite.
   */
  @Override
  public Page createPage(String pageKey) {
    // An unknown or null key yields null, which the caller has to handle.
    if (null == pageKey) {
      return null;
    }
    Page page = null;
    switch (pageKey) {
      case "DlgInitSmartcard":
        page = createSmartcardDialog();
        break;
      case "DlgAssignSecSignID":
        page = createAssignDialog();
        break;
      case "SelectInitSmartcard":
        page = createInitSelect();
        break;
      case "Info":
        page = createInfoDialog();
        break;
      case "DlgConnectorConfig":
        page = createConnectorDialog();
        break;
      default:
        break;
    }
    return page;
  }

  /**
   * Erzeugt den Auswahldialog fuer SmartCard Funktionen.
   */
  public Page createInitSelect() {
      Page page = new InitSelectDialog();
      page.setManager(this);
      ((InitSelectDialog) page).buildLayout();
      return page;
  }

  /**
   * Erzeugt den Dialog fuer die SmartCard Funktionen.
   */
  public Page createSmartcardDialog() {
      LoginPanel page = new LoginPanel();
      page.setManager(this);
      // Build runs before the title is set here, whereas the assign and info dialogs set their
      // properties first and build afterwards.
      page.build();
      page.setPageTitle(this.getLogin().getMessage(91000042));
      page.setParentPage("SelectInitSmartcard");
      page.setPageId(1);
      return page;
  }

  /**
   * Erzeugt den Zuweisungsdialog.
   */
  public Page createAssignDialog() {
      SecSignLoginPanel page = new SecSignLoginPanel();
      page.setManager(this);
      page.setPageTitle(this.getLogin().getMessage(93070041));
      page.setBackPage("DlgInitSmartcard");
      page.setParentPage("SelectInitSmartcard");
      page.setPageId(1);
      page.build();
      return page;
  }

  /**
   * Erzeugt den Dialog fuer die Anzeige eines Textes.
   */
  public Page createInfoDialog() {
      DetailsDialog page = new DetailsDialog();
      page.setManager(this);
      page.setParentPage("SelectInitSmartcard");
      // The back target is whichever page is current when the info page is created, so it depends
      // on where the user came from.
      page.setBackPage(getCurrentPageKey());
      // Page id -1 matches no selection group, so every selection label is shown unselected.
      page.setPageId(-1);
      page.build();
      return page;
  }

  /**
   * Erzeugt den Dialog fuer die Konnektor-Konfiguration.
   */
  public Page createConnectorDialog() {
    ConnectorConfigDialog page = new ConnectorConfigDialog();
    page.setManager(this);
    page.build();
    page.setPageTitle("Konnektor-Konfiguration");
    page.setBackPage("DlgInitSmartcard");
    page.setParentPage("SelectInitSmartcard");
    page.setPageId(0);
    return page;
  }

  /**
   * Leitet das Ereignis fuer ein neues bzw. gewechseltes Signaturtoken an
   * den gesetzten Listener weiter.
   * @param tokenId Der Identifikator des Tokens, das erkannt bzw. gewechselt wurde.
   * @param card Die gefundene Karte.
   * @param callback Ein Funktionsobjekt, zum Nachladen der Zertifikate.
   */
  @Override
  public void onSignUnitChanged(SignUnit tokenId, AbstractCard card,
      SignerStatusCallback callback) throws PropertyVetoException {
    if (null != listener) {
  	  listener.onSignUnitChanged(tokenId, card, callback);
    }
  }

  /**
   * Leitet das Entfernen der Smartcard an den gesetzten Listener weiter.
   */
  @Override
  public void smartCardRemoved() {
  	if (null != listener) {
  	  listener.smartCardRemoved();
  	}
  }

  /**
   * Bricht die Anmeldung ab und schliesst das Fenster.
   */
  @Override
  public void initLayout() {
    SecRouterLogin login = getLogin();

    login.cancelLogin();
    login.closeTls();

    // Clearing the listener stops later card events from reaching a closed dialog.
    listener = null;
    
    closeWindow();
  }

  /**
   * Beendet den Dialog. Bei laufender Anmeldung wird der Text an das
   * Login-Objekt gemeldet. Ohne Text wird das Fenster geschlossen.
   * @param throwable Der zu meldende Text oder null.
   * @return Das Ergebnis der Meldung an das Login-Objekt, sonst false.
   */
  public boolean closeDialog(String throwable) {
    // Without a pending login, false is returned and nothing is reported.
    boolean certExported = false;
    if (getLogin().isLoginPending()) {
      listener = null;
      SecRouterLogin login = getLogin();
      certExported = login.loginShowingErrors(throwable);
      login.closeTls();
    }
    // A non-null text keeps the window open, so the error stays visible.
    if (null == throwable) {
      Logger.logInfo("Removing window listener.");

      closeWindow();
    }
    return certExported;
  }

  /**
   * Meldet den Text an das Login-Objekt und schliesst das Fenster.
   * @param pageKey Der zu meldende Text.
   */
  public void navigateTo(String pageKey) {
    getLogin().reportError(pageKey);

    listener = null;
    
    closeWindow();
  }

  public void setDialogName(String name) {
    this.dialogName = name;
  }

  public String getDialogName() {
    return this.dialogName;
  }
}
