/*
 * An admin page for PIN account settings: account-name length limits, PIN length limits, the
 * failed-PIN lock limit and whether new accounts start active or locked. onOpen builds the
 * components once on a null layout with fixed pixel bounds and wires both buttons to one listener.
 * onShow sets refreshPending and calls onResize, which consumes that flag and loads the settings
 * through the AppController. This means layout-driven resizes do not reload the data. OK runs
 * saveAdmin: it validates with isNextEnabled, copies the fields into pinTanAdmin and writes them
 * back, while Cancel asks for confirmation before leaving. Both paths return to "PKIMainInfoPage".
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.ResGetPinTanAdminAdmin;
import welroren.pintan.bo.ResWritePinTanAdmin;

/**
 * Admin page for the master data of the PIN accounts.
 */
public class PinTanAdminPage extends BottomButtonsLayout {

  /**
   * Holds the record from the last fetch that returned status 0, and it is kept between shows.
   * copyFieldsToAdmin creates a new record when this is still null, so a save is possible even if
   * no data could be fetched.
   */
  private PinTanAdmin pinTanAdmin;  // may be null at start

  /** Set by onShow so that only the next onResize call loads the admin data. */
  private boolean refreshPending;

  // visible components in row order in GUI:
  ImageLabel arrowMain = new ImageLabel(); 
  JLabel    titleLabel = new JLabel();
// account names
  ImageLabel arrowAccountLength = new ImageLabel(); 
  JLabel    accountLengthHeading = new JLabel();
  JLabel    minAccountLengthLabel = new JLabel();
  JTextField  minAccountLengthField = new JTextField();
  JLabel    maxAccountLengthLabel = new WrappedLabel();
  JTextField  maxAccountLengthField = new JTextField();

// pins
  ImageLabel arrowPinLength = new ImageLabel(); 
  JLabel    pinLengthHeading = new JLabel();
  JLabel    minPinLengthLabel = new JLabel();
  JTextField  minPinLengthField = new JTextField();
  JLabel    maxPinLengthLabel = new WrappedLabel();
  JTextField  maxPinLengthField = new JTextField();
  
  // locking
  ImageLabel arrowLockSection = new ImageLabel();
  JLabel lockHeading = new JLabel();
  JLabel lockDescriptionLabel = new JLabel();
  JLabel failedAttemptsLabel = new JLabel();
  JTextField pinLockLimitField = new JTextField();
  
  // activation
  ImageLabel arrowActivation = new ImageLabel();
  JLabel    activationLabel = new JLabel();
  JRadioButton activeRadio = new JRadioButton();
  JRadioButton lockedFirstRadio = new JRadioButton();
  
  /**
   * Both buttons are told apart in ButtonActionListener by reference comparison against these two
   * fields, so they must not be replaced after onOpen has registered the listener.
   */
  IconButton    okButton = new IconButton();
  IconButton cancelButton = new IconButton();
  
  
  /**
   * Creates GUI components and regular event listeners.
   */
  @Override
  public void onOpen() {
    // The null layout set below means no layout manager positions anything, so each component
    // added in this method gets explicit bounds or a location right after it is added.
    super.onOpen();
    setLayout( null );
    setBackground( new Color( 241,245,245 ));
    // The page is 700 by 500 pixels; the buttons sit at y=467, near the bottom edge.
    this.setSize( 700,500 );
    Font boldFont = new Font("Dialog",Font.BOLD,12);
    
    add( arrowMain );
    arrowMain.setBounds( 0,36, 13,11 );

    titleLabel.setText("Verwaltung der PIN-Account-Stammdaten");
    add( titleLabel );
    titleLabel.setForeground( Color.BLACK );
    titleLabel.setFont( boldFont );
    titleLabel.setBounds( 15,30, 400,24 );

    add( arrowAccountLength );
    arrowAccountLength.setBounds( 15,61, 13,11 );
    accountLengthHeading.setText( "Vorgaben für Länge des Account-Namens:" );
    accountLengthHeading.setForeground( Color.BLACK );
    accountLengthHeading.setFont( boldFont );
    accountLengthHeading.setBounds( 30,55, 420,24 );
    add( accountLengthHeading );
    
    minAccountLengthLabel.setBounds( 30,81, 228,24 );
    minAccountLengthLabel.setText("Minimale Länge des Account-Namens:");
    add( minAccountLengthLabel );
    minAccountLengthField.setBounds( 260,81, 68,21 );
    add( minAccountLengthField );

  maxAccountLengthLabel.setBounds( 360,81, 228,24 );
  maxAccountLengthLabel.setText("Maximale Länge des Account-Namens:");
  add( maxAccountLengthLabel );
  maxAccountLengthField.setBounds( 590,81, 68,21 );
  add( maxAccountLengthField );

    add( arrowPinLength );
    arrowPinLength.setBounds( 15,117, 13,11 );
    pinLengthHeading.setText( "Vorgaben für die Länge der PIN:" );
    pinLengthHeading.setForeground( Color.BLACK );
    pinLengthHeading.setFont( boldFont );
    pinLengthHeading.setBounds( 30,111, 420,24 );
    add( pinLengthHeading );
    
    minPinLengthLabel.setBounds( 30,141, 228,24 );
    minPinLengthLabel.setText("Minimale Länge der PIN:");
    add( minPinLengthLabel );
    minPinLengthField.setBounds( 260,137, 68,21 );
    add( minPinLengthField );

  maxPinLengthLabel.setBounds( 360,137, 228,24 );
  maxPinLengthLabel.setText("Maximale Länge der PIN:");
  add( maxPinLengthLabel );
  maxPinLengthField.setBounds( 590,137, 68,21 );
  add( maxPinLengthField );

    arrowLockSection.setBounds( 15,173, 13,11 );
    add( arrowLockSection );
    lockHeading.setText("Automatische Sperrung des Zugangs:");
    add( lockHeading );
    lockHeading.setForeground( Color.BLACK );
    lockHeading.setFont( boldFont );
    lockHeading.setBounds( 30,167, 400,24 );
    
    lockDescriptionLabel.setText("Ab wie vielen Falscheingaben einer PIN soll der Zugang automatisch gesperrt werden?");
    lockDescriptionLabel.setLayout( null );
    add( lockDescriptionLabel );
    lockDescriptionLabel.setBounds( 30,193, 600,24 );
    failedAttemptsLabel.setText("Anzahl PIN-Falscheingaben:");
  failedAttemptsLabel.setLayout( null );
  add( failedAttemptsLabel );
  failedAttemptsLabel.setBounds( 30,221, 228,24 );
  add( pinLockLimitField );
  pinLockLimitField.setBounds( 260,221, 68,24 );

    arrowActivation.setBounds( 15,257, 13,11 );
    add( arrowActivation );
    activationLabel.setText("Sollen neu angelegte PIN-Accounts sofort aktiviert werden?");
    activationLabel.setForeground( Color.BLACK );
    activationLabel.setFont( boldFont );
    activationLabel.setBounds( 30,251, 400,24 );
    add( activationLabel );
    // The group lets only one of the two radios be selected at a time. activeRadio is preselected
    // so that a choice exists even when no stored flag is loaded.
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add( activeRadio );
    buttonGroup.add( lockedFirstRadio );
    activeRadio.setBounds( 30,277, 150,24 );
    lockedFirstRadio.setBounds( 185,277, 150,24 );
    activeRadio .setText("sofort aktiv");
    lockedFirstRadio .setText("zunächst gesperrt");
    activeRadio.setSelected( true ); // default
    add( activeRadio );
    add( lockedFirstRadio );
    
    // Both buttons are styled through the component factory from the signer context with a width
    // argument of 70, and then placed at the left (cancel) and right (OK) of the bottom row.
    ComponentFactory butFactory = getProcessMgr().getSignerContext().getHandler();
    butFactory.applyTextButton(okButton, "OK",70 );
    okButton.setLocation( 540,467 );
    add( okButton );
    butFactory.applyTextButton( cancelButton, "Abbruch",70 );
    cancelButton.setLocation( 30,467 );
    add( cancelButton );
    
    // set the resource jar on all arrow images
    ResourceJar resources = getProcessMgr().getSecPkiClient().getResources();
    // All five arrow labels use the same resource jar and the same image path, so the arrow image
    // is resolved from the client's resources rather than from the file system.
    arrowAccountLength.setIconResolver( resources );
    arrowAccountLength.setNormalIconPath("gfx/pfeil.gif");
    arrowPinLength.setIconResolver( resources );
    arrowPinLength.setNormalIconPath("gfx/pfeil.gif");
    arrowLockSection.setIconResolver( resources );
    arrowLockSection.setNormalIconPath("gfx/pfeil.gif");
    arrowActivation.setIconResolver( resources );
    arrowActivation.setNormalIconPath("gfx/pfeil.gif");
    arrowMain.setIconResolver( resources );
    arrowMain.setNormalIconPath("gfx/pfeil.gif");
    
    // choose one action listener to receive button presses
    ButtonActionListener actlister = new ButtonActionListener();
    // A single listener instance serves both buttons and dispatches on the event source.
    okButton.addActionListener( actlister );
    cancelButton.addActionListener( actlister );
  }
  
  /**
   * Sets the title and refreshes the page content.
   */
  @Override
  public void onShow() {
    // Setting refreshPending before the direct onResize call is what makes this call load the
    // data. Any later onResize without a new onShow returns immediately.
    titleLabel.setText("PIN-Verwaltung: PIN-Stammdaten"); 
    refreshPending = true;
    onResize();
  }
  
  /**
   * {@inheritDoc}
   * Connects to a server to get the admin data, once per onShow.
   */
  @Override
  public void onResize() {
    // Resize events can arrive at any time. Without this guard each one would refetch the data and
    // overwrite values the user has typed but not yet saved.
    if ( !refreshPending ) {
      return;
    }
    // The flag is cleared before the fetch, so a failed fetch is not retried until the next
    // onShow.
    refreshPending = false;
    AppController appController = (AppController) getProcessMgr().getOwner();
    // Only status code 0 counts as success. A null response or any other status leaves the fields
    // and pinTanAdmin exactly as they were.
    ResGetPinTanAdminAdmin getResponse = appController.fetchPinTanAdmin();
    if ( null != getResponse && 0 == getResponse.getStatusCode() )
    {
      this.pinTanAdmin = getResponse.getPinTanAdmin();
      Integer minPinLen = pinTanAdmin.getMinPinLength();
      Integer maxPinLen = pinTanAdmin.getMaxPinLength();
      Integer minAccLen = pinTanAdmin.getAccountMinLength();
      Integer maxAccLen = pinTanAdmin.getAccountMaxLength();
      Integer pinLockLimit = pinTanAdmin.getPinLockLimit();
      Boolean act = pinTanAdmin.getAccountActFlag();
      // Each value is copied only when present. A null value leaves the field's current text,
      // which may be from an earlier show.
      if ( null != minPinLen ){
        minPinLengthField.setText( ""+minPinLen.intValue() );
      }
      if ( null != maxPinLen ){
        maxPinLengthField.setText( ""+maxPinLen.intValue() );
      }
      if ( null != minAccLen ){
        minAccountLengthField.setText( ""+minAccLen.intValue() );
      }
      if ( null != maxAccLen ){
        maxAccountLengthField.setText( ""+maxAccLen.intValue() );
      }
      if ( null != pinLockLimit ){
        pinLockLimitField.setText(""+pinLockLimit.intValue());
      }
      // The stored flag means "start locked": TRUE selects lockedFirstRadio and FALSE selects
      // activeRadio. A null flag keeps the current selection. copyFieldsToAdmin writes the flag
      // back as lockedFirstRadio.isSelected(), so the mapping round-trips.
      if ( Boolean.TRUE.equals( act )){
        lockedFirstRadio.setSelected( true);
      }
      if ( Boolean.FALSE.equals( act )){
        activeRadio.setSelected( true);
      }
    }
    // Focus goes to the first input field whether or not the fetch succeeded.
    minAccountLengthField.requestFocus();
  }
  
  
  
  /**
   * Validates the fields in screen order: account min, account max, PIN min, PIN max, then lock
   * limit. Each check that fails moves focus to its field and returns false at once, so the user
   * sees at most one problem per attempt. A null result from checkNotEmptyField also stops
   * validation. The rules enforced are: each minimum is greater than 0, each maximum is greater
   * than 0 and at most 255, each minimum is not above its maximum, and the lock limit is greater
   * than 0.
   */
  @Override
  public boolean isNextEnabled(){
    
    if ( !checkNotEmpty( minAccountLengthField.getText(), "die minimale Länge des Account-Namens") ){
      minAccountLengthField.requestFocus();
      return false;
    }
    Object fld = checkNotEmptyField( minAccountLengthField.getText(), "'Minimale Länge des Account-Namens'", minAccountLengthField);
    if ( null == fld ){
      minAccountLengthField.requestFocus();
      return false;
    } else{
      if ( parseIntOrNull(minAccountLengthField.getText()).intValue() <= 0 ){
        new MessageDialog( (Frame) getWindow(), "Bitte geben Sie im Eingabefeld 'Minimale Länge des Account-Namens' eine Zahl größer als Null ein. Danke.").setVisible( true );
        minAccountLengthField.requestFocus();
        return false; // failed min length must be positive
      }
    }
    
    if ( parseIntOrNull(minAccountLengthField.getText()).intValue() <= 0 ){
      new MessageDialog( (Frame) getWindow(), "Bitte geben Sie im Eingabefeld 'Minimale Länge des Account-Namens' eine Zahl größer als Null ein. Danke.").setVisible( true );
      minAccountLengthField.requestFocus();
      return false; // failed min length must be positive
    }
    
    if ( !checkNotEmpty( maxAccountLengthField.getText(), "die maximale Länge des Account-Namens") ){
      maxAccountLengthField.requestFocus();
      return false;
    }
    fld = checkNotEmptyField( maxAccountLengthField.getText(), "'Maximale Länge des Account-Namens'", maxAccountLengthField);
    if ( null == fld ){
      maxAccountLengthField.requestFocus();
      return false;
    } else{
      if ( parseIntOrNull(maxAccountLengthField.getText()).intValue() <= 0 ){
        new MessageDialog( (Frame) getWindow(), "Bitte geben Sie im Eingabefeld 'Maximale Länge des Account-Namens' eine Zahl größer als Null ein. Danke.").setVisible( true );
        maxAccountLengthField.requestFocus();
        return false; // failed max length must be positive
      }
    }
    
    // Only the maximum is capped at 255. The minimum is bounded through the min-not-above-max
    // comparison that follows. For example, min 300 with max 255 passes this check but fails the
    // comparison with the "minimale Länge … größer" dialog.
    if ( parseIntOrNull(maxAccountLengthField.getText()).intValue() > 255 ){
      new MessageDialog( (Frame) getWindow(), "Bitte geben Sie im Eingabefeld 'Maximale Länge des Account-Namens' einen Wert von höchstens 255 ein. Danke.").setVisible( true );
      maxAccountLengthField.requestFocus();
      return false; // failed max length cannot be > 255
    }
    
    // The comparison parses the raw field texts again. For example, min 8 and max 6 fails here and
    // focus returns to the minimum field.
    if (Integer.valueOf( minAccountLengthField.getText() ).intValue() > Integer.valueOf( maxAccountLengthField.getText() ).intValue()  ){
      new MessageDialog( (Frame) getWindow(), "Die minimale Länge des Account-Namens ist größer als die maximale Länge. Bitte korrigieren Sie Ihre Eingaben. Danke.").setVisible( true );
      minAccountLengthField.requestFocus();
      return false; //  min length cannot be greater to max length
    }
    
    
    if ( !checkNotEmpty( minPinLengthField.getText(), "die minimale PIN Länge"))
    {
      minPinLengthField.requestFocus();
      return false; // failed min length field may not be empty
    }
    fld = checkNotEmptyField( minPinLengthField.getText(), "'Minimale PIN Länge'", minPinLengthField);
    if ( null == fld ){
      minPinLengthField.requestFocus();
      return false;
    } else {
      if ( parseIntOrNull(minPinLengthField.getText()).intValue() <= 0 ){
        new MessageDialog( (Frame) getWindow(), "Bitte geben Sie im Eingabefeld 'Minimale PIN Länge' eine Zahl größer als Null ein. Danke.").setVisible( true );
        minPinLengthField.requestFocus();
        return false; // failed min length cannot be <= 0
      }
    }
    if ( parseIntOrNull(minPinLengthField.getText()).intValue() <= 0 ){
      new MessageDialog( (Frame) getWindow(), "Bitte geben Sie im Eingabefeld 'Minimale PIN Länge' eine Zahl größer als Null ein. Danke.").setVisible( true );
      minPinLengthField.requestFocus();
      return false; // failed min length cannot be <= 0
    }
    
    if ( !checkNotEmpty( maxPinLengthField.getText(), "die maximale PIN Länge") ){
      maxPinLengthField.requestFocus();
      return false;
    }
    fld = checkNotEmptyField( maxPinLengthField.getText(), "'Maximale PIN Länge'", maxPinLengthField);
    if ( null == fld ){
      maxPinLengthField.requestFocus();
      return false;
    } else{
      if ( parseIntOrNull(maxPinLengthField.getText()).intValue() <= 0 ){
        new MessageDialog( (Frame) getWindow(), "Bitte geben Sie im Eingabefeld 'Maximale PIN Länge' eine Zahl größer als Null ein. Danke.").setVisible( true );
        maxPinLengthField.requestFocus();
        return false; // failed max length must be positive
      }
    }
    if ( parseIntOrNull(maxPinLengthField.getText()).intValue() > 255 ){
      new MessageDialog( (Frame) getWindow(), "Bitte geben Sie im Eingabefeld 'Maximale PIN Länge' einen Wert von höchstens 255 ein. Danke.").setVisible( true );
      maxPinLengthField.requestFocus();
      return false; // failed max length cannot be > 255
    }
    
    // Same min-versus-max rule as for account names, applied to the PIN length fields.
    if (Integer.valueOf( minPinLengthField.getText() ).intValue() > Integer.valueOf( maxPinLengthField.getText() ).intValue()  ){
      new MessageDialog( (Frame) getWindow(), "Die minimale PIN-Länge ist größer als die maximale PIN-Länge. Bitte korrigieren Sie Ihre Eingaben. Danke.").setVisible( true );
      minPinLengthField.requestFocus();
      return false; //  min length cannot be greater to max length
    }
    
    // The lock limit has only a lower bound; any positive value passes.
    if ( !checkNotEmpty( pinLockLimitField.getText(), "das PIN-Lock Limit")){
      pinLockLimitField.requestFocus();
      return false;
    }
    fld = checkNotEmptyField( pinLockLimitField.getText(), "'PIN-Lock Limit'", pinLockLimitField);
    if ( null == fld ){
      pinLockLimitField.requestFocus();
      return false;
    } else{
      if ( parseIntOrNull(pinLockLimitField.getText()).intValue() <= 0 ){
        new MessageDialog( (Frame) getWindow(), "Bitte geben Sie im Eingabefeld 'PIN-Lock Limit' eine Zahl größer als Null ein. Danke.").setVisible( true );
        pinLockLimitField.requestFocus();
        return false; // failed lock limit must be positive
      }
    }
    
    // Reached only when every check above has passed; saveAdmin relies on this before parsing the
    // fields with Integer.valueOf.
    return true;
  }
  
  /**
   * Gets the page controller which is the main frame.
   * @return Casted owner as {@link SecPKIAdminPages} instance.
   */
  public SecPKIAdminPages getController(){
    // The process manager is cast directly, so this works only when the page is managed by a
    // SecPKIAdminPages instance. Otherwise the cast throws ClassCastException.
    return (SecPKIAdminPages) super.getProcessMgr();
  }
  
  
  //-------Buttons and actions ---------------

  private final void copyFieldsToAdmin()
  {
    // With no fetched record, a fresh one is created and bound to the organisation of the
    // logged-in user before the field values are copied in.
    if ( null == pinTanAdmin )
    {
      pinTanAdmin = new PinTanAdmin();
      pinTanAdmin.setOrgId( getController().getSecPkiClient().getUserId().getOrgId() );
    }
    // The fields are parsed with Integer.valueOf without further checks; the only caller,
    // saveAdmin, calls this just after isNextEnabled has returned true.
    pinTanAdmin.setAccountMinLength( Integer.valueOf(minAccountLengthField.getText()) );
    pinTanAdmin.setAccountMaxLength( Integer.valueOf(maxAccountLengthField.getText()) );
    pinTanAdmin.setMinPinLength( Integer.valueOf(minPinLengthField.getText()) );
    pinTanAdmin.setMaxPinLength( Integer.valueOf(maxPinLengthField.getText()) );
    pinTanAdmin.setPinLockLimit( Integer.valueOf(pinLockLimitField.getText()));
    // true stores "new accounts start locked", matching how onResize maps the flag onto the
    // radios.
    pinTanAdmin.setAccountActFlag( lockedFirstRadio.isSelected() );
  }
  
  final void saveAdmin()
  {
    // When validation fails, nothing is copied or written and the page stays open with focus on
    // the offending field.
    if ( this.isNextEnabled() ){
      copyFieldsToAdmin();
      AppController appController = (AppController) getProcessMgr().getOwner();
      ResWritePinTanAdmin writeResponse = appController.writePinTanAdmin( pinTanAdmin );
      // Only status code 0 shows the success message and navigates to "PKIMainInfoPage". Any other
      // result, including a null response, leaves the page as it is without a message.
      if ( null != writeResponse && 0 == writeResponse.getStatusCode() )
      {
        MessageDialog msgbox = new MessageDialog((Frame) this.getWindow(),
            "Die PIN-Stammdaten wurden erfolgreich gespeichert.");
        msgbox.setVisible(true);
        getProcessMgr().display( "PKIMainInfoPage" );
      }
    }
  }
  
  
  
  final void confirmCancel(){
    // The confirmation dialog decides the outcome: the page switches to "PKIMainInfoPage" only
    // when the user confirms, otherwise the entered values stay on screen unsaved.
    MessageDialog msgbox = new MessageDialog((Frame) this.getWindow(),
                        "Vorgang abbrechen",
                        "Möchten den Vorgang abbrechen?", null, null, true);
    msgbox.setVisible(true);
    
    if (msgbox.isConfirmed()) {
      getProcessMgr().display( "PKIMainInfoPage" );
    }
  }
  
  /**
   * This listener class handles the action in GUI from a user click on a button.
   */
  class ButtonActionListener implements ActionListener {
    
    /**
     * From interface, receives an action.
     * @param ev action event containing the sender
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
      // Events from any source other than the two buttons are ignored.
      Object src = ev.getSource();
      if ( src == okButton ){
        saveAdmin();
      } else if ( src == cancelButton ){
        confirmCancel();
      }
    }
  }
}
