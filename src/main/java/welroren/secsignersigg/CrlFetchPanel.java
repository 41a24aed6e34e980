/*
 * Fetches a revocation list online for the selected trust center. onOpen builds the hint, the wait
 * text and the button, and registers FetchButtonListener on the button. A click calls startFetch,
 * which runs the download on a FetchThread. That thread shows the wait cursor, disables this
 * button and the base layout's buttons, and asks the controller to download the CRL for the
 * selected CA's id. It shows a success dialog when the status code is 0, switches to the CRLMenu
 * page, and finally restores the buttons and the cursor.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;

/**
 * Fetch für CRL
 */
public class CrlFetchPanel extends BottomButtonsLayout
{
  /**
   * jsecIcon
   */
  ImageLabel iconLabel = new ImageLabel();

  /**
   * Header "...."
   */
  JLabel hintLabel = new JLabel();

  /**
   * Button "Sperrliste beziehen"
   */
  IconButton fetchButton = new IconButton();

  /**
   * Waittext unten
   */
  WrappedLabel waitText = new WrappedLabel();

  /**
   * Creates a new CrlFetchPanel.
   */
  public CrlFetchPanel()
  {
  }

  /**
   * Panel aufbauen
   */
  @Override
  public void onOpen()
  {
    super.onOpen();

    setLayout( null );
    setBackground( new Color( 241, 245, 245 ) );
    setSize( 514, 460 );

    iconLabel.setText( "jsecIconLabel" );
    add( iconLabel );
    iconLabel.setBounds( 0, 37, 12, 10 );

    hintLabel.setText( "Drücken Sie 'Sperrliste beziehen', um eine Sperrliste (CRL) online zu beziehen:" );
    add( hintLabel );
    hintLabel.setForeground( Color.black );
    hintLabel.setFont(new java.awt.Font( "Dialog", 1, 12 ) );
    hintLabel.setBounds( 15, 30, 500, 24 );

    fetchButton.setText( "Sperrliste beziehen" );
    fetchButton.setActionCommand( "Sperrliste beziehen" );
    fetchButton.setContentAreaFilled( true );
    fetchButton.setOpaque( true );
    fetchButton.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    add( fetchButton );
    fetchButton.setBackground( Color.lightGray );
    fetchButton.setBounds( 15, 132, 150, 20 );

    waitText.setText( "Der Vorgang zum Beziehen einer Sperrliste (CRL) aus einem LDAP-Verzeichnis kann einige Zeit in Anspruch nehmen. Bitte haben Sie Geduld." );
    waitText.setLayout( null );
    add( waitText );
    waitText.setForeground( Color.black );
    waitText.setFont(new java.awt.Font( "Dialog", 0, 12 ) );
    // The wait text is a wrapping label 60 pixels high, placed between the hint row that ends at
    // 54 and the button at 132.
    waitText.setBounds( 15, 60, 480, 60 );

    iconLabel.setIconResolver( getProcessMgr().getSecPkiClient().getResources() );
    iconLabel.setNormalIconPath( "gfx/pfeil.gif" );

    fetchButton.setResolver( getProcessMgr().getSecPkiClient().getResources() );
    fetchButton.setIconKey( "gfx/b_crl_beziehen_off.gif" );
    fetchButton.setRolloverKey( "gfx/b_crl_beziehen_on.gif" );

    // Button horcht
    FetchButtonListener fetchButtonListener = new FetchButtonListener();
    // Registered at the end of onOpen, so the button only reacts once the panel has been opened.
    fetchButton.addActionListener( fetchButtonListener );
  }

  /**
   * Initialisiere die Komponenten mit Werten aus dem übergeordneten Container
   *
   */
  @Override
  public void onShow()
  {
  }

   /**
    * Referenz auf den Controller auslesen
    *
    * @return Reference to the controller class
    */
  public CaAdminPages getController()
  {
    // Cast to CaAdminPages; the fetch thread relies on it for both the selected CA and the
    // download call.
    return (CaAdminPages)super.getProcessMgr();
  }


  /**
 * Listener behandeln
 */
  class FetchButtonListener implements java.awt.event.ActionListener
  {
    public FetchButtonListener()
    {
    }
    @Override
    public void actionPerformed( java.awt.event.ActionEvent e )
    {
      if( e.getSource() == fetchButton )
      {
        startFetch( e );
      }
    }
  }

  // Fetch starten
  final void startFetch( ActionEvent e )
  {
    // Thread starten
    FetchThread thread = new FetchThread();
    thread.setPriority( Thread.NORM_PRIORITY );
    // start returns at once, so the event thread stays free to show the wait cursor while the
    // download runs.
    thread.start();
  }



  /**
  * Fetch als eigener Thread aufrufen
  */
  class FetchThread extends Thread
  {

   /**
    * Sperrliste beziehen
    */
    @Override
    public void run()
    {
      // Cursor umschalten auf Stundenglas
      Cursor oldCursor = getCursor();
      // The previous cursor is kept so the finally block can put it back.
      setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

      // Buttons sperren
      fetchButton.setEnabled( false );
      setButtonsEnabled( false );

      // The finally block re-enables the buttons and restores the cursor even if the download or
      // the dialog throws.
      try {
      // CRL bearbeiten
      TimestampResponse response = getController().downloadCrlOnline( getController().getSelectedCa().getId().intValue() );

      // Verarbeitung OK?
      if( response != null && 0 == response.getStatusCode() )
      {
        // Meldung anzeigen
        MessageDialog infoDialog = new MessageDialog( (Frame)getWindow(), "Der Vorgang zum Beziehen einer Sperrliste (CRL) wurde erfolgreich durchgeführt. " + response.getStatusMsg() );
        // Only a non-null response with status 0 shows this dialog, whose text ends with the
        // server's status message. Otherwise no message appears, and either way the page then
        // switches to CRLMenu.
        infoDialog.setVisible( true );
      }

      // Menüpanel wird angezeigt
      selectProcess( "CRLMenu" );

      } finally {
      // Buttons wieder frei
      fetchButton.setEnabled( true );
      // Re-enables the base layout's buttons, which were disabled together with the fetch button
      // before the download.
      setButtonsEnabled( true );

      // Cursor wieder normal
      setCursor( oldCursor );
      }

    }
  }
}
