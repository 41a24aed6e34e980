/*
 * Offers the CRL management actions for the selected trust center and shows the date of its newest
 * revocation list. onOpen lays out five image buttons with their descriptions and registers one
 * shared MenuActionListener. That listener dispatches by event source to small methods, each of
 * which calls selectProcess with a page name. onShow writes the CA name into the header and then
 * calls onResize. onResize disables every button, reads the latest CRL history entry for the CA
 * from the controller and fills in the date label, then re-enables the buttons and restores the
 * cursor in a finally block.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.text.DateFormat;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import welroren.secpki.bo.CRLHistory;
import welroren.secpki.bo.TrustedCA;

/**
 * Auswahl CRL Import, Historie, etc.
 */
public class CrlMenuPanel extends BottomButtonsLayout
{
  /**
   * Label "lesen einer CRL ..."
   */
  JLabel readCrlLabel = new JLabel();

  /**
   * Button "einlesen" zum Import einer Sperrliste aus einer Datei
   */
  IconButton importCrlButton = new IconButton();

  /**
   * Button "beziehen" zum online Bezug einer Sperrliste aus einem Verzeichnis
   */
  IconButton fetchCrlButton = new IconButton();

  /**
   * Button "History" zum Anzeigen der Liste aller importierten CRLs
   */
  IconButton historyButton = new IconButton();

  /**
   * Label "Menüpunkte stehen zur Verfügung"
   */
  JLabel menuHeaderLabel = new JLabel();

  /**
   * ImageLabel davor
   */
  ImageLabel iconLabel = new ImageLabel();

  /**
   * Menübeschreibung
   */
  WrappedLabel menuDescription = new WrappedLabel();

  /**
   * Beschreibung zum Online Bezug
   */
  WrappedLabel fetchDescription = new WrappedLabel();

  /**
   * Beschreibung zur Historie
   */
  WrappedLabel historyDescription = new WrappedLabel();

  /**
   * Beschreibung zur automatischen Zeitschaltuhr
   */
  WrappedLabel autoFetchDescription = new WrappedLabel();

  /**
   * Button "scheduler" für den automatischen Bezug einer Sperrliste
   */
  IconButton autoFetchButton = new IconButton();

  /**
   * Beschreibung zu den aktuell gesperrten Zertifikaten
   */
  WrappedLabel entriesDescription = new WrappedLabel();

  /**
   * Button "entries" für gesperrte Zertifikate
   */
  IconButton entriesButton = new IconButton();

  /**
   * Beschriftung zur aktuellsten Sperrliste
   */
  WrappedLabel latestCrlCaption = new WrappedLabel();

  /**
   * Datum der aktuellsten Sperrliste
   */
  JLabel latestCrlDate = new JLabel();

  /**
   * Creates a new CrlMenuPanel.
   */
  public CrlMenuPanel()
  {
  }

  /**
   * Panel aufbauen
   */
  @Override
  public void onOpen()
  {
    // Runs the base layout's opening step before this panel sets absolute positioning and adds its
    // own components.
    super.onOpen();

    // Each component is placed only by setBounds. The buttons form one column at x 348, 150 pixels
    // wide, at y 168, 204, 240, 276 and 312, each beside its description, which ends near x 335.
    setLayout( null );
    setBackground( new Color( 241, 245, 245 ) );
    setSize( 630, 507 );

    // Right alignment puts the end of this caption next to the import button rather than at the
    // panel's left edge.
    readCrlLabel.setHorizontalAlignment( SwingConstants.RIGHT );
    readCrlLabel.setText( "Lesen einer Sperrliste (CRL) aus einer lokalen Datei:" );
    add( readCrlLabel );
    readCrlLabel.setForeground( Color.black );
    readCrlLabel.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    readCrlLabel.setBounds( 15, 165, 320, 18 );

    importCrlButton.setText( "Sperrliste einlesen" );
    // The action command is set, but the listener dispatches by event source, so the command has
    // no effect on which page opens.
    importCrlButton.setActionCommand( "Sperrliste einlesen" );
    importCrlButton.setContentAreaFilled( true );
    importCrlButton.setOpaque( true );
    importCrlButton.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    add( importCrlButton );
    importCrlButton.setBackground( Color.lightGray );
    importCrlButton.setBounds( 348, 168, 150, 20 );

    fetchCrlButton.setText( "Sperrliste beziehen" );
    fetchCrlButton.setActionCommand( "Sperrliste beziehen" );
    fetchCrlButton.setContentAreaFilled( true );
    fetchCrlButton.setOpaque( true );
    fetchCrlButton.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    add( fetchCrlButton );
    fetchCrlButton.setBackground( Color.lightGray );
    fetchCrlButton.setBounds( 348, 204, 150, 20 );

    historyButton.setText( "Historie" );
    historyButton.setActionCommand( "Historie" );
    historyButton.setContentAreaFilled( true );
    historyButton.setOpaque( true );
    historyButton.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    add( historyButton );
    historyButton.setBackground( Color.lightGray );
    historyButton.setBounds( 348, 240, 150, 20 );

    menuHeaderLabel.setText( "Folgende Menüpunkte stehen zur Verfügung:" );
    add( menuHeaderLabel );
    menuHeaderLabel.setForeground( Color.black );
    menuHeaderLabel.setFont( new java.awt.Font( "Dialog", 1, 12 ) );
    menuHeaderLabel.setBounds( 15, 30, 500, 24 );

    iconLabel.setText( "jsecIconLabel" );
    add( iconLabel );
    iconLabel.setBounds( 0, 36, 13, 11 );

    // The wrapping label is 108 pixels high so that the four sentences of the menu text fit above
    // the first button row at 165.
    menuDescription.setText( "Wählen Sie, welchen Punkt der 'Sperrlisten (CRL) Verwaltung' Sie administrieren wollen. Der Menüpunkt 'Historie' listet alle bereits bezogenen Sperrlisten auf. Der Menüpunkt 'Sperrliste einlesen' liest eine Sperrliste aus einer lokalen Datei. Der Menüpunkt 'Sperrliste beziehen' bezieht eine Sperrliste online von einem LDAP-Verzeichnisdienst." );
    menuDescription.setLayout( null );
    add( menuDescription );
    menuDescription.setForeground( Color.black );
    menuDescription.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    menuDescription.setBounds( 15, 60, 501, 108 );

    fetchDescription.setText( "Eine Sperrliste online von einem Verzeichnisdienst beziehen:" );
    fetchDescription.setAlignment( 2 );
    fetchDescription.setLayout( null );
    add( fetchDescription );
    fetchDescription.setForeground( Color.black );
    fetchDescription.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    fetchDescription.setBounds( 15, 198, 320, 36 );

    historyDescription.setText( "Eine Übersicht bereits importierter Sperrlisten dieses Trustcenters:" );
    historyDescription.setAlignment( 2 );
    historyDescription.setLayout( null );
    add( historyDescription );
    historyDescription.setForeground( Color.black );
    historyDescription.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    historyDescription.setBounds( 15, 240, 320, 36 );

    autoFetchDescription.setText( "Sperrlisten (CRLs) können serverseitig automatisch bezogen werden:" );
    autoFetchDescription.setAlignment( 2 );
    autoFetchDescription.setLayout( null );
    add( autoFetchDescription );
    autoFetchDescription.setForeground( Color.black );
    autoFetchDescription.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    autoFetchDescription.setBounds( 15, 312, 320, 36 );

    autoFetchButton.setText( "Automatischer Bezug" );
    autoFetchButton.setActionCommand( "Historie" );
    autoFetchButton.setContentAreaFilled( true );
    autoFetchButton.setOpaque( true );
    autoFetchButton.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    add( autoFetchButton );
    autoFetchButton.setBackground( Color.lightGray );
    autoFetchButton.setBounds( 348, 312, 150, 20 );

    entriesDescription.setText( "Eine Übersicht aller gesperrter Zertifikate dieses Trustcenters:" );
    entriesDescription.setAlignment( 2 );
    entriesDescription.setLayout( null );
    add( entriesDescription );
    entriesDescription.setForeground( Color.black );
    entriesDescription.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    entriesDescription.setBounds( 12, 276, 320, 36 );

    entriesButton.setText( "Sperrliste" );
    entriesButton.setActionCommand( "Historie" );
    entriesButton.setContentAreaFilled( true );
    entriesButton.setOpaque( true );
    entriesButton.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    add( entriesButton );
    entriesButton.setBackground( Color.lightGray );
    entriesButton.setBounds( 348, 276, 150, 20 );

    latestCrlCaption.setText( "Aktuellste Sperrliste vom:" );
    latestCrlCaption.setLayout( null );
    add( latestCrlCaption );
    latestCrlCaption.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    latestCrlCaption.setBounds( 15, 360, 190, 24 );

    latestCrlDate.setText( "..." );
    latestCrlDate.setHorizontalAlignment( SwingConstants.RIGHT );
    add( latestCrlDate );
    latestCrlDate.setFont( new java.awt.Font( "Dialog", 1, 12 ) );
    // The caption spans x 15 to 205 and the date label x 204 to 498. The date is right-aligned so
    // it ends flush with the right edge of the button column (348 + 150 = 498).
    latestCrlDate.setBounds( 204, 360, 294, 24 );

    // All images come from the resources of the process manager's client; each button gets an off
    // image and an on image for rollover.
    iconLabel.setIconResolver( getProcessMgr().getSecPkiClient().getResources() );
    iconLabel.setNormalIconPath( "gfx/pfeil.gif" );

    historyButton.setResolver( getProcessMgr().getSecPkiClient().getResources() );
    historyButton.setIconKey( "gfx/b_history_off.gif" );
    historyButton.setRolloverKey( "gfx/b_history_on.gif" );

    importCrlButton.setResolver( getProcessMgr().getSecPkiClient().getResources() );
    importCrlButton.setIconKey( "gfx/b_crl_einlesen_off.gif" );
    importCrlButton.setRolloverKey( "gfx/b_crl_einlesen_on.gif" );

    fetchCrlButton.setResolver( getProcessMgr().getSecPkiClient().getResources() );
    fetchCrlButton.setIconKey( "gfx/b_crl_beziehen_off.gif" );
    fetchCrlButton.setRolloverKey( "gfx/b_crl_beziehen_on.gif" );

    autoFetchButton.setResolver( getProcessMgr().getSecPkiClient().getResources() );
    autoFetchButton.setIconKey( "gfx/b_crl_autom_beziehen_off.gif" );
    autoFetchButton.setRolloverKey( "gfx/b_crl_autom_beziehen_on.gif" );

    entriesButton.setResolver( getProcessMgr().getSecPkiClient().getResources() );
    entriesButton.setIconKey( "gfx/b_crl_entries_off.gif" );
    entriesButton.setRolloverKey( "gfx/b_crl_entries_on.gif" );

    // alle Buttons horchen auf ActionEvents
    MenuActionListener menuActionListener = new MenuActionListener();
    // One listener instance serves all five buttons and decides by the event source which page to
    // open.
    historyButton.addActionListener( menuActionListener );
    importCrlButton.addActionListener( menuActionListener );
    fetchCrlButton.addActionListener( menuActionListener );
    autoFetchButton.addActionListener( menuActionListener );
    entriesButton.addActionListener( menuActionListener );
  }

  /**
   * Initialisiere die Komponenten mit Werten aus dem übergeordneten Container.
   */
  @Override
  public void onShow()
  {
    // With no CA selected the header keeps its default text and onResize reads no CRL history.
    TrustedCA selectedCa = getController().getSelectedCa();

    if( selectedCa != null )
    {
      // The header names the CA; for example, a CA called Test gives 'Verwaltung der Sperrlisten
      // (CRLs) für das Trustcenter 'Test':'.
      menuHeaderLabel.setText( "Verwaltung der Sperrlisten (CRLs) für das Trustcenter '" + selectedCa.getName() + "':" );
    }

    // neuester Sperrdatensatz ermitteln
    onResize();
  }

  /**
  * Daten auslesen und Seite aufbauen
  */
  @Override
  public void onResize()
  {
    // Cursor umschalten auf Stundenglas
    Cursor oldCursor = getCursor();
    // The previous cursor is saved so the finally block can restore it.
    setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

    // All five menu buttons and the base layout's buttons are disabled while the history is read,
    // so no page change can start during the request.
    entriesButton.setEnabled( false );
    importCrlButton.setEnabled( false );
    fetchCrlButton.setEnabled( false );
    historyButton.setEnabled( false );
    setButtonsEnabled( false );
    autoFetchButton.setEnabled( false );

    // The finally block re-enables the buttons and restores the cursor even if the controller call
    // throws.
    try
    {
    // Trusted CA holen
    TrustedCA ca = getController().getSelectedCa();

    // ablesen der neuesten CRL Historie Eintrag
    CrlHistoryResponse response = ca == null ? null : getController().readLastCrlHistory( ca.getId().intValue() );

    // Verarbeitung OK?
    if( response != null && 0 == response.getStatusCode() )
    {
      // neuste Sperrliste bezogen?
      if( response.getLatestCrl() != null )
      {
        // Datum für die Anzeige formatieren
        CRLHistory entry = response.getLatestCrl();
        // Short date with medium time in the default locale.
        DateFormat dformat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM );
        // The date shown is the thisUpdate time of the newest history entry, the issue time
        // recorded for that list.
        String dateStr = dformat.format( entry.getThisUpdate() );

        // neuestes Sperrlistendatum einblenden
        latestCrlDate.setText( dateStr );
      }
      else // noch keine Sperrliste bezogen
      {
        // mit Meldung überschreiben
        latestCrlDate.setText( "Keine gesperrten Zertifikate oder bereits in anderer CRL enthalten." );
      }
    }

    }
    finally
    {
    // Reached on success and failure alike. When the response was null or its status was not 0,
    // the date label keeps its previous text, such as the '...' placeholder.
    entriesButton.setEnabled( true );
    importCrlButton.setEnabled( true );
    fetchCrlButton.setEnabled( true );
    historyButton.setEnabled( true );
    setButtonsEnabled( true );
    autoFetchButton.setEnabled( true );

    // Cursor wieder normal
    setCursor( oldCursor );
    }
  }


  /**
   * Referenz auf den Controller auslesen
   *
   * @return Reference to the controller class
   */
  public CaAdminPages getController()
  {
    // Cast to CaAdminPages; onShow and onResize both read the selected CA and the CRL history
    // through it, so any other process manager type fails with ClassCastException.
    return (CaAdminPages)super.getProcessMgr();
  }


/**
 * Listener behandeln
 */

  // History Button geklickt
  final void openHistory( ActionEvent e )
  {
    // Each open method ignores its event and only hands a fixed page name to selectProcess. The
    // five names differ, so each button leads to its own page.
    selectProcess( "CRLHistory" );
  }

  // Einlesen Button geklickt
  final void openCrlImport( ActionEvent e )
  {
    selectProcess( "CRLDateiImport" );
  }

  // Online Button geklickt
  final void openCrlOnlineImport( ActionEvent e )
  {
    selectProcess( "CRLOnlineImport" );
  }

  // Scheduler Button geklickt
  final void openCrlSchedule( ActionEvent e )
  {
    selectProcess( "CRLSchedule" );
  }

  // CRL öffnen
  final void openCrlEntries( ActionEvent e )
  {
    // The entries button leads to the CRList page, the same name the revoked-certificates table is
    // created with.
    selectProcess( "CRList" );
  }


  class MenuActionListener implements java.awt.event.ActionListener
  {
    public MenuActionListener()
    {
    }

    /**
     * Invoked when an action occurs.
     *
     * @param   e ActionEvent to handle
     */
    @Override
    public void actionPerformed( java.awt.event.ActionEvent e )
    {
      // The comparison is by object identity against the button fields, so only these five buttons
      // trigger navigation.
      Object source = e.getSource();

      if( source == historyButton )
      {
        openHistory( e );
      }
      else if( source == importCrlButton )
      {
        openCrlImport( e );
      }
      else if( source == fetchCrlButton )
      {
        openCrlOnlineImport( e );
      }
      else if( source == autoFetchButton )
      {
        openCrlSchedule( e );
      }
      else if( source == entriesButton )
      {
        // An event from any other source falls through every branch and does nothing.
        openCrlEntries( e );
      }
    }
  }
}
