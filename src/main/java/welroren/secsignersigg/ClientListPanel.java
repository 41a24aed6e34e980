/*
 * Shows the organisations (Mandanten) the administrator can see, and passes the one they are
 * logged in for to the controller when the wizard moves on. onOpen builds the fixed layout and
 * loads the table setup once. onShow and the refresh button each start a LoadClientsThread, which
 * locks the buttons around loadClients. loadClients fetches the list through the AppController,
 * fills the table and stores the org matching the user's org id in selectedOrg, which
 * isNextEnabled hands to the controller. When exactly one org comes back, the panel advances by
 * itself.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import welroren.bo.Org;

/**
 * Übersichtsbildschirm aller vorhandenen Mandanten.
 */
public class ClientListPanel extends WizardPanel {

	/** Der jetzt gewählte Org */
	private Org selectedOrg;
	
	ImageLabel iconLabel = new ImageLabel();
	JLabel overviewLabel = new JLabel();
	JLabel infoText = new JLabel();
	IconButton newClientButton = new IconButton();
	IconButton refreshButton = new IconButton();
	/**
	 * Reports load progress and then the number of orgs found; loadClients rewrites it on every
	 * load.
	 */
	JLabel statusLabel = new JLabel();
	JPanel clientListPanel = new JPanel();
	/**
	 * Table of Org rows, set up in onOpen and refilled by loadClients.
	 */
	SelectableTable clientTable = new SelectableTable("listOfClients");
	
	/**
	 * Stellt das Panel da.
	 */
	@Override
	public void onOpen() {
		// Short name of the session's org; it is only used inside the info text, so the user sees
		// which org 'weiter' will administer.
		String client = getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName();
		super.onOpen();
		// Null layout: every child is placed by the absolute setBounds values below, so changing
		// the 630x507 size means adjusting all bounds by hand.
		setLayout(null);
		setBackground(new Color(241,245,245));
		setSize(630,507);
		
		add(iconLabel);
		iconLabel.setBounds(0,36,13,11);
		
		overviewLabel.setText("Übersicht aller vorhandenen Mandanten:");
		add(overviewLabel);
		overviewLabel.setForeground(Color.black);
		overviewLabel.setFont(new Font("Dialog", 1, 12));
		overviewLabel.setBounds(15,30,595,24);
				
		infoText.setText("Bitte legen Sie einen neuen Mandanten an oder wählen "
				+ "Sie 'weiter' um den Mandanten '" + client + "' "
				+ "zu administrieren. Um einen anderen Mandanten zu "
				+ "administrieren, melden Sie sich bitte ab und unter "
				+ "dem gewünschten Mandanten neu an.");
		infoText.setLayout(null);
		add(infoText);
		infoText.setFont(new Font("Dialog", 0, 12));
		infoText.setBounds(15,55,595,64);
		
		newClientButton.setText("anlegen");
		newClientButton.setActionCommand("anlegen");
		newClientButton.setContentAreaFilled(true);
		newClientButton.setOpaque(true);
		newClientButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(newClientButton);
		newClientButton.setBounds(463,467,61,18);
		
		refreshButton.setText("Liste aktualisieren");
		refreshButton.setActionCommand("Liste aktualisieren");
		refreshButton.setContentAreaFilled(true);
		refreshButton.setOpaque(true);
		refreshButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(refreshButton);
		refreshButton.setBounds(497,431,113,18);
		
		statusLabel.setText("Es wurden noch keine Benutzer gesucht.");
		add(statusLabel);
		statusLabel.setForeground(Color.black);
		statusLabel.setFont(new Font("Dialog", 0, 12));
		statusLabel.setBounds(15,425,595,24);
		
		clientListPanel.setLayout(null);
		add(clientListPanel);
		clientListPanel.setBackground(Color.white);
		clientListPanel.setBounds(15,120,597,300);
		
		// Takes its size from clientListPanel's bounds, so it must stay after that panel's
		// setBounds; before it, width and height would still be zero.
		this.clientTable.setBounds(0, 0, clientListPanel.getBounds().width, clientListPanel.getBounds().height);
		
		try {
			// On failure onOpen returns here, so the table is not added, no button icons are set
			// and no ButtonListener is registered.
			this.clientTable.load(getProcessMgr().getSecPkiClient().getOptions(), Org.class, (Frame)getWindow());
		} catch (SecSignerException aj) {
			Logger.logException(aj);
			Logger.logInfo("SelectableTable init: " + aj.getMessage());
			return;
		}
		
		clientTable.setCheckEnabled(false);
		clientListPanel.add(clientTable);
		
		this.newClientButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		this.newClientButton.setIconKey("gfx/b_anlegen_off.gif");
		this.newClientButton.setRolloverKey("gfx/b_anlegen_on.gif");
		this.refreshButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		this.refreshButton.setIconKey("gfx/b_liste_aktu_off.gif");
		this.refreshButton.setRolloverKey("gfx/b_liste_aktu_on.gif");
		this.iconLabel.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		this.iconLabel.setNormalIconPath("gfx/pfeil.gif");
		
		// One listener serves both buttons and tells them apart by event source.
		ButtonListener buttonListener = new ButtonListener();
		newClientButton.addActionListener(buttonListener);
		refreshButton.addActionListener(buttonListener);
	}
	
	/**
	 * Füllt die Eingabefelder.
	 */
	@Override
	public void onShow() {
		//Clients laden:
		LoadClientsThread lct = new LoadClientsThread();
		// Loading runs in its own thread so the panel can appear while the request is pending;
		// every showing starts a fresh load.
		lct.start();
	}
	
	/**
	 * Übernimmt den gewählten Mandanten in den Controller.
	 * @return immer true
	 */
	@Override
	public boolean isNextEnabled() {
	    // Does not block navigation; it only hands over selectedOrg, which stays null until
	    // loadClients has found the user's own org.
	    getController().setOrg(selectedOrg);
	    
		return true;
	}
	
	/**
	 * Lies alle Mandanten ein.
	 */
	public void loadClients() {
		this.statusLabel.setText("Die Mandanten werden gelesen.");
		
		// The owning AppController supplies the list; onRefreshClicked resets its stored list to
		// null before starting a new load.
		AppController slp = (AppController)this.getProcessMgr().getOwner();
		
		//Neue Liste holen
		OrgListResponse orgListResponse = slp.fetchAdminOrgList();
		
		Org orgs[] = null;
		// Only a non-null response with status code 0 counts. Otherwise orgs stays null and the
		// else branch reports that nothing was found.
		if(null != orgListResponse && 0 == orgListResponse.getStatusCode()) {
			orgs = orgListResponse.getOrgs();
			getController().setFilterNames(orgListResponse.getLabels());
		}
		
		// Cleared before the null check, so a failed load leaves an empty table rather than the
		// previous rows.
		this.clientTable.clear();
		
		if(orgs != null) {
			this.clientTable.addObjects(orgs);
			
			//Markiere den Org, für den man eingelogt ist:
			for(int i = 0; i < orgs.length; i++) {
				Org org = orgs[i];
				// Ids are compared as int values. If several rows matched, the last match would
				// decide both the scroll position and selectedOrg.
				if(org.getId().intValue() == this.getProcessMgr().getSecPkiClient().getUserId().getOrgId().intValue()) {
					this.clientTable.scrollToRow(i);
					this.selectedOrg = org;
				}
			}
			
			// German singular/plural endings: 3 orgs gives 'Es wurden 3 Mandanten in der Datenbank
			// gefunden.', 1 org gives 'Es wurde 1 Mandant in der Datenbank gefunden.'
			String wurdeEnding = "n ";
			String mandantEnding = "en ";
			
			if(orgs.length == 1) {
				wurdeEnding = " ";
				mandantEnding = " ";
			}
			
			this.statusLabel.setText("Es wurde" + wurdeEnding + orgs.length + " Mandant" + mandantEnding
									 + "in der Datenbank gefunden.");
			
			//Klicke bei einem Mandanten "weiter":
			if( orgs.length == 1) {
				Logger.logTrace("Do not show org list for one org.");
				// With a single org there is nothing to choose, so the panel advances as if
				// 'weiter' were clicked, passing a null event.
				this.onNextClicked((ActionEvent)null);
			}
			
		} else {
			this.statusLabel.setText("Es wurden keine Mandanten in der Datenbank gefunden.");
		}
	}
	
	/**
	 * Stellt einen Thread bereit, um die Liste im Hintergrund anzuzeigen.
	 */
	class LoadClientsThread extends Thread {
		/**
		 * Disables refresh, create and next while loadClients runs, then re-enables them and
		 * restores the previous cursor.
		 */
		@Override
		public void run() {
			//Cursor eventuell ändern...
			Cursor oldCursor = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			refreshButton.setEnabled(false);
			newClientButton.setEnabled(false);
			getNextButton().setEnabled(false);
			
			loadClients();
			
			refreshButton.setEnabled(true);
			newClientButton.setEnabled(true);
			getNextButton().setEnabled(true);
			setCursor(oldCursor);
		}
	}
	
	/**
	 * Wird aufgerufen wenn der Button "anlegen" angeklickt wird.
	 * @param e Event
	 */
	final void onNewClientClicked(ActionEvent e) {
		// Switches the wizard to the process named MandantNeu.
		this.getController().display("MandantNeu");
	}
	
	/**
	 * Wird aufgerufen wenn der Button "Liste aktualisieren" angeklickt wird.
	 * Holt neue Liste von Clients vom Server.
	 * @param e Event
	 */
	final void onRefreshClicked(ActionEvent e) {
		//Lösche die Client-Liste von AppController
		((AppController)this.getProcessMgr().getOwner()).setAdminOrgList((OrgListResponse)null);
		
		//Neue Client-Liste laden:
		LoadClientsThread lct = new LoadClientsThread();
		lct.start();
	}
	
	/**
	 * Verarbeitet Button-Clicks von den durch diese Klasse verwalteten
	 * Buttons.
	 */
	class ButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Dispatches by source object, not action command, so changing the button texts does
			// not affect routing.
			Object qClicked = e.getSource();
			if(qClicked == newClientButton) {
				onNewClientClicked(e);
			} else if(qClicked == refreshButton) {
				onRefreshClicked(e);
			}
		}
	}
	
	/**
	 * Liefert den Dialog-Controller
	 * @return Controller
	 */
	public AdminDialogFactory getController() {
		// This cast assumes that the panel's process manager is an AdminDialogFactory.
		return (AdminDialogFactory)super.getProcessMgr();
	}
}
