/*
 * Shows the details of the certificate that belongs to the trust center selected in the
 * controller. onOpen places every caption and value label at fixed pixel positions and loads the
 * arrow and button images from the client resources. onShow simply calls onResize, which takes the
 * selected CA and its certificate from the controller, decodes the certificate bytes as an
 * X509Cert, and writes subject, issuer, validity, serial number and a space-separated hex
 * fingerprint into the value labels. A click on the button goes through ShowCertListener to
 * showCertificate, which decodes the same bytes again and opens a dialog with the certificate's
 * full text.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.text.DateFormat;

import javax.swing.JLabel;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;

/**
 * Certificate Details
 */
public class CrlDetailPanel extends BottomButtonsLayout
{
  /**
   * Header "...."
   */
  JLabel titleLabel = new JLabel();

  /**
   * ImageLabel davor
   */
  ImageLabel iconLabel = new ImageLabel();

  /**
   * Label davor
   */
  JLabel issuerLabel = new JLabel();

  /**
   * Label davor
   */
  JLabel serialLabel = new JLabel();

  /**
   * Label davor
   */
  JLabel subjectLabel = new JLabel();

  /**
   * Label davor
   */
  JLabel fingerprintLabel = new JLabel();

  /**
   * Label "...."
   */
  JLabel fingerprintValue = new JLabel();

  /**
   * Label "...."
   */
  JLabel subjectValue = new JLabel();

  /**
   * Label "...."
   */
  JLabel serialValue = new JLabel();

  /**
   * Label "...."
   */
  JLabel issuerValue = new JLabel();

  /**
   * Button "Zertifikat anzeigen"
   */
  IconButton showCertButton = new IconButton();

  /**
   * Label davor
   */
  JLabel validFromLabel = new JLabel();

  /**
   * Label "...."
   */
  JLabel validFromValue = new JLabel();

  /**
   * Label davor
   */
  JLabel validToLabel = new JLabel();

  /**
   * Label "...."
   */
  JLabel validToValue = new JLabel();

  /**
   * Fußnote
   */
  JLabel algorithmNote = new JLabel();


  /**
   * Creates a new CrlDetailPanel.
   */
  public CrlDetailPanel()
  {
    // Listener erzeugen
    ShowCertListener l = new ShowCertListener();

    // Button horcht auf Listener l
    showCertButton.addActionListener( l );
  }

  /**
   * Panel aufbauen
   */
  @Override
  public void onOpen()
  {
    // Runs the base layout's opening step before this panel switches to absolute positioning and
    // adds its own components.
    super.onOpen();

    // With no layout manager, each component is placed only by its setBounds call. The data rows
    // sit 24 pixels apart: subject at 72, issuer 96, serial 120, valid from 144, valid to 168,
    // note 192 and fingerprint 216. Inserting a row means shifting every y value below it.
    setLayout( null );
    setBackground( new Color( 241, 245, 245 ) );
    setSize( 539, 460 );

    titleLabel.setText( "Übersicht der Zertifikate:" );
    add( titleLabel );
    titleLabel.setForeground( Color.black );
    // Style 1 is bold and 0 is plain, so the title and all value labels are bold and the captions
    // are plain.
    titleLabel.setFont( new java.awt.Font( "Dialog", 1, 12 ) );
    titleLabel.setBounds( 15, 30, 500, 24 );

    iconLabel.setText( "jsecIconLabel" );
    add( iconLabel );
    // The small arrow image sits at x 0, in front of the title that starts at x 15, and vertically
    // inside the title row from 30 to 54.
    iconLabel.setBounds( 0, 36, 13, 11 );

    issuerLabel.setText( "Aussteller:" );
    add( issuerLabel );
    issuerLabel.setForeground( Color.black );
    issuerLabel.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    issuerLabel.setBounds( 15, 96, 90, 24 );

    serialLabel.setText( "Seriennummer:" );
    add( serialLabel );
    serialLabel.setForeground( Color.black );
    serialLabel.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    serialLabel.setBounds( 15, 120, 90, 24 );

    subjectLabel.setText( "Inhaber:" );
    add( subjectLabel );
    subjectLabel.setForeground( Color.black );
    subjectLabel.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    subjectLabel.setBounds( 15, 72, 90, 24 );

    fingerprintLabel.setText( "Fingerprint:" );
    add( fingerprintLabel );
    fingerprintLabel.setForeground( Color.black );
    fingerprintLabel.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    fingerprintLabel.setBounds( 15, 216, 90, 24 );

    // The placeholder stays on screen until onResize fills in the value. It remains if decoding
    // fails before this label is reached.
    fingerprintValue.setText( "..." );
    add( fingerprintValue );
    fingerprintValue.setForeground( Color.black );
    fingerprintValue.setFont( new java.awt.Font( "Dialog", 1, 12 ) );
    fingerprintValue.setBounds( 108, 216, 400, 24 );

    subjectValue.setText( "..." );
    add( subjectValue );
    subjectValue.setForeground( Color.black );
    subjectValue.setFont( new java.awt.Font( "Dialog", 1, 12 ) );
    subjectValue.setBounds( 108, 72, 380, 24 );

    serialValue.setText( "..." );
    add( serialValue );
    serialValue.setForeground( Color.black );
    serialValue.setFont( new java.awt.Font( "Dialog", 1, 12 ) );
    serialValue.setBounds( 108, 120, 380, 24 );

    issuerValue.setText( "..." );
    add( issuerValue );
    issuerValue.setForeground( Color.black );
    issuerValue.setFont( new java.awt.Font( "Dialog", 1, 12 ) );
    issuerValue.setBounds( 108, 96, 380, 24 );

    showCertButton.setText( "Zertifikat anzeigen" );
    showCertButton.setActionCommand( "Speichern" );
    showCertButton.setContentAreaFilled( true );
    showCertButton.setOpaque( true );
    showCertButton.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    add( showCertButton );
    showCertButton.setBackground( Color.lightGray );
    // Placed at y 264, below the fingerprint row that ends at 240, and only 16 pixels high.
    showCertButton.setBounds( 12, 264, 150, 16 );

    validFromLabel.setText( "Gültig von:" );
    add( validFromLabel );
    validFromLabel.setForeground( Color.black );
    validFromLabel.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    validFromLabel.setBounds( 15, 144, 90, 24 );

    validFromValue.setText( "..." );
    add( validFromValue );
    validFromValue.setForeground( Color.black );
    validFromValue.setFont( new java.awt.Font( "Dialog", 1, 12 ) );
    validFromValue.setBounds( 108, 144, 200, 24 );

    validToLabel.setText( "Gültig bis:" );
    add( validToLabel );
    validToLabel.setForeground( Color.black );
    validToLabel.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    validToLabel.setBounds( 15, 168, 90, 24 );

    validToValue.setText( "..." );
    add( validToValue );
    validToValue.setForeground( Color.black );
    validToValue.setFont( new java.awt.Font( "Dialog", 1, 12 ) );
    validToValue.setBounds( 108, 168, 200, 24 );

    // Plain text only; the fingerprint above is computed by DigestCalculator, and this label plays
    // no part in choosing it.
    algorithmNote.setText( "Algorithmus für Fingerprint ist SHA1." );
    add( algorithmNote );
    algorithmNote.setForeground( Color.black );
    algorithmNote.setFont( new java.awt.Font( "Dialog", 0, 12 ) );
    algorithmNote.setBounds( 15, 192, 250, 24 );

    // Image paths are resolved through the resources of the process manager's client, the same
    // source the other CRL panels use for their arrow image.
    iconLabel.setIconResolver( getProcessMgr().getSecPkiClient().getResources() );
    iconLabel.setNormalIconPath( "gfx/pfeil.gif" );

    showCertButton.setResolver( getProcessMgr().getSecPkiClient().getResources() );
    // The off image is the normal look, and the on image is used while the pointer rolls over the
    // button.
    showCertButton.setIconKey( "gfx/b_cert_anzeigen_off.gif" );
    showCertButton.setRolloverKey( "gfx/b_cert_anzeigen_on.gif" );
  }

  /**
   * Initialisiere die Komponenten mit Werten aus dem übergeordneten Container
   *
   */
  @Override
  public void onShow()
  {
    // Text setzen
    onResize();
  }

  /**
   * Daten auslesen und Seite aufbauen
   *
   */
  @Override
  public void onResize()
  {
    // Trusted CA auslesen
    TrustedCA ca = getController().getSelectedCa();

    // Text setzen
    if( ca != null )
    {
        // Without a selected CA, the title keeps the overview text set in onOpen, while the
        // certificate below is still read.
        titleLabel.setText( "Detailansicht eines Zertifikates des Trustcenters '" + ca.getName() + "':" );
    }

    // Zertifikat des Trusted CA auslesen
    TrustedCACerts cert = getController().getCaCerts();

    // Any exception, whether from decoding, formatting or a missing certificate, ends this block
    // without a message. Labels set before the failure keep their new text, and the rest keep
    // their earlier text, such as the '...' placeholder on first show.
    try
    {
      // Zertifikat dekodieren
      X509Cert x509cert = new X509Cert( cert.getCertificate() );

      // Inhaber- und Ausstellerdaten setzen
      subjectValue.setText( x509cert.getSubject().toLongString( true ) );
      issuerValue.setText( x509cert.getIssuer().toLongString( true ) );

      // Datum für die Anzeige formatieren
      DateFormat dformat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM );

      // Gültigkeit setzen
      validFromValue.setText( dformat.format( x509cert.getNotBefore() ) );
      // Both dates use one formatter, short date with medium time in the default locale, so the
      // start and end of validity read alike.
      validToValue.setText( dformat.format( x509cert.getNotAfter() ) );

      // Seriennummer
      serialValue.setText( x509cert.getSerialNumber().toString() );

      // ByteArray aus Cert auslesen
      byte[] certArray = cert.getCertificate();

      // Digest erzeugen
      DigestCalculator m_messageDigest = new DigestCalculator();

      // Zertifikat in den Digest geben
      m_messageDigest.update( certArray );

      // Fingerprint anzeigen
      fingerprintValue.setText( HexUtil.toHex( m_messageDigest.doFinal(), ' '  ) );
    }
    catch( Exception e )
    {
    }
  }

  /**
   * Referenz auf den Controller auslesen
   *
   * @return Reference to the controller class
   */
  public CaAdminPages getController()
  {
    // The process manager must be a CaAdminPages, otherwise this cast throws ClassCastException;
    // every data read in this panel goes through it.
    return (CaAdminPages)super.getProcessMgr();
  }

 /**
  * Listener einrichten
  */
  class ShowCertListener implements java.awt.event.ActionListener
  {
    public ShowCertListener()
    {
    }

    @Override
    public void actionPerformed( java.awt.event.ActionEvent e )
    {
      // Reacts only to events from showCertButton, because showing this panel's certificate is the
      // only action the listener knows.
      if( e.getSource() == showCertButton )
      {
        showCertificate( e );
      }
    }
  }

  // Zertifikat des Trusted CA anzeigen
  final void showCertificate( ActionEvent e )
  {
    // Zertifikat auslesen
    TrustedCACerts cert = getController().getCaCerts();

    // The certificate is fetched from the controller again at click time, so the dialog reflects
    // the current selection even if onResize has not run since.
    try
    {
      // Zertifikat dekodieren
      X509Cert x509cert = new X509Cert( cert.getCertificate() );

      // Anzeigen mit der String-Darstellung des Zertifikats
      MessageDialog dlg = new MessageDialog( (Frame)getWindow(), x509cert.getSubject().toShortString(), "<pre>" + x509cert + "</pre>" );
      // The dialog title is the subject's short form. The body is the certificate's string form
      // inside a pre block, so its line breaks and spacing are kept.
      dlg.setVisible( true );
    }
    catch( Exception ex )
    {
      // A failure is only logged, and no dialog is shown.
      Logger.logException( ex );
    }
  }
}
