/*
 * Lets the administrator choose which trust centers are assigned to the current org, and saves
 * only the differences. onShow calls onResize, which loads all trust centers into a checkable
 * table, ticks those in the controller's current access settings and keeps the ticked rows as
 * assignedCAs. The select buttons tick test CAs (type 8) or all others. Saving runs in
 * SaveAssignmentThread: after confirmation it diffs assignedCAs against the ticked rows, sends the
 * added and removed ids and may start CRL-download schedules for the added CAs. It then returns to
 * the org menu. CheckBoxListener routes all clicks and keeps the two CRL options consistent.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAAccess;

/**
 * Stellt ein Panel zum Zuweisen einer Trust Center Liste für den aktuellen
 * Mandanten bereit.
 * 
 */
public class TrustCenterAssignmentPanel extends WizardPanel {

	/**
	 * Die Liste der ursprünglich zugeordneten CAs.
	 */
	private List<TrustedCA> assignedCAs;

	ImageLabel iconLabel = new ImageLabel();
	JLabel titleLabel = new JLabel();
	JPanel caPanel = new JPanel();
	IconButton saveButton = new IconButton();
	IconButton selectAllButton = new IconButton();
	IconButton selectTestCasButton = new IconButton();
	JLabel descriptionLabel = new JLabel();
	JCheckBox scheduleCheckBox = new JCheckBox();
	JCheckBox loadCrlCheckBox = new JCheckBox();
	
	/**
	 * Checkable TrustedCA table; its checked rows are the assignment the user edits and that
	 * saving compares against assignedCAs.
	 */
	SelectableTable caTable = new SelectableTable("listOfTrustedCAs");

	/**
     * Stellt das Panel da.
     */
    @Override
    public void onOpen() {
    	super.onOpen();
    	setLayout(null);
    	setBackground(new Color(241,245,245));
    	setSize(630,512);
    	
    	// messageLabel comes from WizardPanel; here it is placed top right, beside the title.
    	messageLabel.setBounds(465,30,135,25);
    	
    	iconLabel.setText("jsecIconLabel");
    	iconLabel.setBounds(0,36,13,11);
    	this.add(iconLabel);
    	
    	titleLabel.setText("Zuordnung von vertrauenswürdigen Trustcentern zum Mandanten: ");
    	titleLabel.setForeground(Color.black);
    	titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    	titleLabel.setBounds(15,30,450,24);
    	this.add(titleLabel);
    	
    	descriptionLabel.setText("Alle einem Mandanten zugeordneten Trustcenter (grüner Haken) "
    			+ "werden bei einer Überprüfung eines Zertifikates oder einer digitalen Signatur "
    			+ "berücksichtigt.");
    	descriptionLabel.setLayout(null);
    	descriptionLabel.setForeground(Color.black);
    	descriptionLabel.setFont(new Font("Dialog", 0, 12));
    	descriptionLabel.setBounds(15,60,585,36);
    	this.add(descriptionLabel);

    	caPanel.setLayout(null);
    	this.add(caPanel);
    	caPanel.setBackground(Color.white);
    	caPanel.setBounds(15,108,585,348);

    	this.selectAllButton.setText("Alle CAs auswählen");
    	this.selectAllButton.setActionCommand("Alle CAs auswählen");
    	this.selectAllButton.setContentAreaFilled(true);
    	this.selectAllButton.setOpaque(true);
    	this.selectAllButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    	this.selectAllButton.setBackground(Color.lightGray);
    	this.selectAllButton.setBounds(15,468,128,18);
    	this.add(selectAllButton);
    	
    	this.selectTestCasButton.setText("Alle Test CAs auswählen");
    	this.selectTestCasButton.setActionCommand("Alle Test CAs auswählen");
    	this.selectTestCasButton.setContentAreaFilled(true);
    	this.selectTestCasButton.setOpaque(true);
    	this.selectTestCasButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    	this.selectTestCasButton.setBackground(Color.lightGray);
    	this.selectTestCasButton.setBounds(15,490,128,18);
    	this.add(selectTestCasButton);
    	
    	//Checkbox: CRL-Download-Schedule für neu zugeordnete Trustcenter starten
    	scheduleCheckBox.setBounds(15, 514, 500, 20);
    	// Both CRL options start unticked whenever the panel is opened; CheckBoxListener only lets
    	// loadCrlCheckBox be ticked together with scheduleCheckBox.
    	scheduleCheckBox.setSelected(false);
    	scheduleCheckBox.setText("CRL-Download-Schedule für neue Trustcenter starten");
    	scheduleCheckBox.setFont(new Font("Dialog", 0, 12));
    	scheduleCheckBox.setToolTipText("<html>Wird diese Option gesetzt, so startet SecPKIServer f&uuml;r jedes neu hinzugef&uuml;gte<br>"
    								  + "Trustcenter einen Schedule für den periodischen CRL-Download.<br>"
    								  + "<p>Trustcenter, f&uuml;r die der Schedule schon l&auml;uft, erfahren keine &Auml;nderung.<br>"
    								  + "<p>Trustcenter, f&uuml;r die kein Schedule eingerichtet ist, erfahren keine &Auml;nderung.</html>");
    	this.add(scheduleCheckBox);
    	
    	//Checkbox: zusätzlich zum Start des Schedules Sperrlisten laden
    	loadCrlCheckBox.setBounds(15, 538, 500, 20);
    	loadCrlCheckBox.setSelected(false);
    	loadCrlCheckBox.setText("Zusätzlich zum Start des Schedules CRL laden");
    	loadCrlCheckBox.setFont(new Font("Dialog", 0, 12));
    	loadCrlCheckBox.setToolTipText("<html>Zus&auml;tzlich zur Option &quot;CRL-Download-Schedule f&uuml;r neue Trustcenter starten&quot;<br>"
				  				 + "kann f&uuml;r solche Trustcenter, deren Schedule f&uuml;r den CRLDownload gestartet<br>"
				  				 + "wird, gleich eine Sperrliste abgerufen werden.<br>"
				  				 + "<p>Trustcenter, für die der Schedule schon l&auml;uft, werden nicht ber&uuml;cksichtigt.<br>"
				  				 + "<p>Trustcenter, f&uuml;r die kein Schedule eingerichtet ist, werden nicht ber&uuml;cksichtigt.</html>");
    	this.add(loadCrlCheckBox);
    	
    	this.saveButton.setText("Speichern");
    	this.saveButton.setActionCommand("Speichern");
    	this.saveButton.setContentAreaFilled(true);
    	this.saveButton.setOpaque(true);
    	this.saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    	this.saveButton.setBackground(Color.lightGray);
    	this.saveButton.setBounds(528,564,70,20);
    	this.add(saveButton);
    	
    	// Places the back button on the same row as the save button.
    	getBackButton().setLocation(15, 564);
    	
    	caTable.setBounds(0, 0, caPanel.getBounds().width, caPanel.getBounds().height);
    	
    	try {
			// Loads the column setup for TrustedCA rows. On failure onOpen returns here, so the
			// table is not added and none of the listeners below is registered.
			this.caTable.load(getProcessMgr().getSecPkiClient().getOptions(), TrustedCA.class, (Frame)getWindow(), true);
		} catch (SecSignerException e) {
			Logger.logException(e);
			Logger.logInfo("SelectableTable init: " + e.getMessage());
			return;
		}
		
		// Sorted by the first column and made checkable, since the check marks are the assignment
		// being edited.
		this.caTable.sortByColumn(0);
		this.caTable.setCheckEnabled(true);
    	caPanel.add(this.caTable);
    	
    	this.iconLabel.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		this.iconLabel.setNormalIconPath("gfx/pfeil.gif");
		this.saveButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		this.saveButton.setIconKey("gfx/b_speichern_off.gif");
		this.saveButton.setRolloverKey("gfx/b_speichern_on.gif");
		this.selectAllButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		this.selectAllButton.setIconKey("gfx/b_check_all_cas_off.gif");
		this.selectAllButton.setRolloverKey("gfx/b_check_all_cas_on.gif");
		this.selectTestCasButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		this.selectTestCasButton.setIconKey("gfx/b_check_all_test_cas_off.gif");
		this.selectTestCasButton.setRolloverKey("gfx/b_check_all_test_on.gif");
		
		// One listener for all five controls; it dispatches by event source.
		CheckBoxListener checkBoxListener = new CheckBoxListener();
		saveButton.addActionListener(checkBoxListener);
		selectAllButton.addActionListener(checkBoxListener);
		selectTestCasButton.addActionListener(checkBoxListener);
		scheduleCheckBox.addActionListener(checkBoxListener);
		loadCrlCheckBox.addActionListener(checkBoxListener);
	}
	
	/**
	 * Füllt die Eingabefelder.
	 */
	@Override
	public void onShow() {
		titleLabel.setText("Zuordnung von Trustcentern zum Mandanten '" + this.getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName() + "': ");
		// Reloading on every show discards unsaved ticks and refreshes assignedCAs from the
		// controller's current settings.
		this.onResize();
	}
	
	/**
	 * Liest alle Trustcenter ein und markiert die dem Mandanten zugeordneten.
	 */
	@Override
	public void onResize() {
		Cursor oldCursor = this.getCursor();
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.saveButton.setEnabled(false);
		this.getBackButton().setEnabled(false);
		
		// Supplies the list of all trust centers. Only a response with status code 0 refills the
		// table; otherwise the previous rows stay.
		TrustedCaListResponse trustedCaListResponse = ((AppController)getProcessMgr().getOwner()).fetchSettings(false);
		
		//Die CA-Liste initial laden
		if(null != trustedCaListResponse && 0 == trustedCaListResponse.getStatusCode()) {
			List< TrustedCA > caList = trustedCaListResponse.getTrustedCas();
			this.fillTable(caList);
			
			//Hole die aktuellen Privilegien
			TrustedCaAccessListResponse cr = this.getController().readCertificateSettings();

			//Markiere die aktuell zugeordneten CAs
			if(null != cr && 0 == cr.getStatusCode() && cr.getCaAccesses() != null) {
				// Each access entry is checked against every CA, comparing the CA id with the
				// entry's getOrgId value. For example, 40 CAs and 5 entries make 200 comparisons.
				for (int i = 0; i < cr.getCaAccesses().size(); i++) {
					for(TrustedCA marker: caList) {
						if(marker.getId().equals(cr.getCaAccesses().get(i).getOrgId())) {
							this.caTable.selectObject(marker);
						}
					}
				}
				// Snapshot taken right after marking; SaveAssignmentThread treats it as the
				// assignment before the user's edits. It is only set when the access list was read
				// with status code 0.
				this.assignedCAs = this.caTable.getCheckedRows();
			}
		}
		this.saveButton.setEnabled(true);
		this.getBackButton().setEnabled(true);
		this.setCursor(oldCursor);
	}
	
	/**
	 * Replaces all rows. A null list leaves the table empty, and any exception from the table is
	 * logged instead of thrown, so onResize carries on.
	 */
	private final void fillTable(List<TrustedCA> trustedCaList) {
		try {
			this.caTable.clear();
			if(null != trustedCaList) {
				this.caTable.addObjects(trustedCaList);
				if(false == trustedCaList.isEmpty()) {
					this.caTable.scrollToRow(0);
				}
			}
		} catch(Exception exc) {
			Logger.logException(exc);
		}
	}
	
	/**
	 * Liefert den Dialog-Controller
	 * @return Controller
	 */
	public AdminDialogFactory getController() {
		return (AdminDialogFactory)super.getProcessMgr();
	}
	
	/**
	 * Startet einen Thread, der das Speichern der Trust Center Liste für den
	 * aktuellen Mandanten ausführt.
	 */
	final void startSaveThread() {
		SaveAssignmentThread sat = new SaveAssignmentThread();
		// The save runs in its own thread, so actionPerformed returns at once while the dialogs
		// and server calls proceed.
		sat.setPriority(Thread.NORM_PRIORITY);
		sat.start();
	}
	
	/**
	 * Markiert alle Test-CAs oder alle übrigen CAs.
	 * @param ctOnly true: nur Test-CAs, false: alle übrigen CAs
	 */
	final void selectCasByType(boolean ctOnly) {
		// Only adds check marks: CAs of the other type keep their current state. A CA with a null
		// type id counts as a non-test CA.
		int numOfRows = null == this.caTable ? 0 : this.caTable.getRowCount();
		for(int row = 0; row < numOfRows; row++) {
			TrustedCA ca = (TrustedCA) this.caTable.getObject(row);
			Long sigContextTypeId = ca.getSigContextTypeId();
			
			//Typ 8: Test-CA
			if(null != sigContextTypeId && sigContextTypeId.intValue() == 8) {
				if(ctOnly) {
					this.caTable.selectObject(ca);
				}
			} else {
				if(!ctOnly) {
					this.caTable.selectObject(ca);
				}
			}
			
		}
	}
	
	/**
	 * Speichert die Zuordnung der Trustcenter zum Mandanten.
	 */
	class SaveAssignmentThread extends Thread {
		@Override
		public void run() {
			Cursor oldCursor = TrustCenterAssignmentPanel.this.getCursor();
			try{
				TrustCenterAssignmentPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				saveButton.setEnabled(false);
				getBackButton().setEnabled(false);
			
				//Nachfragen
				MessageDialog dlg = new MessageDialog((Frame)getWindow(),
						"Daten ändern.",
						"Sollen die zugeordneten Trustcenter des Mandanten geändert werden ?", null, null, true);
				dlg.setVisible(true);
				
				// Nothing is sent when the user declines; the buttons and cursor are restored
				// below in either case.
				if(dlg.isConfirmed()) {
					/**
					 * Erstelle eine Liste von CAs:
					 * die "alte" Liste enthält alle CAs, die beim Öffnen des Dialogs bereits zugeordnet waren.
					 * die "neue Liste wird mit der SelectableTable abgeglichen"
					 */
					List< TrustedCA > oldList = TrustCenterAssignmentPanel.this.assignedCAs;
					List< TrustedCA > newList = TrustCenterAssignmentPanel.this.caTable.getCheckedRows();
					
					// Removes every CA that is in both lists, matched by int id, from both.
					// Example: old {1,2,3} and checked {2,3,4} leave old {1} to remove and new {4}
					// to add. oldList is the assignedCAs list itself, so that field shrinks as
					// well.
					for (Iterator<TrustedCA> iOld = oldList.iterator(); iOld.hasNext();) {
						TrustedCA oldCA = iOld.next();
						
						for(Iterator<TrustedCA> iNew = newList.iterator(); iNew.hasNext();) {
							TrustedCA newCA = iNew.next();
							
							if(oldCA.getId().intValue() == newCA.getId().intValue()) {
								//ID in alter und in neuer Liste -> aus beiden Listen entfernen, um am Ende nur noch
								//Listen zu haben, in denen die neue bzw. die alte Zuordnung steht:
								iNew.remove();
								iOld.remove();
								// Each old CA cancels at most one entry of the new list.
								break;
							}
						}
					}
					
					List< Integer > taRemove = new ArrayList<>();
					List< Integer > taAdd = new ArrayList<>();
					
					//"alte" Liste in TrustedIds - Liste einfügen: wird für remove() gebraucht:
					for (TrustedCA trustedCA : oldList) {
						taRemove.add(trustedCA.getId().intValue());
					}
					
					//"neue" zuordnung vornehmen
					int amount = newList.size();
					// amount, counted just above, is the number of newly added CAs; it drives both
					// the CRL prompt and the size of the schedule arrays.
					for (TrustedCA trustedCA : newList) {
						taAdd.add(trustedCA.getId().intValue());
					}
					
					//Zuordnungen speichern
					CancelResponse2 lcr = TrustCenterAssignmentPanel.this.getController().saveTrustedCaAccess(
							taAdd.toArray(new Integer[0]), taRemove.toArray(new Integer[0]));
					
					// Schedules and the return to the menu follow only a save with status code 0;
					// otherwise the panel stays open with the edits.
					if(null != lcr && 0 == lcr.getStatusCode()) {
						
						//Dürfen Sperrlisten geladen werden?
						boolean loadCrl = TrustCenterAssignmentPanel.this.loadCrlCheckBox.isSelected();
						
						if(loadCrl) {
							// Up to 5 new CAs load CRLs without asking. From 6 the user is asked
							// first; for example, 8 new CAs show 'für alle 8 neu zugeordneten
							// Trustcenter'.
							loadCrl = amount < 6;
							
							//Nachfragen
							if(false == loadCrl) { 
								MessageDialog crlDialog = new MessageDialog((Frame)TrustCenterAssignmentPanel.this.getWindow(),
										"Sperrlisten laden?",
										"<html>Sollen f&uuml;r alle " + amount + " neu zugeordneten Trustcenter Sperrlisten geladen werden ?</html>", null, null, true);
								crlDialog.setVisible(true);
								loadCrl = crlDialog.isConfirmed();
							}
						}
						
						//Starte CRL-Download-Schedules, optional mit sofortigem Laden der Sperrlisten:
						if(TrustCenterAssignmentPanel.this.scheduleCheckBox.isSelected()
								&& amount > 0) {
							// One slot per added CA, in newList order: ids[i] holds the CA id and
							// every flags[i] holds the same loadCrl choice.
							Integer[] ids = new Integer[amount];
							Boolean[] flags = new Boolean[amount];
							
							for(int i = 0; i < amount; i++) {
								//Die TrustedCA holen:
								TrustedCA trustedCa = newList.get(i);
								
								ids[i] = trustedCa.getId().intValue();
								flags[i] = loadCrl;
							}
							
							//Starte die Aktionen
							StartCRLDownloadsRequest schedReq = new StartCRLDownloadsRequest();
							schedReq.setIds(ids);
							schedReq.setFlags(flags);
							
							TrustCenterAssignmentPanel.this.getController().triggerCrlDownloads(schedReq);
						}
						
						//Zurück zum Mandanten-Menü
						TrustCenterAssignmentPanel.this.selectProcess("MandantMenu");
					}
				}
				
				// Only reached when no exception is thrown: on a Throwable the catch block below
				// restores the buttons and the cursor.
				saveButton.setEnabled(true);
				getBackButton().setEnabled(true);
				TrustCenterAssignmentPanel.this.setCursor(oldCursor);
				
			}catch(ThreadDeath td) {
				// ThreadDeath is rethrown so that stopping the thread is not reported as a save
				// error.
				throw td;

			}catch(Throwable t) {
				// Any other failure is logged, the controls and cursor are restored and an error
				// dialog is shown.
				Logger.logException(t);
				saveButton.setEnabled(true);
				getBackButton().setEnabled(true);
				TrustCenterAssignmentPanel.this.setCursor(oldCursor);
				new MessageDialog((Frame)getWindow(), "Fehler",
						"Die Zuordnung der Trustcenter konnte nicht gespeichert werden.").setVisible(true);
			}
		}
	}
	
	/**
	 * Routes clicks from the three buttons and the two checkboxes by event source.
	 */
	class CheckBoxListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src == TrustCenterAssignmentPanel.this.saveButton) {
				//Änderungen speichern:
				TrustCenterAssignmentPanel.this.startSaveThread();
			} else if(src == TrustCenterAssignmentPanel.this.selectAllButton) {
				TrustCenterAssignmentPanel.this.selectCasByType(false);
			} else if(src == TrustCenterAssignmentPanel.this.selectTestCasButton) {
				TrustCenterAssignmentPanel.this.selectCasByType(true);
			} else if(src == TrustCenterAssignmentPanel.this.scheduleCheckBox) {
				//Wird die Option gelöscht, so muss die abhängige Option auch gelöscht werden
				if(!TrustCenterAssignmentPanel.this.scheduleCheckBox.isSelected()) {
					// Clearing the schedule option also clears the dependent CRL option.
					TrustCenterAssignmentPanel.this.loadCrlCheckBox.setSelected(false);
				}
			} else if(src == TrustCenterAssignmentPanel.this.loadCrlCheckBox) {
				//Wird die abhängige Option ausgewählt, so muss die übergeordnete Option auch ausgewählt werden
				if(TrustCenterAssignmentPanel.this.loadCrlCheckBox.isSelected()) {
					// Ticking the CRL option also ticks the schedule option it depends on.
					TrustCenterAssignmentPanel.this.scheduleCheckBox.setSelected(true);
				}
			}
		}
	}
}
