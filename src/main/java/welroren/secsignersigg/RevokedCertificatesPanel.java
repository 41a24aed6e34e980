package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import welroren.secpki.bo.RevokedCertificat;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAURL;

/**
 * CRLs anzeigen
 */
public class RevokedCertificatesPanel extends BottomButtonsLayout
{
  /**
   * Gefundene CRL URLs
   */
  private List<TrustedCAURL> urls;

  /**
   * Index bei Selektion in der Liste
   */
  private int lastSelectedIndex = -1;

  /**
   * Label mit Statusmeldung unter der Tabelle
   */
  JLabel statusLabel = new JLabel();

  /**
   * Panel wo die Cerificate Tabelle eingesetzt wird
   */
  JPanel tablePanel = new JPanel();

  /**
   * Header "...."
   */
  JLabel titleLabel = new JLabel();

  /**
   * ImageLabel davor
   */
  ImageLabel iconLabel = new ImageLabel();

  /**
   * Label davor "CRL Url"
   */
  JLabel urlLabel = new JLabel();

  /**
   * Combobox mit URLs
   */
  JComboBox<TrustedCAURL> urlCombo = new JComboBox<>();

  /**
   * Crl Tabelle
   */
  StyledLabel crlTable = new StyledLabel( "CRList" );

  /**
   * Creates a new RevokedCertificatesPanel.
   */
  public RevokedCertificatesPanel()
  {
  }

  /**
   * Panel aufbauen
   */
  @Override
  public void onOpen()
  {
    // The base class setup must run first so the wizard and application are available for the
    // table configuration.
    super.onOpen();

    setLayout( null );
    setBackground( new Color( 241, 245, 245 ) );
    setSize( 630, 507 );

    statusLabel.setText( "Die Sperrlisten (CRLs) werden gesucht ..." );
    add( statusLabel );
    statusLabel.setBackground( new Color( 204, 204, 204 ) );
    statusLabel.setForeground( Color.black );
    statusLabel.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    statusLabel.setBounds( 15, 444, 480, 24 );

    tablePanel.setLayout( null );
    add( tablePanel );
    tablePanel.setBackground( Color.white );
    tablePanel.setBounds( 15, 96, 595, 348 );

    titleLabel.setText( "Folgende Sperrlisten (CRLs) wurden bezogen:" );
    add( titleLabel );
    titleLabel.setForeground( Color.black );
    titleLabel.setFont( new java.awt.Font( "Dialog", 1, 12 ) );
    titleLabel.setBounds( 15, 30, 500, 24 );

    iconLabel.setText( "jsecIconLabel" );
    add( iconLabel );
    iconLabel.setBounds( 0, 36, 13, 11 );

    urlLabel.setText( "URL der Sperrliste:" );
    add( urlLabel );
    urlLabel.setForeground( Color.black );
    urlLabel.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    urlLabel.setBounds( 15, 60, 110, 24 );

    add( urlCombo );
    urlCombo.setBackground( Color.white );
    urlCombo.setBounds( 120, 60, 490, 24 );

    iconLabel.setIconResolver( getProcessMgr().getSecPkiClient().getResources() );
    iconLabel.setNormalIconPath( "gfx/pfeil.gif" );

    // The table fills tablePanel exactly (595x348), which only works because tablePanel's bounds
    // are set above this line.
    crlTable.setBounds( 0, 0, tablePanel.getBounds().width, tablePanel.getBounds().height );

    try
    {
      // Tabellenfelder aufbauen
      crlTable.load( getProcessMgr().getSecPkiClient().getOptions(), RevokedCertificat.class, (Frame)getWindow() );
    }
    catch( SecSignerException e )
    {
      // If the table cannot be set up, the method returns before the table and the URL listener
      // are attached, so choosing a URL then triggers no load.
      Logger.logException( e );
      Logger.logInfo( "SelectableTable init: " + e.getMessage() );
      // Abbrechen
      return;
    }

    // Mode 0 of StyledLabel is used as set here; its meaning is not defined in this class.
    crlTable.setTableSelectionMode( 0 );

    // Tabelle im Panel einsetzen
    tablePanel.add( crlTable );

    UrlItemListener urlItemListener = new UrlItemListener();
    urlCombo.addItemListener( urlItemListener );
  }

  /**
   * Initialisiere die Komponenten mit Werten aus dem übergeordneten Container
   *
   */
  @Override
  public void onShow()
  {
    onResize();
  }

  /**
   * Daten auslesen und Seite aufbauen
   *
   */
  @Override
  public void onResize()
  {
    // Cursor umschalten auf Stundenglas
    Cursor oldCursor = getCursor();
    setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

    // Buttons sperren
    setButtonsEnabled( false );

    // Any exception from this forced repaint is swallowed, for example when no Graphics object is
    // available yet.
    try
    {
    // Tabelle zeichnen
    crlTable.print( crlTable.getGraphics() );
    }
    catch( Exception e ){}

    // Trusted CA auslesen
    TrustedCA ca = getController().getSelectedCa();

    // Text setzen
    titleLabel.setText( "Für das Trustcenter '" + ca.getName() + "' sind folgende Zertifikate gesperrt:" );

    // alle URLs setzen
    urls = ca.getCrlUrls();

    // With no CRL URLs the combo keeps its old model and no load is started; the status label
    // keeps its earlier text.
    if( null != urls )
    {
      // Combobox aufbauen
      List<TrustedCAURL> listUrl = new ArrayList<TrustedCAURL>( urls.size() );
      listUrl.addAll( urls );
      // A copy of the URL list is made for the model; the urls field still refers to the CA's own
      // list, and LoadCrlThread indexes into it using the combo's index.
      DefaultComboBoxModel urlModel = new DefaultComboBoxModel( listUrl.toArray( new TrustedCAURL[0] ) );
      urlCombo.setModel( urlModel );

      // ersten Eintrag selektieren
      urlCombo.setSelectedIndex( 0 );
      lastSelectedIndex = 0;

      // bezieht alle gesperrten Zertifikate
      LoadCrlThread thread = new LoadCrlThread();
      // setSelectedIndex(0) may already have fired the item listener and started one load, so this
      // thread can be a second load of the same URL. On an empty list, setSelectedIndex(0) throws
      // IllegalArgumentException.
      thread.start();
    }

    // Buttons freigeben
    setCursor( oldCursor );
    // The bar becomes visible again right away; it does not wait for the load thread to finish.
    setButtonsEnabled( true );

    setMessage( "" );
  }


  /**
   * Gesperrte Zertifikate anzeigen
   * @param entries Collection mit allen Einträgen der CRL
   */
  public void showRevokedCertificates( List<RevokedCertificat> entries )
  {
    // Any failure while filling the table is logged and the status label keeps its previous text.
    // A null entries list fails at isEmpty and is caught here as well.
    try
    {
      // Tabelleninhalt löschen
      crlTable.clear();

      // Anzeigen
      crlTable.addObjects( entries );

      // RecordCount anzeigen
      if( !entries.isEmpty() )
      {

        // ersten Eintrag markieren
        try
        {
          // Failing to preselect the first row is ignored.
          crlTable.scrollToRow( 0 );
        }
        catch(Exception e )
        {
        }

        // The count is entries.size(), for example 3 entries gives "Es wurden 3 gesperrte
        // Zertifikate ...".
        statusLabel.setText( "Es wurden " + entries.size() + " gesperrte Zertifikate in der Datenbank gefunden." );
      }
      else
      {
        statusLabel.setText( "Es wurden keine gesperrte Zertifikate in der Datenbank gefunden." );
      }
    }
    catch( Exception e )
    {
      Logger.logException( e );
    }
  }

  /**
   * Referenz auf den Controller auslesen
   *
   * @return Reference to the controller class
   */
  public CaAdminPages getController()
  {
    return (CaAdminPages)super.getProcessMgr();
  }


  /**
   * Listener behandeln
   */

  // Url in der Combobox ausgewählt
  final void onUrlSelected( ItemEvent e )
  {
    // trigger nur einmal aktivieren
    if( lastSelectedIndex == urlCombo.getSelectedIndex() )
      return;

    // Of the two events of one combo change (DESELECTED and SELECTED) only the first starts a load
    // thread.
    lastSelectedIndex = urlCombo.getSelectedIndex();
    LoadCrlThread thread = new LoadCrlThread();
    thread.setPriority( Thread.NORM_PRIORITY );
    thread.start();
  }


  class UrlItemListener implements java.awt.event.ItemListener
  {
    public UrlItemListener()
    {
    }

    @Override
    public void itemStateChanged( java.awt.event.ItemEvent e )
    {
      // Only events from urlCombo are forwarded.
      if( e.getSource() == urlCombo )
      {
        onUrlSelected( e );
      }
    }
  }


  /**
   * Laden der Zertifikate als eigener Thread
   */
  class LoadCrlThread extends Thread
  {

   /**
    * Gesperrte Zertifikate der gewählten URL laden
    */
    @Override
    public void run()
    {
      // Cursor umschalten auf Stundenglas
      setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

      // Trusted CA auslesen
      TrustedCA ca = getController().getSelectedCa();

      // Combobox Index auslesen
      int index = urlCombo.getSelectedIndex();

      // Index -1 means nothing is selected, and the thread then only resets the cursor. The same
      // index is used in urls.get(), which assumes the combo order matches the urls list.
      if( -1 < index )
      {
        // Abfrage senden
        RevokedCertificatesResponse response = getController().searchCrlHistory( ca.getId().intValue(), null, urls.get( index ).getId().intValue() );

        // Verarbeitung OK?
        if( response != null && 0 == response.getStatusCode() && response.getRevokedCertificates() != null )
        {
          // Entries anzeigen
          showRevokedCertificates( response.getRevokedCertificates() );
        }
      }

      // Cursor wieder normal
      setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
    }
  }

}
