/*
 * Lets an administrator start the over-signature of archive hash values from a fixed-layout Swing
 * panel. onOpen builds the absolutely positioned controls, onShow fills the two limit fields from
 * the client's AppOptions, and the sign button reaches confirmAndStartOverSign through
 * ActionHandler. That method checks the inputs and starts an OverSignThread, which asks the
 * settings controller for the over-signatures and root hashes due, decides how the time stamp
 * requests are authenticated, fetches one time stamp per item, and hands the collected stamps back
 * through insertOversignatures. While the thread runs, the sign button is disabled and the back
 * button hidden; the normal and failure paths of run restore both before returning.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Random;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import welroren.common.GeneralOptions;
import welroren.secpki.bo.SigDocOverHash;
import welroren.secpki.bo.SigDocOverSig;

public class OverSignPanel extends BottomButtonsLayout
{
  /**
   * Obtained in onOpen from the signer context; it is used only to create the sign button.
   */
  private ComponentFactory componentFactory;
  private JLabel rootHashLabel = new JLabel();
  private JLabel rootHashResultLabel = new JLabel();
  private JLabel overSigResultLabel = new JLabel();
  private JLabel overSigLabel = new JLabel();
  private JLabel minAgeLabel = new JLabel();
  private JLabel rehashLabel = new JLabel();
  /**
   * Replaced in onOpen by the factory-made button; ActionHandler compares event sources against
   * this field by identity, so the listener must be attached to the instance stored here.
   */
  private IconButton signButton = new IconButton();
  private JCheckBox existingSigCheckBox = new JCheckBox();
  private JCheckBox rootHashCheckBox = new JCheckBox();
  private JLabel infoLabel = new JLabel();
  private JProgressBar progressBar = new JProgressBar();
  private JLabel maxStampsLabel = new JLabel();
  private JTextField maxStampsField = new JTextField();
  private JTextField minAgeField = new JTextField();
  private JLabel daysLabel = new JLabel();
  
  @Override
  public void onOpen()
  {
    super.onOpen();
    
    final Container panel = this;
    // Base y coordinate for the lower rows: the rows above it sit at -105, -80, -55 and -30, the
    // result rows at 0 and +25, and the navigation buttons at +55 and +80.
    final int TOP_Y = 530;
    
    // With a null layout, each component is shown only at the bounds set on it; a component added
    // without setBounds stays at zero size.
    setLayout(null);
    panel.setBackground(new Color(0xF1F5F5));
    panel.setSize(630, 507);
    ActionHandler actionHandler = new ActionHandler();

    componentFactory = getProcessMgr().getSignerContext().getHandler();
    final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    
    infoLabel.setVerifyInputWhenFocusTarget(true);
    infoLabel
    .setText(
        "<html><p align=\"justify\">In diesem Dialog k\u00f6nnen Sie die \u00dcbersignatur der Hashwerte im Archiv starten. Dabei werden"
        +
        " zun\u00e4chst die Hashb\u00e4ume vervollst\u00e4ndigt, um jeweils eine gro\u00dfe Zahl von Dokument-Hashwerten zu einem einzigen Hashwert "
        +
        "an der Wurzel des Hashbaumes zusammenzufassen. F\u00fcr diese Wurzel-Hashwerte wird dann jeweils ein Zeitstempel vom Trustcenter "
        +
        "angefordert, um sp\u00e4ter beweisen zu k\u00f6nnen, dass die Hashwerte zu diesem Zeitpunkt schon vorhanden waren. Nach einiger Zeit kann "
        +
        "es wegen Fortschritten in der Kryptoanalyse erforderlich sein, die Archiv-Zeitstempel (hier auch \u00dcbersignatur genannt) erneut zu signieren. "
        +
        "Es entsteht jeweils eine Kette von \u00dcbersignaturen. Sie k\u00f6nnen festlegen, ob diese \u00dcbersignatur der alten \u00dcbersignaturen "
        +
        "durchgef\u00fchrt wird, oder ob nur die neuen Wurzel-Hashwerte signiert werden." +
        "<br>Alternativ zu diesem Dialog kann die \u00dcbersignatur vom SecPKI-Server zeitgesteuert selbstt\u00e4tig durchgef\u00fchrt werden. " +
        "F\u00fcr die Firewall-Konfiguration ist zu beachten, dass die Zeitstempelabfragen dann vom SecPKI-Server kommen.</p>" +
        "</html>");
    infoLabel.setBounds(41, 20, 518, 250);
    panel.add(infoLabel);
    
    existingSigCheckBox.setText("<html><b>Vorhandene \u00dcbersignaturen</b> auch \u00fcbersignieren? Dies ist sinnvoll und "
        +
        "notwendig nur einmal nach der Umstellung eines Zeitstempeldienstes auf h\u00f6herwertige <b>Verschl\u00fcsselungs-Algorithmen.</b></html>");
    existingSigCheckBox.addActionListener(actionHandler);
    existingSigCheckBox.setBackground(new Color(0xF1F5F5));
    // Both boxes start unchecked, so a run with default settings signs only new root hashes and
    // first shows the confirmation dialog in confirmAndStartOverSign.
    existingSigCheckBox.setSelected(false);
    existingSigCheckBox.setBounds(38, 275, 521, 70);
    panel.add(existingSigCheckBox);
    
    rootHashCheckBox.setText("<html><b>Wurzelhashwerte</b> f\u00fcr \u00dcbersignaturen mit SHA-1-Hashalgorithmus erneut \u00fcbersignieren? " +
    		     "Dies ist sinnvoll und notwendig nur einmal nach der Umstellung eines Zeitstempeldienstes auf h\u00f6herwertige <b>Hashwert-Algorithmen.</b></html>");
    rootHashCheckBox.addActionListener(actionHandler);
    rootHashCheckBox.setBackground(new Color(0xF1F5F5));
    rootHashCheckBox.setSelected(false);
    rootHashCheckBox.setBounds(38, 275 + 75, 521, 70);
    panel.add(rootHashCheckBox);

    minAgeLabel.setToolTipText("");
    minAgeLabel.setText("Mindestalter der \u00dcbersignaturen, die \u00fcbersigniert werden sollen:");
    // The minimum-age row is enabled or disabled by onCheckBoxToggled; nothing here disables it,
    // so it starts enabled.
    minAgeLabel.setBounds(41, TOP_Y-105, 412, 20);
    panel.add(minAgeLabel);
    
    minAgeField.setHorizontalAlignment(SwingConstants.RIGHT);  
    minAgeField.setBounds(448, TOP_Y-105, 65, 20);
    panel.add(minAgeField);
    
    daysLabel.setText("Tage");
    daysLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    daysLabel.setToolTipText("");
    daysLabel.setBounds(519, TOP_Y-105, 40, 20);
    panel.add(daysLabel);
    
    maxStampsLabel.setText("Maximal abzurufende Zeitstempel:");
    maxStampsLabel.setBounds(41, TOP_Y-80, 400, 20);
    panel.add(maxStampsLabel);

    maxStampsField.setHorizontalAlignment(SwingConstants.RIGHT);
    maxStampsField.setBounds(448, TOP_Y-80, 111, 20);
    panel.add(maxStampsField);
    
    rehashLabel.setText("Hashbaum vervollst\u00e4ndigen und \u00fcbersignieren:");
    rehashLabel.setToolTipText("");
    rehashLabel.setBounds(41, TOP_Y-55, 325, 20);
    panel.add(rehashLabel);
    
    // The listener is added after this assignment, so it is registered on the same instance that
    // ActionHandler compares against.
    signButton = componentFactory.createButtonWithFallback(null, null, "Signieren",
        111);
    signButton.setCursor(handCursor);
    signButton.addActionListener(actionHandler);
    signButton.setBounds(448, TOP_Y-55, 111, 18);
    panel.add(signButton);
    
    progressBar.setBounds(41, TOP_Y-30, 518, 24);
    panel.add(progressBar);
    
    rootHashLabel.setToolTipText("");
    rootHashLabel.setText("\u00dcbersignierte Wurzel-Hashwerte:");
    rootHashLabel.setBounds(41, TOP_Y, 325, 20);
    panel.add(rootHashLabel);
    
    rootHashResultLabel.setToolTipText("");
    rootHashResultLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    rootHashResultLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
    rootHashResultLabel.setText("-");
    rootHashResultLabel.setBounds(378, TOP_Y, 181, 20);
    panel.add(rootHashResultLabel);
    
    overSigLabel.setText("\u00dcbersignierte \u00dcber-Signaturen:");
    overSigLabel.setToolTipText("");
    overSigLabel.setBounds(41, TOP_Y+25, 325, 20);
    panel.add(overSigLabel);
    
    overSigResultLabel.setText("-");
    overSigResultLabel.setToolTipText("");
    overSigResultLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    overSigResultLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
    overSigResultLabel.setBounds(378, TOP_Y+25, 181, 20);
    panel.add(overSigResultLabel);

    // The navigation buttons keep the back button's x position and are moved below the result
    // rows.
    final int shiftPosition = getBackButton().getX();
    nextButton.setLocation(shiftPosition, TOP_Y + 55);
    backButton.setLocation(shiftPosition, TOP_Y + 80);
  }
  
  @Override
  public void onShow()
  {
    // Runs each time the panel is shown, so values typed earlier are overwritten with the
    // configured limits.
    AppOptions settings =
      (AppOptions) getSettingsController().getSecPkiClient().getOptions();
    maxStampsField.setText(Integer.toString(settings.getMaxHashes()));
    minAgeField.setText(Integer.toString(settings.getMinAge()));
  }
  
  /**
   * The process manager must be an AdminPageProvider; otherwise this cast throws a
   * ClassCastException.
   */
  public AdminPageProvider getSettingsController()
  {
    return (AdminPageProvider)getProcessMgr();
  }
  
  /**
   * Validates the panel inputs on the event thread and then hands the work to a background
   * OverSignThread, returning without waiting for it.
   */
  final void confirmAndStartOverSign()
  {
    boolean overSignExisting    = existingSigCheckBox.isSelected();
    boolean overSignRootHashes  = rootHashCheckBox.isSelected();
    
    // The confirmation appears only when neither box is checked; cancelling it returns before any
    // field is parsed.
    if (!overSignExisting && !overSignRootHashes)
    {
      final MessageDialog dialog = new MessageDialog((Frame)getWindow(), 
          "Zeitstempel-\u00dcbersignatur",
          "<html>Hinweis:" +
          "<p>Bei der &Uuml;bersignatur am Client ruft Ihr PC entsprechend der " +
          "SecPKIAdmin-Konfiguration Zeitstempel ab.<p>" +
          "Wenn Sie die SecPKIServer-Konfiguration nutzen" +
          " m&ouml;chten, w&auml;hlen Sie statt dessen bitte in der" +
          " 'SecPKIServer-Verwaltung' die 'Ereignissteuerung' aus und" +
          " starten Sie dort den Schedule 'Hashwertbaum uebersignieren'" +
          " (Einzelstart).<p>" +
          "M&ouml;chten Sie fortfahren?</html>", null, null, true);
      dialog.setVisible(true);
      if (!dialog.isConfirmed())
        return;
    }
    
    // Text that is not an integer, including an empty field such as "" or "abc", shows a message
    // and starts nothing; negative numbers pass this check.
    int maxHashes = 0;
    try
    {
      maxHashes = Integer.parseInt(maxStampsField.getText());
    }
    catch (Exception e)
    {
      new MessageDialog((Frame) getWindow(), "Bitte geben Sie eine Zahl als " +
      		"maximale Anzahl der zu beziehenden Zeitstempel ein.").setVisible(true);
      return;
    }

    // The age field is parsed only when existing over-signatures are to be re-signed; otherwise 0
    // is passed, whatever the field contains.
    int minAge = 0;
    if (overSignExisting)
    {
      try
      {
        minAge = Integer.parseInt(minAgeField.getText());
      }
      catch (Exception e)
      {
        new MessageDialog((Frame) getWindow(), 
            "Bitte geben Sie eine Zahl als Alter ein.")
            .setVisible(true);
        return;
      }
    }
    
    OverSignThread thread = new OverSignThread(
        minAge, 
        overSignExisting, 
        overSignRootHashes, 
        maxHashes);
    // run disables the sign button as its first UI step, and re-enables it when it finishes.
    thread.start();
  }

  /**
   * The enabled state of the minimum-age row follows only the box that fired the event, not the
   * state of the other box.
   */
  final void onCheckBoxToggled(ActionEvent event)
  {
    JCheckBox srcBox = 
      (event.getSource() == existingSigCheckBox ? existingSigCheckBox :
                                                  rootHashCheckBox);
    boolean srcIsChecked = srcBox.isSelected();
    
    minAgeLabel.setEnabled(srcIsChecked);
    daysLabel.setEnabled(srcIsChecked);
    minAgeField.setEnabled(srcIsChecked);
  }
  
  /**
   * One handler serves the sign button and both check boxes, and dispatches by comparing the event
   * source with each field.
   */
  class ActionHandler implements ActionListener
  {
    public void actionPerformed(ActionEvent ae)
    {
      Object source = ae.getSource();
      
      if (source == signButton)
      {
        confirmAndStartOverSign();
      }
      else if (source == existingSigCheckBox || source == rootHashCheckBox)
      {
        onCheckBoxToggled(ae);
      }
    }
  }

  /**
   * Carries the values read when the run was started; later edits to the panel fields do not
   * affect a run already in progress.
   */
  class OverSignThread extends Thread
  {
    private boolean overSignExisting;
    private boolean overSignRootHashes;
    private int minAge;
    private int maxHashes;
    
    OverSignThread(int minAge, boolean overSignExisting,
        boolean overSignRootHashes, int maxHashes)
    {
      this.minAge             = minAge;
      this.overSignExisting   = overSignExisting;
      this.overSignRootHashes = overSignRootHashes;
      this.maxHashes          = maxHashes;
    }
    
    public void run()
    {
      // The previous cursor is saved so that both the failure return and the normal end can
      // restore it.
      Cursor defaultCursor = getCursor();
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      signButton.setEnabled(false);
      getBackButton().setVisible(false);
      // A provisional maximum of 5 is used while the hashes are being requested; it is replaced
      // once the item counts are known.
      progressBar.setMaximum(5);
      progressBar.setValue(0);
      progressBar.setString("Hashwerte anfordern");
      progressBar.setStringPainted(true);
      
      // A null response skips all time stamping and goes straight to the completion state at the
      // end of run.
      SigDocOverResponse response = 
        getSettingsController().getHashesToBeOversigned(minAge, 
                                                overSignExisting,
                                                overSignRootHashes,
                                                maxHashes);
      if (response != null)
      {
        List<SigDocOverSig> overSigList = response.getSigDocOverSigs();
        List<SigDocOverHash> overHashList = response.getSigDocOverHashes();
        // The maximum is the item count plus 2, one step for storing and one spare; with 3
        // over-signatures and 2 root hashes it is 7, the loops show 1 to 5 and the storing step
        // shows 6.
        int numWholeTimestamps =  overSigList.size() + overHashList.size();
        progressBar.setMaximum(numWholeTimestamps + 2);
        // A single counter runs across both loops, so the root-hash stamps continue the numbering
        // after the over-signature stamps.
        int seqNumber = 1;
        // Stays null until all setup has succeeded; the catch block relies on this to tell
        // "nothing fetched" apart from a partial result.
        InsertOversignaturesRequest insertRequest = null;
        
        try
        {
          final AppOptions settings = (AppOptions)
          getSettingsController().getSecPkiClient().getOptions();
          String tspURL = settings.getOversigTimeStampServerUrl();
          Logger.logInfo("tspURL " + tspURL);
          
          String tspUsername = settings.getOversigTimeStampServerHttpUsername();
          Logger.logInfo("tspUser name " + tspUsername);
          
          String tspPassword = settings.getOversigTimeStampServerHttpPassword();
          // Only whether a password is present is logged, never its value.
          Logger.logInfo("tspUser password " + (null == tspPassword ? "null" : "****"));
          
          int maxPerDay = settings.getTimestampSendRequestsMaxPerDay();
          // A negative limit only suppresses this trace line; the value itself is passed unchanged
          // to SigningTimestamper.
          if (0 <= maxPerDay)
            Logger.logTrace("SecPKIAdmin will not send more than " +
                maxPerDay + " time stamp requests per day.");
          
          SignatureService signer = null;
          // A configured key file selects a software key as the signer for the request signature
          // or TLS client authentication.
          if (settings.getOversigTimeStampServerKeyFilename() != null)
          {
            Logger.logInfo("Loading software cert for timestamp request " +
            		"signature or TLS client authentication");
            signer = new SoftKeyReader(
              new TimestampCertProvider(settings), 
              settings.getOversigTimeStampServerKeyFilename(), 
              settings.getOversigTimestampServerKeyPassword(),
              settings,
              new Random());
          }
          
          ServiceRegistry serviceRegistry = ((ServiceRegistry)getSettingsController().getSecPkiClient());
          boolean useSecSigner = settings.isTimestampSmartCard();
          if (useSecSigner)
          {
            Logger.logInfo("Using smartcard for timestamp request " +
                            "signature or TLS client authentication");
            // The exception is thrown inside the try block, so it is caught below; because no
            // request exists yet, the user sees the "no time stamp" message and the run ends
            // without storing anything.
            if (signer != null)
              throw new SecSignerException("Die Zeitstempelanfrage kann entweder mit " +
              		"der SmartCard oder mit einem Softwarezertifikat authentifiziert " +
                      "werden. Es darf daher nur '" + AppOptions.getTimestampSmartCardKey() +
                      "' oder nur '" + "oversig.timestampserver.keyfilename" +
                      "' gesetzt sein.");
            signer = serviceRegistry;
          }
          // Stays null unless the time stamp requests themselves are signed; it is passed as the
          // first argument to SigningTimestamper.
          ServiceRegistry solelyMutualAuthServiceRegistry = null;
          
          TlsClientSessionCache tlsSession = null;
          
          if (null != signer)
          {
            // In the request-signing branch tlsSession stays null, so the fallback below gives the
            // connection a plain session cache.
            if (settings.isOversigTimeStampServerSignReq())
            {
              Logger.logInfo("Will sign the time stamp requests.");
              
              solelyMutualAuthServiceRegistry = serviceRegistry;
              
              MessageDialog wizard = new MessageDialog((Frame) getWindow(),
                  "Zeitstempelrequestsignatur eingeschaltet",
      		    "Zur Signatur der Zeitstempelanfragen wird f\u00fcr jeden " + 
      		    "Zeitstempel ein SecSigner-Dialog erscheinen.");
              wizard.setVisible(true);
            }
            else
            {
              Logger.logInfo("Will authenticate the TLS connection if requested by" +
              		" the TSP server.");
              
              // With the smart card, the registry's existing session cache is reused; with a
              // software key, a new cache is created and the key is wrapped in a
              // TlsAuthenticatorAdapter to answer client-authentication requests.
              if (useSecSigner)
                tlsSession = serviceRegistry.getSessionCache();
              else
              {
                tlsSession = new TlsClientSessionCache(
                    serviceRegistry.getTlsContext());
                tlsSession.setHandler(new TlsAuthenticatorAdapter(signer));
              }
            }
          }
          
          // Covers the cases with no signer at all or with signed requests, where no
          // authenticating session was set up.
          if (null == tlsSession)
            tlsSession = new TlsClientSessionCache(
                serviceRegistry.getTlsContext());
          
          Logger.logInfo("Will use SHA-256 for time stamp requests.");
          
          // The two zeros are the connect and read timeouts of the timestamp client: none is
          // configured.
          Timestamper timestamper = 
            new SigningTimestamper(
              solelyMutualAuthServiceRegistry, 
              tspURL, 
              tlsSession,
              0, 
              0, 
              serviceRegistry.getTlsContext(), 
              maxPerDay, 
              tspUsername, 
              tspPassword, 
              settings);
          
          // Created only after the time stamper is ready, so an exception thrown during setup
          // leaves it null.
          insertRequest = new InsertOversignaturesRequest();
          
          for (SigDocOverSig overSig : overSigList)
          {
            // The bar shows an item's number before its time stamp is fetched, so during a slow
            // request it shows the item still in progress.
            progressBar.setValue(seqNumber);
            progressBar.setString("Zeitstempel " + seqNumber++);
            // Over-signatures are stamped from the old signature with a null hash, and root hashes
            // the other way round; the id slot passed to addOversignature matches the kind of item
            // stamped.
            byte[] timestampedValue = 
              timestamper.createTimestamp(
                overSig.getOverSig(), null).getEncoded();
            insertRequest.addOversignature(null, overSig.getId(),
                timestampedValue);
          }
          
          for (SigDocOverHash overHash : overHashList)
          {
            progressBar.setValue(seqNumber);
            progressBar.setString("Zeitstempel " + seqNumber++);
            byte[] timestampedValue = 
              timestamper.createTimestamp(
                null, overHash.getOverHash().getBytes()).getEncoded();
            insertRequest.addOversignature(overHash.getId(), null,
                timestampedValue);
          }
        }
        catch (Exception e)
        {
          // The first exception ends both loops, so a failure on item k keeps only the stamps for
          // the items before it.
          Logger.logException(e);
          // time stamps received before the failure are still sent to SecPKI
          boolean hasSomeOversignatures = false;
          if(null != insertRequest && null != insertRequest.getOversignatures())
            hasSomeOversignatures |= !insertRequest.getOversignatures().isEmpty();
          // When nothing was fetched, the UI is restored and run returns without calling
          // insertOversignatures.
          if (!hasSomeOversignatures)
          {
            new MessageDialog((Frame) getWindow(), 
                "Es konnte kein Zeitstempel f\u00fcr die Hashes angefordert werden: " + e)
            .setVisible(true);
            
            getBackButton().setVisible(true);
            signButton.setEnabled(true);
            progressBar.setValue(0);
            progressBar.setStringPainted(false);
            
            setCursor(defaultCursor);
            return;
          }
          // After a partial failure the user is warned and execution falls through, so the stamps
          // already received are stored.
          new MessageDialog((Frame) getWindow(), 
              "Es konnten nicht alle Zeitstempel f\u00fcr die Hashes angefordert werden. "
              + "Die bereits erhaltenen werden an SecPKI gesendet. Bitte rufen Sie anschlie\u00dfend "
              + "diesen Dialog erneut auf, um die restlichen Zeitstempel zu erhalten. "
              + e).setVisible(true);
        }
          
        // Maximum minus one marks the storing step, for example 6 of 7 with five items.
        progressBar.setValue(progressBar.getMaximum() - 1);
        progressBar.setString("Zeitstempel in SecPKI speichern");      

        // Also reached after a partial failure, with only the stamps collected before the
        // exception.
        DimensionsResponse responseH =
          getSettingsController().insertOversignatures(
              insertRequest);
        
        // A null response leaves the result labels at their previous text, initially "-".
        if (responseH != null)
        {
          // The response's width is shown as the count of over-signed root hashes and its height
          // as the count of over-signed over-signatures.
          rootHashResultLabel.setText(
                  Integer.toString(responseH.getWidth()));
          overSigResultLabel.setText(
                  Integer.toString(responseH.getHeight()));
        }
      }

      progressBar.setString("\u00dcbersignatur abgeschlossen");      
      // Setting both the maximum and the value to 1 shows the bar as full, whatever the earlier
      // scale was.
      progressBar.setMaximum(1);
      progressBar.setValue(1);
      setCursor(defaultCursor);
      getBackButton().setVisible(true);
      signButton.setEnabled(true);
    }
  }
  
  
  /**
   * Supplies the file names that SoftKeyReader asks for; only object type 0 yields a value, and
   * every other type returns null.
   */
  public class TimestampCertProvider implements SoftKeyReader.FileNameProvider
  {
    private GeneralOptions settings;
    
    /**
     * The private constructor still lets the enclosing panel create instances, as it does when
     * building the SoftKeyReader.
     */
    private TimestampCertProvider(GeneralOptions settings)
    {
      this.settings = settings;
    }
    
    @Override
    public String getKeyFileName(int objectType)
    {
      // For type 0 the name comes from a static GeneralOptions accessor and does not depend on the
      // stored settings.
      if (objectType == 0)
        return GeneralOptions.getOversigTimestampServerCertFilePropName();
      else
        return null;
    }

    @Override
    public String getCertFileName(int objectType)
    {
      // For type 0 the certificate file name is read from the settings passed in at construction.
      if (objectType == 0)
        return settings.getOversigTimeStampServerCertFilename();
      else
        return null;
    }
  }

}
