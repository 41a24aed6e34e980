/*
 * Swing panel that manages the server-side software signing keys: a table of units, buttons to
 * import, replace and delete keys, and an editable active column. onOpen builds the absolute
 * layout. onShow and afterShow start a UnitRefresher thread that calls refreshTable on the event
 * thread every six seconds, and onClose stops it. refreshTable reloads the units from the
 * controller and compares each unit's active flag with knownUnitStates from the previous pass.
 * When an active unit with a certificate has no matching user, it offers to create the user and
 * assign groups. Cell edits reach the controller through TableChangeListener, which then refreshes
 * again.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

public class SoftSignPanel extends BottomButtonsLayout
{
	/**
	 * Backing model of unitTable; refreshTable replaces its whole content through setUnits.
	 */
	private SoftSignUnitTableModel unitModel = new SoftSignUnitTableModel();
	/**
	 * Active flag of each unit as seen on the last refresh, keyed by a ByteKey built from the
	 * unit's key bytes. refreshTable uses it to detect a change from unknown or false to true.
	 */
	private HashMap<ByteKey, Boolean> knownUnitStates = new HashMap<ByteKey, Boolean>();
	/**
	 * Poller currently referenced by the panel; afterShow stops it before starting a new one, and
	 * onClose stops it.
	 */
	private UnitRefresher refresher;

	private ImageLabel arrowIcon = new ImageLabel();
	private JLabel titleLabel = new JLabel();
	private JLabel infoLabel = new JLabel();
	private IconButton newButton = new IconButton();
	private IconButton deleteButton = new IconButton();
	private IconButton editButton = new IconButton();
	private JTable unitTable = new JTable();
	private JScrollPane tableScrollPane = new JScrollPane();

	@Override
	public void onOpen()
	{
		super.onOpen();
		// With a null layout, every child is placed by the absolute setBounds calls that follow.
		this.setLayout(null);
		this.setBackground(new Color(241, 245, 245));
		this.setSize(630, 507);

		ResourceJar resourceJar = getProcessMgr().getSignerContext().getResources();
		Font boldFont = new Font( "Dialog", 1, 12 );
		Font plainFont = new Font( "Dialog", 0, 12 );

		arrowIcon.setBounds( 0,15,13,11 );
		this.add( arrowIcon );
		titleLabel.setText( "Verwaltung der Softwareschl\u00fcssel am SecPKI-Server" );
		titleLabel.setBounds( 15,10,775,20 );
		titleLabel.setFont( boldFont );
		this.add( titleLabel );
		infoLabel.setBounds( 15,65,775,40 );
		infoLabel.setFont( plainFont );
		this.add( infoLabel );
		
		unitTable.setModel(unitModel);

		tableScrollPane.setBounds( 15,110,775,380 );
		tableScrollPane.setViewportView( unitTable );
		unitTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		this.add( tableScrollPane );
		
		// One renderer instance serves every column; it decides between icon, masked text and
		// plain text by the model column index.
		UnitCellRenderer cellRenderer = new UnitCellRenderer();
		for(int i = 0; i < unitModel.getColumnCount(); ++i) 
		{    		
			TableColumn column = unitTable.getColumnModel().getColumn(i);
			// Widths follow SoftSignUnitTableModel's column order: Aktiv, Passwort, Inhaber,
			// UserID, Aktiviert.
			switch(i) 
			{
			case 0: 
				column.setPreferredWidth(25); break; // ACTIVE
			case 1: 
				column.setPreferredWidth(70); break; // PWD
			case 2: 
				column.setPreferredWidth(400); break; // NAME
			case 3: 
				column.setPreferredWidth(40); break; // UID
			case 4: 
				column.setPreferredWidth(120); // DATE
			}
			column.setCellRenderer(cellRenderer);
		}
		
		// Committed cell edits fire model events; the listener pushes them to the controller.
		TableChangeListener tableListener = new TableChangeListener();
		unitModel.addTableModelListener(tableListener);

		Cursor predefinedCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		editButton.setCursor(predefinedCursor);
		editButton.setBounds( 520,500,62,18 );
		this.add( editButton );
		deleteButton.setCursor(predefinedCursor);
		deleteButton.setBounds( 600,500,62,18 );
		this.add( deleteButton );
		newButton.setCursor(predefinedCursor);
		newButton.setBounds( 681,500,109,18 );
		this.add( newButton );
		
		// messageLabel comes from the superclass; only its bounds are set here.
		messageLabel.setBounds( 15,685,450,16 );

		editButton.setResolver( resourceJar );
		editButton.setIconKey( "gfx/b_aendern_off.gif" );
		editButton.setRolloverKey( "gfx/b_aendern_on.gif" );
		deleteButton.setResolver( resourceJar );
		deleteButton.setIconKey( "gfx/b_loeschen_off.gif" );
		deleteButton.setRolloverKey( "gfx/b_loeschen_on.gif" );
		newButton.setResolver( resourceJar );
		newButton.setIconKey( "gfx/b_newfield_off.gif" );
		newButton.setRolloverKey( "gfx/b_newfield_on.gif" );
		arrowIcon.setIconResolver( resourceJar );
		arrowIcon.setNormalIconPath( "gfx/pfeil.gif" );
		
		// A single listener serves all three buttons and dispatches by event source.
		ButtonActionListener actionListener = new ButtonActionListener();
		newButton.addActionListener(actionListener);
		deleteButton.addActionListener(actionListener);
		editButton.addActionListener(actionListener);
	}

	@Override
	public void onShow()
	{
		// The wait cursor covers the resize and the start of the refresher; afterShow resets it as
		// soon as the thread is started, not when the first refresh finishes.
		this.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
		this.onResize();
		afterShow();
	}

	public void afterShow()
	{
		// A fresh refresher is started on every show after the previous one is stopped; onClose stops the current one.
		if(refresher != null)
			refresher.stop();
		// No reference to the Thread is kept. The old loop ends only through its stopped flag, so
		// it can still run until its current sleep is over.
		this.refresher = new UnitRefresher();
		new Thread(refresher).start();
		this.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
	}
	
	/**
	 * Refresh the table contents.
	 * 
	 * @return <code>false</code> if a problem occurred, otherwise <code>true</code>
	 */
	private final boolean refreshTable() {
		// The selected row is read first because setUnits fires a data-changed event that clears
		// the selection; the row is reselected by index at the end.
		int tableRow = unitTable.getSelectedRow();
		infoLabel.setText("<html>Die Spalte <i>Aktiv</i> ist editierbar. &Auml;nderungen werden sofort wirksam!</html>");
		// A null result returns false before knownUnitStates is touched, and the UnitRefresher
		// stops polling on that result.
		SoftSignUnit[] units = getController().getSoftSignUnits();
		if(null == units)
			return false;
		for(SoftSignUnit unit : units) {
			byte[] id = unit.getKey();
			byte[] cert = unit.getCert();
			if(null == cert)
				Logger.debug("No certificate in data base for soft key " + unit.getHolder());
			Boolean active = unit.getActive();
			// Only units that are active and carry a certificate can lead to a user being created.
			if(Boolean.TRUE.equals(active) && cert!=null) {
				// A missing id or a missing entry counts as not active before. The map starts
				// empty, so on the first refresh every active unit with a certificate is checked.
				Boolean wasActive = null==id ? null : knownUnitStates.get(new ByteKey(id));
				if(null==wasActive || wasActive==false) {
					// unit is now active, but wasn't before. Let's check if there is already a user for this soft key.
					boolean userExists = getController().userExistsForCertificate(cert, null);
					if(!userExists) {
						String name = "";
						String gn=null, ln=null, an=null;
						// Reading the name is best-effort: on any failure gn, ln, an stay null and
						// name stays empty, and the dialog still opens.
						try {
							X509Cert certObject = new X509Cert(cert);
							if(null != certObject.getSubject()) {
								gn = certObject.getSubject().getGivenName();
								ln = certObject.getSubject().getSurname();
								an = certObject.getSubject().getCommonName();
							}
							// The trailing space keeps the dialog sentence readable, because name
							// is inserted directly before "anlegen".
							name = "'" + certObject.getSubjectShortName() + "' ";
						} catch(Exception ex) {Logger.warn("Could not read name from certificate: " + ex);}

						MessageDialog confirmDialog = new MessageDialog(
							(Frame)getWindow(), "SecPKI-Nutzer anlegen?",
							"Es gibt bisher keinen korrespondierenden SecPKI-Nutzer. Möchten Sie mit den Zertifikaten der Karte einen Nutzer " + name + "anlegen und aktivieren?",
							null, null, true);
						confirmDialog.setVisible(true);
						if(confirmDialog.isConfirmed()) {
							// create the corresponding user, based on the cert data
							UserId user = getController().createUser(cert, null, null, StringUtil.isNullOrEmpty(gn) ? null : gn,
									StringUtil.isNullOrEmpty(ln) ? an : ln);
							
							// choose user group with the dialog below:
							UserGroup[] originalGroups = user.getUserGroups();
							// assume the user has been created with exactly one group
							long firstGroupId = null==originalGroups || originalGroups.length<1 ? -1 : originalGroups[0].getId();
							// Every server group becomes a checkbox. The group the new user was
							// created with is ticked; a firstGroupId of -1, meaning the user has
							// no group, ticks none.
							UserGroup[] all = getController().getUserGroups();
							// If the group list is null, there are no checkboxes and no role
							// update follows.
							int max = null == all ? 0 : all.length;
							JCheckBox[] checkBoxes = new JCheckBox[max];
							for(int i=0; i<max; ++i) {
								final long id2 = all[i].getId();
								checkBoxes[i] = new JCheckBox("ID " + id2 + ": " + all[i].getName());
								checkBoxes[i].setSelected(firstGroupId == id2);
							}
							String actionName = "UserID " + user.getId();
							MessageDialog details = new MessageDialog((Frame)getWindow(), actionName,
									"<html>Der neue SecPKI-Nutzer hat die ID " + user.getId() + " und ist den folgenden "
									+ "Benutzergruppen zugeordnet.<br>"
									+ "Wenn Sie  weitere Benutzergruppen zuordnen m&ouml;chten, k&ouml;nnen Sie diese nun selektieren.<br>"
									+ "Weitere Nutzerdaten k&ouml;nnen Sie ggfs. in der Benutzerverwaltung nachtragen.<br>"
									+ "Bitte best&auml;tigen Sie diesen Hinweis mit &lt;OK&gt;</html>",
									null, null, checkBoxes);
							details.setVisible(true);
							
							// now let's get the results and, if necessary, update the user groups
							List<String> newGroupsList = new ArrayList<String>();
							// resultText stays null unless some checkbox differs from the original
							// assignment. The first difference gives the singular wording and any
							// further difference the plural. For example, with the user in group
							// 3, ticking group 5 as well gives one difference and the singular
							// text.
							String resultText = null;
							for(int i=0; i<max; ++i) {
								if(checkBoxes[i].isSelected()) newGroupsList.add(all[i].getName());
								// check whether the selection differs from the original group
								if(checkBoxes[i].isSelected() != (firstGroupId == all[i].getId().intValue())) {
									resultText = "Der Nutzer wurde " + (null == resultText
											? "der ausgewählten Benutzergruppe" : "den ausgewählten Benutzergruppen")
											+ " hinzugefügt.";
								}
							}
							// All ticked groups are sent by name, not only the changed ones. The
							// confirmation appears only if the controller reports success.
							if(null!=resultText && getController().updateUserRoles(user.getId().intValue(),newGroupsList.toArray(new String[0])))
								new MessageDialog((Frame)getWindow(), resultText).setVisible(true);
						}
					}
				}
			}
		}
		// Rebuilt from this pass only, after the loop above has read the previous states. Units
		// that are gone, or whose id or active flag is null, drop out.
		knownUnitStates = new HashMap<ByteKey, Boolean>();
		for(SoftSignUnit unit : units) {
			byte[] id = unit.getKey();
			Boolean active = unit.getActive();
			if(null!=id && null!=active) {
				knownUnitStates.put(new ByteKey(id), active);
			}
		}
		// only replace the table data while no cell is being edited
		if(unitTable.getEditingRow()<0 && unitTable.getEditingColumn()<0)
			this.unitModel.setUnits(units);
		// The selection is restored by position, not by unit, and only if that row still exists.
		if(tableRow>=0 && tableRow<unitTable.getRowCount())
			unitTable.setRowSelectionInterval(tableRow, tableRow);
		return true;
	}
	
	@Override
	public void onClose()
	{
		if(refresher != null)
			refresher.stop();
		super.onClose();
	}
	
	public SignerAdminPages getController() {
		// The cast requires the panel to run under a SignerAdminPages process manager; otherwise
		// it throws ClassCastException.
		return (SignerAdminPages)super.getProcessMgr();
	}

    /**
     * Let the user import a new soft key.
     * 
     * @param isAuthPwdSet 
     *            the initial activation state for the new key, or <code>null</code>
     * @param newUnit an existing unit, to be deleted from the database after the new unit has been created,
     * or <code>null</code>, i.e. just import
     */
	private final void importKey(Boolean isAuthPwdSet, String userName, SoftSignUnit newUnit) {
		String errorMessage=null;
		SecFileChooser chooser = new SecFileChooser(getWindow(),"PKCS#8- oder PKCS#12-Schlüssel wählen",
			0,"*.pkcs8;*.pkcs12;*.p8;*.p12;*.pfx");
		chooser.show();
		File file = chooser.getSelectedFile();
		// If the chooser is cancelled, file is null and the method ends without a message.
		if(null!=file) {
			try {
				byte[] key = FileUtil.readFileBytes(file);

				// ask for password for the key
				PinDialog pinDialog = getController().getContentView().getDialogFactory().createPinDialog(getWindow(),
						null, null, null, "Password", false, false, true);
				pinDialog.setVisible(true);
				String password = pinDialog.getPin();
				// If the PIN dialog returns null, nothing is imported and no error is shown.
				if(null!=password) {
	                SoftSignUnit signInfo = new SoftSignUnit();
	                // A plain import starts inactive; editKey passes the old unit's state instead.
	                signInfo.setActive(null==isAuthPwdSet ? Boolean.FALSE : isAuthPwdSet);
	                signInfo.setKey(key);
	                signInfo.setEncrPassword(password);
	                signInfo.setAuthPwdIsInitial(Boolean.FALSE);
	                // May open a second chooser for the certificate, and fills holder and cert. If
	                // it throws, nothing is added.
	                this.loadKeyData(signInfo, userName);
	                getController().addSoftSignUnit(signInfo);
	                // The replacement is handed to the controller before the old unit is removed.
	                if(null!=newUnit) {
	                	getController().removeSoftSignUnit(newUnit);
	                }
	                this.refreshTable();
				}
			} catch(IOException ex) {
				Logger.log("Cannot not read file: " + ex.getMessage());
				errorMessage = "Datei kann nicht gelesen werden: " + ex.getMessage();
			} catch(SecSignerException ex) {
				Logger.log("Cannot accept key/certificate: " + ex.getMessage());
				errorMessage = "Schlüssel/Zertifikat kann nicht akzeptiert werden: " + ex.getMessage();
			} catch(ParseException ex) {
				Logger.log("Cannot parse key/certificate: " + ex.getMessage());
				errorMessage = "Fehler im Schlüssel/Zertifikat-Format: " + ex.getMessage();
			}
		}
		// Each of the three failure kinds is logged and then shown in one error dialog.
		if(null!=errorMessage)
			new MessageDialog((Frame)getWindow(),"Fehler",errorMessage).setVisible(true);
	}
	
	/**
	 * Fills holder name, and for PKCS#12 also certificate and qualified flag, into the unit;
	 * throws when neither format parses.
	 */
	private final void loadKeyData(SoftSignUnit signUnit, String userName) throws SecSignerException, ParseException {
		// parse the encrypted private key
		byte[] keyInfo = signUnit.getKey();
		String password = signUnit.getEncrPassword();
		boolean containsPrivateKey = false;
		// First attempt: read the bytes as an encrypted private key. If that succeeds, a separate
		// certificate file is required below.
		try {
			PrivateKeyInfoCrypto.parseEncryptedKeyInfo(new ByteArrayInputStream(keyInfo), password);
			containsPrivateKey = true;
		} catch(Exception ex1) {
			// key info isn't an encrypted private key, try it as PKCS#12
			if(null!=userName)
				signUnit.setHolder(userName);
			// PKCS#12 path. A caller-supplied userName has already been set as holder and takes
			// precedence over the certificate's short name. The first signature chain's
			// certificate is stored.
			ByteArrayInputStream input = new ByteArrayInputStream(keyInfo);
			try {
				Pkcs12Keystore pkcs12 = new Pkcs12Keystore(input, password);
				X509Cert[] chains = pkcs12.getSignatureChains();
				// A missing or empty chain array leaves cert unset without an error.
				if(null != chains && chains.length>0) {
					if(null==userName)
						signUnit.setHolder(chains[0].getSubjectShortName());
					signUnit.setCert(chains[0].getEncoded());
				}
			} catch(Exception ex2) {
				// Only the PKCS#12 error is reported; the exception from the first parse is
				// dropped.
				throw new SecSignerException("Private key cannot be parsed: " + ex2.getMessage());
			}
		}
		// ask for the matching certificate if private key was imported, otherwise use data from file contents
		if(containsPrivateKey) {
			SecFileChooser chooser = new SecFileChooser(getWindow(),"Zertifikat zum Schlüssel wählen",
					0,"*.cer;*.der");
			chooser.show();
			File file = chooser.getSelectedFile();
			// Cancelling the certificate chooser aborts the whole import.
			if(null == file)
				throw new SecSignerException("No cert file choosen.");
			
			try {			
				byte[] cert = FileUtil.readFileBytes(file);
				if(null == cert)
					throw new SecSignerException("Cannot read data from cert file " + file.getAbsolutePath() + ".");
		
				// Runs before the unit is filled, so if it throws, holder and cert stay as they
				// were.
				SoftKeyReader.importKey(new byte[][] {cert}, keyInfo, password);
		
				X509Cert certObj = new X509Cert(cert);
				// In this path the holder always comes from the certificate, so a userName passed
				// in by editKey is not used.
				signUnit.setHolder(certObj.getSubjectShortName());
				signUnit.setCert(cert);
			} catch(IOException ex) {
                throw new SecSignerException("Cannot read cert file " + file.getAbsolutePath() + ": " + ex);
			}
		}
	}
	
	private final void deleteKey() {
		// The selected view row is used directly as the model index; no sorter is set on
		// unitTable.
		int row = unitTable.getSelectedRow();
		if(row<0) {
			new MessageDialog((Frame)getWindow(),"Kein Schlüssel markiert",
					"Bitte markieren Sie den zu löschenden Schlüssel!").setVisible(true);
		} else {
			SoftSignUnit unit = unitModel.getUnit(row);
			MessageDialog confirmDialog = new MessageDialog(
				(Frame)getWindow(), "Schlüssel löschen", "Soll der markierte Schlüssel aus der Datenbank gelöscht werden?", null, null, true);
			confirmDialog.setVisible(true);
			if(confirmDialog.isConfirmed()) {
				getController().removeSoftSignUnit(unit);
				this.refreshTable();
			}
		}
	}

	private final void editKey() {
		int row = unitTable.getSelectedRow();
		if(row<0) {
			new MessageDialog((Frame)getWindow(),"Kein Schlüssel markiert",
					"Bitte markieren Sie den zu ändernden Schlüssel!").setVisible(true);
		} else {
			SoftSignUnit unit = unitModel.getUnit(row);
			// The old active flag and holder are passed on to the replacement import.
			Boolean active = unit.getActive();
			String userName = unit.getHolder();
			MessageDialog confirmDialog = new MessageDialog(
				(Frame)getWindow(), "Schlüssel ändern", "Soll der markierte Schlüssel geändert werden?", null, null, true);
			confirmDialog.setVisible(true);
			if(confirmDialog.isConfirmed())
				importKey(active, userName, unit);
		}
	}
	
	/**
	 * Routes the clicks of the new, delete and edit buttons to importKey, deleteKey and editKey.
	 */
	class ButtonActionListener implements ActionListener
	{
		public void actionPerformed( ActionEvent event )
		{
			Object source = event.getSource();
			if(source == newButton)
				importKey(null,null,null);
			else if(source == deleteButton)
				deleteKey();
			else if(source == editButton)
				editKey();
		}
	}
	
	/**
	 * Reacts to data changes in the table model
	 * (that is why {@link #refreshTable()} checks
	 * whether an editor is currently open on the table).
	 */
	class TableChangeListener implements TableModelListener {
		@Override
		public void tableChanged(TableModelEvent event) {
			// setUnits calls fireTableDataChanged, which sends an UPDATE for rows 0 to
			// Integer.MAX_VALUE. The firstRow != lastRow check below skips that event, so
			// refreshTable does not call itself again through this listener.
			int firstRow = event.getFirstRow();
			int lastRow = event.getLastRow();
			int type = event.getType();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			switch(type) {
			case TableModelEvent.INSERT:
				Logger.log("TableModelEvent INSERT ignored"); break;
			case TableModelEvent.UPDATE:
				if(firstRow!=lastRow) {
					Logger.log("TableModelEvent UPDATE from row " + firstRow + " to " + lastRow + " ignored");
					break;
				}
				for(int ix=firstRow; ix<=lastRow; ++ix) {
					SoftSignUnit unit = unitModel.getUnit(ix);
					if (null != unit) {
						String message = "Updating SoftSignUnit " + unit + " because the user edited a cell in the table.";
						Logger.log(message);
						setMessageLabelText(message);
						// setValueAt has already changed the unit in place; this call stores it on
						// the server.
						getController().updateSoftSignUnit(unit);
					}
				}
				// knownUnitStates still holds the old flag, so a unit that was just switched on
				// can trigger the create-user prompt during this refresh.
				SoftSignPanel.this.refreshTable();
				break;
			case TableModelEvent.DELETE:
				Logger.log("TableModelEvent DELETE ignored"); break;
			default:
				Logger.log("unknown TableModelEvent type " + type);
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		
	}
	
	class UnitRefresher implements Runnable {
		/**
		 * Set by stop() or when a refresh fails; the loop checks it once per cycle.
		 */
		private boolean stopped = false;
		
		@Override
		public void run() {
			while(!stopped) {
				// Skips the refresh while a cell editor is open so a pending edit is not
				// overwritten; refreshTable checks this again itself.
				if(unitTable.getEditingRow()<0 && unitTable.getEditingColumn()<0) {
					Logger.log("Refreshing the SoftSignUnit table");
					try {
						// Runs refreshTable on the event thread and blocks this thread until it
						// finishes, including any dialogs it opens.
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override public void run() {
								UnitRefresher.this.stopped = !SoftSignPanel.this.refreshTable();
							}
						});
					} catch(Exception ex) {
						Logger.log("SoftSignUnit refresher exception: " + ex.getMessage());
						stopped = true;
					}
				}
				try	{
					Logger.debug("sign unit table refresher will stop: " + stopped);
					// The pause between polls, and also how long a stop request can take to have
					// effect.
					Thread.sleep(6000);
				} catch(InterruptedException ex) {
					Logger.log("SoftSignUnit refresher sleep interrupted: " + ex.getMessage());
				}
			}
		}
		
		public void stop() {
			this.stopped = true;
		}
	}
}
