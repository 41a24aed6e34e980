package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;

import welroren.bo.Org;

/**
 * Panel zur Anzeige der Statisik für alle Signaturen eines Mandanten.
 */
public class SignatureStatisticsPanel extends WizardPanel {
	
	/**
	 * Eine Überschrift mit dem Namen des Mandanten, für den die Statisik gilt.
	 */
	private JLabel statisticsTitle = new JLabel();
	
	/**
	 * Div. Labels
	 */
	private ImageLabel iconLabel = new ImageLabel();
	private ImageLabel iconLabel2 = new ImageLabel();
	private JLabel hashValuesLabel = new JLabel();
	private JLabel statusLabel = new JLabel();
	private JLabel resultLabel = new JLabel();
	private JLabel resultNoteLabel = new JLabel();
	
	/**
	 * Button zum aktualisieren
	 */
	private IconButton refreshButton = new IconButton();
	
	/** Labels für die Zeitpanelanzeigen */
	private JLabel fromLabel = new JLabel();
	private JLabel toLabel = new JLabel();
	
	/** Das DatePanel für den Start- und Endzeitpunkt */
	private DatePicker fromDateField = new DatePicker();
	private DatePicker toDateField = new DatePicker();
	
	/**
	 * Baut das Panel auf.
	 */
	@Override
	public void onOpen() {
		super.onOpen();
		Font font = new Font("Dialog", Font.BOLD, 12);
		Font font2 = new Font("Dialog", Font.PLAIN, 12);
		Color hintergrundfarbe = new Color(241, 245, 245);
		
		setLayout(null);
		setBackground(hintergrundfarbe);
		setSize(630, 507);
		
		iconLabel.setBounds(0, 36 , 13, 11);
		this.add(iconLabel);
		
		statisticsTitle.setText("Signatur-Statistik für den Mandanten:");
		statisticsTitle.setForeground(Color.black);
		statisticsTitle.setFont(font);
		statisticsTitle.setBounds(15, 30, 500, 24);
		this.add(statisticsTitle);
		
		iconLabel2.setBounds(0, 70, 13, 18);
		this.add(iconLabel2);
		
		hashValuesLabel.setText("Referenzierte Signatur-Hashwerte:");
		hashValuesLabel.setForeground(Color.black);
		hashValuesLabel.setFont(font);
		hashValuesLabel.setBounds(15, 70, 200, 18);
		this.add(hashValuesLabel);
		
		//Label für das Panel mit dem Startzeitpunkt
		fromLabel.setFont(font2);
		fromLabel.setText("von");
		fromLabel.setBounds(230, 70, 30, 18);
		this.add(fromLabel);
		
		//Das Zeitpanel für den Startzeitpunkt:
		fromDateField.setBackground(hintergrundfarbe);
		
		/**
		 * Als Startzeitpunkt standardmäßig 1 Tag von Jetzt zurück
		 */ 
		Date now = new Date(System.currentTimeMillis() - 24 * 3600 * 1000l);
		// The default range runs from exactly 24 hours before now to now; the long literal keeps
		// 24 * 3600 * 1000 = 86,400,000 ms in long arithmetic.
		fromDateField.setDate(now);
		
		fromDateField.setBounds(260, 70, 90, 18);
		this.add(fromDateField);
			
		//Label für das Panel mit dem Endzeitpunkt
		toLabel.setFont(font2);
		toLabel.setText("bis");
		toLabel.setBounds(390, 70, 30, 18);
		this.add(toLabel);
		
		//Das Zeitpanel für den Endzeitpunkt:
		toDateField.setBackground(hintergrundfarbe);
		toDateField.setDate(new Date());
		
		toDateField.setBounds(420, 70, 90, 18);
		this.add(toDateField);
		
		//Button zum aktualisieren
		refreshButton.setLocation(530, 70);
		this.add(refreshButton);
		
		statusLabel.setText("[Bitte wählen Sie 'aktualisieren' zur Auswertung]");
		statusLabel.setForeground(Color.black);
		statusLabel.setFont(font2);
		statusLabel.setBounds(15, 94, 625, 18);
		this.add(statusLabel);
		
		resultLabel.setForeground(Color.black);
		resultLabel.setFont(font2);
		resultLabel.setBounds(15, 118, 625, 18);
		resultLabel.setVisible(false);
		this.add(resultLabel);
		
		//Erläuterung; Wird nur ausgegeben, wenn es Zeitstempel-Übersignaturen gibt
		resultNoteLabel.setForeground(Color.darkGray);
		resultNoteLabel.setFont(font2);
		resultNoteLabel.setBounds(15, 142, 585, 18);
		resultNoteLabel.setText("Berücksichtigt werden nur Signatur-Hashwerte, für die bereits Über-Hashwerte gebildet worden sind.");
		resultNoteLabel.setVisible(false);
		this.add(resultNoteLabel);
		
		getBackButton().setLocation(15, 520);
		
		this.iconLabel.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		this.iconLabel.setNormalIconPath("gfx/pfeil.gif");
		
		this.iconLabel2.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		this.iconLabel2.setNormalIconPath("gfx/pfeil.gif");
		
		this.refreshButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		this.refreshButton.setIconKey("gfx/b_aktualisieren_off.gif");
		this.refreshButton.setRolloverKey("gfx/b_aktualisieren_on.gif");
		
		ButtonListener buttonListener = new ButtonListener();
		refreshButton.addActionListener(buttonListener);
	}
	
	/**
	 * Aktualisiert den Titel.
	 */
	@Override
	public void onShow() {
		// Recomputed on every show, because the current client may differ from the one present
		// when onOpen ran.
		statisticsTitle.setText("Signatur-Statistik für den Mandanten '" + this.getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName() + "':");
	}
	
	/**
	 * Ermittelt beim Server die Anzahl der Signatur-Hashwerte und der
	 * Zeitstempel-Übersignaturen im gewählten Zeitraum und zeigt sie an.
	 */
	final void loadStatistics() {
		// Cleared first so a previous result is not left standing while the request runs or after
		// it fails.
		statusLabel.setText("");
		Cursor oldCursor = this.getCursor();
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		try{
			//Start- und Endzeitpunkte holen.
			Date start = fromDateField.getDate();
			Date end = toDateField.getDate();
			
			//Mandanten für die Signatur-Anzahl ermitteln
			Org org = this.getController().getOrg();
			
			//Distinct
			Boolean distinct = Boolean.TRUE;
			
			//HashCount-Request erstellen:
			OrgSigHashCountRequest countRequest = new OrgSigHashCountRequest(org.getId(), start, end, distinct);
			
			//Anzahl der gefundenen Hashwerte holen.
			ScheduledJobResponse licenceStatus = getController().loadSigHashCount(countRequest);
			// The labels change only on status code 0; a null or failed response leaves the status
			// label empty and the result labels as they were, with no message shown.
			if(null != licenceStatus && 0 == licenceStatus.getStatusCode()) {
				
				// Only the day is shown, so a range within one day prints the same date twice, for
				// example 01.03.2024 - 01.03.2024.
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
				
				statusLabel.setText("Es gibt " + licenceStatus.getScheduleId() + " "
										  + "Signatur-Hashwerte für den Mandanten '"
										  + org.getName() + "' im Zeitraum "
										  + sdf.format(start) + " - "
										  + sdf.format(end));
				
				resultLabel.setText("Es gibt " + licenceStatus.getPriority() + " "
						  + "Zeitstempel-Übersignaturen für den Mandanten '"
						  + org.getName() + "' im Zeitraum "
						  + sdf.format(start) + " - "
						  + sdf.format(end));
				
				//Zusatzinformation anzeigen
				resultLabel.setVisible(true);
				// The note is shown together with the timestamp count because that count only
				// covers hashes that already have over-hashes.
				resultNoteLabel.setVisible(true);
			}
		}catch(ParseException pe) {
			// Reached when a date picker cannot parse its input; no request is sent in that case.
			MessageDialog dlg = new MessageDialog((Frame)getWindow(), "Die Zeitvorgaben konnten nicht evaluiert werden: " + pe);
			dlg.setVisible(true);
			
		}
		
		// Restored after both success and ParseException, but any other exception skips this line
		// and leaves the wait cursor set.
		this.setCursor(oldCursor);
	}
	
	/**
	 * Weiter ist auf diesem Panel immer möglich.
	 * @return immer true
	 */
	@Override
	public boolean isNextEnabled() {
		return true;
	}
	
	/**
	 * Liefert den Dialog-Controller
	 * @return Controller
	 */
	public AdminDialogFactory getController() {
		return (AdminDialogFactory)super.getProcessMgr();
	}
	
	/**
	 * Behandelt die Aktualisieren-Buttons-Events, indem einfach Daten
	 * neu angezeigt werden.
	 */
	class ButtonListener implements ActionListener {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Only the refresh button is registered, so this check only filters out other sources.
			if(e.getSource() == refreshButton) {
				loadStatistics();
			}
		}
	}
}
