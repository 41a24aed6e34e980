/*
 * Prepares a wizard's dossiers for signing, hands their records to the signer on a background
 * thread, then writes the resulting signatures to disk. onOpen builds a fixed-position layout.
 * onShow reads the options, hashes each page into a per-dossier protocol text and flattens
 * protocol and page records into signatureRecords, optionally starting signing itself.
 * startSigning runs SignThread, which calls the signer and on success queues SignatureWriter on
 * the Swing event thread. SignatureWriter writes each protocol file and signature, updates
 * progress, appends a summary row and clears the records, so onShow must run again before another
 * pass.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class SigningPanel extends TitledWizardPanel {

	public SigningPanel() {
		super();
	}

	/**
	 * Shown while onShow prepares records and while SignatureWriter writes files; defaultCursor3
	 * restores the normal cursor afterwards.
	 */
	private Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	private Cursor defaultCursor3 = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	private String signatureReason;
	/**
	 * Flattened signing input built by onShow: for each dossier, its generated protocol record
	 * followed by its page records. It is cleared after writing, so a later startSigning finds
	 * zero records.
	 */
	private SignatureRecord[] signatureRecords;
	/**
	 * Created only when documents are yielded as streams. It holds every FileInputStream opened in
	 * onShow so SignThread can close them after signing, and SignThread then resets it to null.
	 */
	private List<InputStream> inputStreams;
	/**
	 * Number of dossiers that already reported themselves signed when onShow prepared them; shown
	 * in the estimate line and written as the last field of the protocol row.
	 */
	private int dossiersMarked;
	private int totalDossiers;
	/**
	 * Copied from the options in onShow; when true, SignThread unlocks dossier selection for the
	 * signer call and locks it again in its finally block.
	 */
	private boolean dossierLocked;
	/**
	 * When true, the signing error dialog inserts an extra message into its first line.
	 */
	private boolean showHint;
	
	private javax.swing.JLabel signerLabel = new JLabel();
	private javax.swing.JLabel statusLabel = new JLabel();
	private javax.swing.JLabel progressTitleLabel = new JLabel();
	private javax.swing.JPanel progressPanel = new JPanel();
	private TitledBorder progressBorder;
	private javax.swing.JLabel folderLabel = new JLabel();
	private javax.swing.JLabel folderTitleLabel = new JLabel();
	private javax.swing.JPanel infoPanel = new JPanel();
	private TitledBorder infoBorder;
	private javax.swing.JLabel dossierCountLabel = new JLabel();
	private javax.swing.JLabel pageCountTitleLabel = new JLabel();
	private javax.swing.JLabel signatureTitleLabel = new JLabel();
	private javax.swing.JLabel pageCountLabel = new JLabel();
	private javax.swing.JLabel durationTitleLabel = new JLabel();
	private javax.swing.JPanel starPanel = new JPanel();
	private IconButton starButton = new IconButton();
	private javax.swing.JLabel durationLabel = new JLabel();
	private TitledBorder starBorder;
	private javax.swing.JLabel purposeTitleLabel = new JLabel();
	private WrappedLabel purposeArea = new WrappedLabel();
	private JProgressBar signProgressBar = new JProgressBar();
	private JLabel estimateLabel = new JLabel();
	private JLabel logTitleLabel = new JLabel();
	private JLabel timestampLabel = new JLabel();
	private JLabel archiveTitleLabel = new JLabel();
	
	@Override
	public void onOpen() {
		// The layout is rebuilt on each onOpen call, and buildLayout runs the base-class onOpen
		// first.
		buildLayout();
	}
	
	/**
	 * Uses absolute positioning throughout (null layouts), so every component's bounds are
	 * hard-coded. Moving one element means adjusting the coordinates of its neighbours and its
	 * containing panel.
	 */
	private final void buildLayout() {
		super.onOpen();
		
		// One shared font instance serves the titles and labels; pageCountLabel alone gets its own
		// equal instance.
		Font font = new Font ("Dialog", Font.PLAIN, 14);

		Border progressEmpty = BorderFactory.createLineBorder(Color.lightGray, 1);
		progressBorder = new TitledBorder(progressEmpty, getProcessMgr().lookupMessage(24080000));
		progressBorder.setTitleFont(font);

		Border infoEmpty = BorderFactory.createLineBorder(Color.lightGray, 1);
		infoBorder = new TitledBorder(infoEmpty, getProcessMgr().lookupMessage(24080000));
		infoBorder.setTitleFont(font);
		
		Border starEmpty = BorderFactory.createLineBorder(Color.lightGray, 1);
		starBorder = new TitledBorder(starEmpty, getProcessMgr().lookupMessage(24020003));
		starBorder.setTitleFont(font);
		
		// With a null layout, the setBounds values below are the final positions within an 838 by
		// 768 area.
		this.setLayout(null);
		this.setBackground(Color.white);
		this.setSize(838, 768);
		
		signerLabel.setForeground(Color.black);
		signerLabel.setBorder(null);
		signerLabel.setOpaque(false);
		signerLabel.setRequestFocusEnabled(true);
		signerLabel.setIconTextGap(4);
		signerLabel.setText(getProcessMgr().lookupMessage(24080002) + ":");
		signerLabel.setBounds(22, 57, 172, 20);
		signerLabel.setFont(font);
		
		statusLabel.setBounds(270, 57, 200, 20);
		statusLabel.setText(getProcessMgr().lookupMessage(24080003));
		statusLabel.setIconTextGap(4);
		statusLabel.setRequestFocusEnabled(true);
		statusLabel.setToolTipText("");
		statusLabel.setOpaque(false);
		statusLabel.setBorder(null);
		statusLabel.setForeground(Color.black);
		statusLabel.setFont(font);
		
		progressTitleLabel.setForeground(Color.black);
		progressTitleLabel.setBorder(null);
		progressTitleLabel.setOpaque(false);
		progressTitleLabel.setRequestFocusEnabled(true);
		progressTitleLabel.setIconTextGap(4);
		progressTitleLabel.setText(getProcessMgr().lookupMessage(24080004) + ":");
		progressTitleLabel.setBounds(22, 27, 172, 20);
		progressTitleLabel.setFont(font);
		
		progressPanel.setLayout(null);
		progressPanel.setBounds(7, 400, 795, 181);
		progressPanel.setBackground(Color.white);
		progressPanel.setBorder(progressBorder);

		folderLabel.setBounds(270, 17, 510, 20);
		folderLabel.setText("...");
		folderLabel.setIconTextGap(4);
		folderLabel.setRequestFocusEnabled(true);
		folderLabel.setOpaque(false);
		folderLabel.setBorder(null);
		folderLabel.setForeground(Color.black);
		folderLabel.setFont(font);
		
		folderTitleLabel.setForeground(Color.black);
		folderTitleLabel.setBorder(null);
		folderTitleLabel.setOpaque(false);
		folderTitleLabel.setRequestFocusEnabled(true);
		folderTitleLabel.setIconTextGap(4);
		folderTitleLabel.setText(getProcessMgr().lookupMessage(24070003) + ":");
		folderTitleLabel.setBounds(13, 17, 174, 20);
		folderTitleLabel.setFont(font);

		infoPanel.setBackground(Color.white);
		infoPanel.setBorder(infoBorder);
		infoPanel.setBounds(7, 37, 795, 80);
		
		infoPanel.setLayout(null);
		dossierCountLabel.setForeground(Color.black);
		dossierCountLabel.setBorder(null);
		dossierCountLabel.setOpaque(false);
		dossierCountLabel.setRequestFocusEnabled(true);
		dossierCountLabel.setIconTextGap(4);
		dossierCountLabel.setText("...");
		dossierCountLabel.setBounds(270, 36, 200, 20);
		dossierCountLabel.setFont(font);
		pageCountTitleLabel.setBounds(13, 36, 174, 20);
		pageCountTitleLabel.setText(getProcessMgr().lookupMessage(24080005) + ":");
		pageCountTitleLabel.setIconTextGap(4);
		pageCountTitleLabel.setRequestFocusEnabled(true);
		pageCountTitleLabel.setOpaque(false);
		pageCountTitleLabel.setBorder(null);
		pageCountTitleLabel.setForeground(Color.black);
		pageCountTitleLabel.setFont(font);
		
		signatureTitleLabel.setForeground(Color.black);
		signatureTitleLabel.setBorder(null);
		signatureTitleLabel.setOpaque(false);
		signatureTitleLabel.setRequestFocusEnabled(true);
		signatureTitleLabel.setIconTextGap(4);
		signatureTitleLabel.setText(AbstractScreen.formatMessage(
			24010007, getWizard().getDossierLabel(0)) + ": ");
		signatureTitleLabel.setBounds(13, 55, 174, 20);
		signatureTitleLabel.setFont(font);
		
		pageCountLabel.setBounds(270, 55, 200, 20);
		pageCountLabel.setText("...");
		pageCountLabel.setIconTextGap(4);
		pageCountLabel.setRequestFocusEnabled(true);
		pageCountLabel.setOpaque(false);
		pageCountLabel.setBorder(null);
		pageCountLabel.setForeground(Color.black);
		pageCountLabel.setFont(new Font ("Dialog", Font.PLAIN, 14));
		
		durationTitleLabel.setForeground(Color.black);
		durationTitleLabel.setBorder(null);
		durationTitleLabel.setOpaque(false);
		durationTitleLabel.setRequestFocusEnabled(true);
		durationTitleLabel.setIconTextGap(4);
		durationTitleLabel.setText(getProcessMgr().lookupMessage(24080006) + ":");
		durationTitleLabel.setBounds(14, 95, 234, 20);
		durationTitleLabel.setFont(font);
		
		starPanel.setBorder(starBorder);
		starPanel.setBackground(Color.white);
		starPanel.setBounds(7, 122, 795, 139);
		starPanel.setLayout(null);
		
		// Star
		getProcessMgr().getSignerContext().getHandler().applyButtonImagesSized(
			"gfx/b_mas_sig_star_off.gif",
			"gfx/b_mas_sig_star_on.gif",
			this.starButton,
			CertificateMessages.getMessage(91000106),
			200);
		
		this.starButton.setLocation(500, 95);
		// Clicks go through StartSigningListener, which calls triggerSigning only when the source
		// is this button.
		this.starButton.addActionListener(new StartSigningListener());
		
		durationLabel.setForeground(Color.black);
		durationLabel.setBorder(null);
		durationLabel.setText("...");
		durationLabel.setBounds(270, 95, 200, 20);
		durationLabel.setFont(font);
		
		purposeTitleLabel.setBounds(13, 17, 234, 20);
		purposeTitleLabel.setText(getProcessMgr().lookupMessage(24020009) + ":");
		purposeTitleLabel.setIconTextGap(4);
		purposeTitleLabel.setRequestFocusEnabled(true);
		purposeTitleLabel.setOpaque(false);
		purposeTitleLabel.setBorder(null);
		purposeTitleLabel.setForeground(Color.black);
		purposeTitleLabel.setFont(font);
		
		purposeArea.setText("..");
		purposeArea.setBounds(13, 36, 751, 50);
		purposeArea.setFont(font);
		
		// The archive process registry supplies its own panel
		ArchiveProcessRegistry archiveProcessRegistry =
			(ArchiveProcessRegistry)getProcessMgr().getOwner();
		// The registry's panel is added hidden and first. In Swing's z-order the earliest-added
		// child paints on top, so when startSigning shows it, it covers whatever it overlaps of
		// the star and progress panels between y 227 and 685.
		JPanel signPanel = archiveProcessRegistry.getPanel();
		signPanel.setBackground(Color.WHITE);
		signPanel.setVisible(false);
		signPanel.setBounds(0, 227, 795, 458);
		signPanel.setLayout(null);
		this.add(signPanel, null);
		
		// The bar's text is the count of records written so far, starting at 0; SignatureWriter
		// sets its maximum to the record count.
		signProgressBar.setString("0");
		signProgressBar.setStringPainted(true);
		signProgressBar.setBounds(270, 27, 278, 23);

		estimateLabel.setFont(font);
		estimateLabel.setForeground(Color.black);
		estimateLabel.setBorder(null);
		estimateLabel.setOpaque(false);
		estimateLabel.setToolTipText("");
		estimateLabel.setRequestFocusEnabled(true);
		estimateLabel.setIconTextGap(4);
		estimateLabel.setText(".");
		estimateLabel.setBounds(270, 88, 388, 20);
		
		logTitleLabel.setFont(font);
		logTitleLabel.setBounds(22, 88, 172, 20);
		logTitleLabel.setText(getProcessMgr().lookupMessage(24020010));
		logTitleLabel.setIconTextGap(4);
		logTitleLabel.setRequestFocusEnabled(true);
		logTitleLabel.setOpaque(false);
		logTitleLabel.setBorder(null);
		logTitleLabel.setForeground(Color.black);
		
		timestampLabel.setFont(font);
		timestampLabel.setForeground(Color.black);
		timestampLabel.setBorder(null);
		timestampLabel.setOpaque(false);
		timestampLabel.setToolTipText("");
		timestampLabel.setRequestFocusEnabled(true);
		timestampLabel.setIconTextGap(4);
		timestampLabel.setText(".");
		timestampLabel.setBounds(270, 118, 397, 20);
		
		archiveTitleLabel.setFont(font);
		archiveTitleLabel.setBounds(22, 118, 172, 20);
		archiveTitleLabel.setText(getProcessMgr().lookupMessage(24020011));
		archiveTitleLabel.setIconTextGap(4);
		archiveTitleLabel.setRequestFocusEnabled(true);
		archiveTitleLabel.setOpaque(false);
		archiveTitleLabel.setBorder(null);
		archiveTitleLabel.setForeground(Color.black);
		
		// Layout group box
		infoPanel.add(folderTitleLabel, null);
		infoPanel.add(folderLabel, null);
		infoPanel.add(pageCountTitleLabel, null);
		infoPanel.add(dossierCountLabel, null);
		infoPanel.add(signatureTitleLabel, null);
		infoPanel.add(pageCountLabel, null);
		
		// Layout purpose panel
		this.add(starPanel, null);

		this.getProcessMgr().getSignerContext().getHandler();
		
		// Purpose area
		starPanel.add(purposeArea, null);
		starPanel.add(purposeTitleLabel, null);
		starPanel.add(starButton, null);
		starPanel.add(durationLabel, null);
		starPanel.add(durationTitleLabel, null);
		
		// Layout progress panel
		this.add(progressPanel, null);
		
		// General info
		this.add(infoPanel, null);

		// Progress
		progressPanel.add(progressTitleLabel, null);
		progressPanel.add(signerLabel, null);
		progressPanel.add(statusLabel, null);
		progressPanel.add(signProgressBar, null);
		
		progressPanel.add(logTitleLabel, null);
		progressPanel.add(estimateLabel, null);
		progressPanel.add(archiveTitleLabel, null);
		progressPanel.add(timestampLabel, null);
	}

	@Override
	public void onShow() {
		// Saves the current cursor so it can be restored once preparation finishes.
		Cursor oldCursor = this.getCursor();
		this.setCursor (waitCursor);
		
		// The progress panel and the Next button stay hidden until SignatureWriter has written the
		// signatures.
		this.progressPanel.setVisible(false);
		this.setNextVisible(false);
		this.backButton.setBounds(28, 690, 200, 20);
		this.nextButton.setBounds(595, 690, 200, 20);
		
		// Back is only offered when documents are not yielded as streams
		SecArchiveOptions options = (SecArchiveOptions)
			getProcessMgr().getSignerContext().getOptions();
		this.backButton.setVisible(! options.isYieldStreamsToSecSigner());
		
		dossierLocked = options.isDisableSelectWhenSigning();
		showHint = options.isErrorMessageIncludesDeletion();
		// Milliseconds per record, used for the duration estimate further down.
		int millisPerEstimate = options.getMillisPerSigEstimate();
		
		final boolean unix = options.isNewlineUnix();
		// Line separator used inside the generated protocol text, so protocol files end their
		// lines with LF or CRLF depending on the option.
		final String newLine = unix ? "\n" : "\r\n";
		Logger.logInfo("Unix newline: " + unix);
		
		folderLabel.setText(getWizard().getFolder().getAbsolutePath());
		dossierCountLabel.setText(
			Integer.toString(
				getWizard().getDossiers().length));
		
		// Without a signature reason nothing is prepared: the error dialog and showMessage are
		// shown, and onShow returns before any records are built.
		try {
			signatureReason = getWizard().getSignatureReason();
		} catch (SecSignerException we) {
			Logger.logException(we);
			
			getProcessMgr().getContentView().getDialogFactory().
				createDefaultPasswordDialog(
					getWindow(), getProcessMgr().lookupMessage(24020012)). setVisible(true);
			
			// Abort
			showMessage(we.getMessage());
			return;
		}
		
		purposeArea.setText(signatureReason);
			
		// Adjust signing parameters and prepare for signing in SecSigner
		int signatureCount = 0;
		
		String hashAlgorithm = options.getHashAlgorithm();
		boolean rsaPss = options.isRsaPssPadding();
		// When true, page bytes are swapped for file streams below; the back button was already
		// hidden above for this case.
		boolean hackStreams = options.isYieldStreamsToSecSigner();
		if (hackStreams) this.inputStreams = new ArrayList<InputStream>();
		
		List<SignatureRecord> signatureList =
			new ArrayList<SignatureRecord>();
		
		SignedFile[] signedFiles = getWizard().getDossiers();
		this.dossiersMarked = 0;
		// dossiersMarked is reset and totalDossiers reassigned on each onShow, so a repeated visit
		// does not accumulate counts.
		this.totalDossiers = signedFiles.length;
		
		for (int i = 0; i < signedFiles.length; i++) {
			Logger.logTrace("Preparing dossier " + i + " for signing.");
			// A dossier counts as marked when it already reports itself signed.
			if (signedFiles[i].isSigned()) {
				dossiersMarked++;
			}
			String dossierName = signedFiles[i].getFile().getName();
			SignatureRecord[] singedFileParts =
				signedFiles[i].getRecords();
			int fileCount = singedFileParts.length;
			// signatureCount sums page records only. The protocol record added per dossier is not
			// included, so pageCountLabel and the duration estimate exclude it.
			signatureCount += fileCount;
			StringBuilder sb = new StringBuilder();
			
			// Protocol text header, one key=value per line: dossier folder name, page count,
			// signature reason and the digest name for the page lines that follow.
			sb.append("vorgangsnummer=" + dossierName + newLine);
			sb.append("anzahlseiten=" + fileCount + newLine);
			sb.append("signaturzweck=" + signatureReason + newLine);
			sb.append("hashverfahren=SHA-256" + newLine);
			
			for (int j = 0; j < fileCount; j++) {
				Logger.logTrace("Preparing page " + j +
					" dossier " + i + " for signing.");
				
				SignatureRecord rcd = singedFileParts[j];
				String docName = rcd.getDocumentFileName();
				File file = new File(docName);
				
				// The SHA-256 digest is taken from the record's byte document before the stream
				// replacement below sets that document to null; reordering these steps would lose
				// the bytes to hash.
				Sha256Digest sha = new Sha256Digest();
				sha.update(rcd.getDocument());
				// Each page adds a line made of its bare file name, an equals sign and the hex
				// digest, for example page1.tif= followed by the hex string.
				sb.append(file.getName() +
					"=" + HexUtil.toHex(sha.doFinal()) + newLine);
				
				// The signer's hash algorithm and PSS padding flag come from the options; the
				// protocol lines above always use SHA-256.
				rcd.setHashAlgorithm(hashAlgorithm);
				rcd.setPssPadding(rsaPss);
				
				// Replacement happens only when streaming is enabled, the record has no stream yet
				// and its file name exists on disk; otherwise the record keeps its byte array.
				if (hackStreams &&
						rcd.isInputStreamNull() && null != docName && new File(docName).exists()) {
					try {
						Logger.logTrace("Replacing document '" + docName + "' with stream.");
						FileInputStream fis = new FileInputStream(docName);
						// The stream is remembered so SignThread can close it after the signer
						// returns.
						this.inputStreams.add(fis);
						rcd.setDocumentStream(fis);
						rcd.setDocument(null);
					}
					catch (FileNotFoundException fnfe) {
						// A file that cannot be opened is logged and the record keeps its bytes,
						// so preparation continues.
						Logger.logError("Could not replace document '" + docName + "' with stream: " + fnfe);
					}
				}
			}
			
			// Append signature protocol file
			Logger.logTrace("Adding signature protocoll for signing.");
			// One protocol record per dossier, stored as signaturprotokoll.txt inside the dossier
			// folder. SignatureWriter recognises it by exactly this file name and writes its text
			// to disk before its signature.
			SignatureRecord protocolRec = new SignatureRecord();
			protocolRec.setDocumentFileName(
				new File(signedFiles[i].
					getFile(), "signaturprotokoll.txt").getAbsolutePath());
			protocolRec.setDocumentUrl(dossierName + "_signaturprotokoll.txt");
			// Encoded with the platform default charset, since getBytes is called without an
			// argument.
			protocolRec.setDocument(sb.toString().getBytes());
			protocolRec.setDocumentType(SecSignerConstants.SIGNDATATYPE_PLAINTEXT);
			
			protocolRec.setHashAlgorithm(hashAlgorithm);
			protocolRec.setPssPadding(rsaPss);
			
			// The protocol goes before the pages. Two dossiers with 3 and 2 pages give seven
			// records P1 a1 a2 a3 P2 b1 b2, while pageCountLabel shows 5.
			signatureList.add(protocolRec);
			
			// Add regular
			signatureList.addAll(Arrays.asList(singedFileParts));
		}
		
		pageCountLabel.setText(Integer.toString(signatureCount));
		
		signatureRecords =
			signatureList.toArray(new SignatureRecord[0]);
		
		// Estimate duration
		int secends = millisPerEstimate * signatureCount / 1000;
		durationLabel.setText(formatDuration(secends));

		setCursor (oldCursor);
		
		starButton.requestFocus();
		
		// Start signing automatically
		if (options.isAutoStartSecSigner()) {
			startSigning();
		}
	}
	
	/**
	 * Formats whole seconds as minutes:seconds, pads the seconds to two digits, then appends a
	 * space and a message text. 125 gives 2:05 plus that text; minutes are not capped, so 3600
	 * gives 60:00.
	 */
	protected String formatDuration(long seconds) {
		long min = seconds / 60;
		String sec = Long.toString(seconds % 60);
		if (sec.length() < 2) sec = '0' + sec;
		StringBuilder sb = new StringBuilder();
		sb.append(min + ":" + sec + " ");
		sb.append(getProcessMgr().lookupMessage(10340013));
		return sb.toString();
	}
	
	/**
	 * Disables back navigation and hides the star button for the signing pass; SignThread's
	 * finally block re-enables back, and its error path shows the star button again.
	 */
	private final void startSigning() {
		Logger.logTrace("Start signing...");
		
		backButton.setEnabled(false);
		starButton.setVisible(false);
		// Shrinking the star panel from 139 to 100 pixels high makes it end at y 222, just above
		// the sign panel at y 227; SignThread restores 139 afterwards.
		starPanel.setBounds(7, 122, 795, 100);
		
		// Here the archive process registry shows the sign panel
		ArchiveProcessRegistry archiveProcessRegistry =
			(ArchiveProcessRegistry)getProcessMgr().getOwner();
		JPanel signPanel = archiveProcessRegistry.getPanel();
		signPanel.setVisible(true);

		// A null array, as after a completed write pass, counts as zero records, so nothing starts
		// and only a log line is written.
		int rcdCount = null == this.signatureRecords ? 0 : this.signatureRecords.length;
		Logger.logTrace("There are " + rcdCount + " pages to be signed");
		
		if (rcdCount > 0) {
			SecSigner signer =
				archiveProcessRegistry.getSigner();

			Runtime runtime = Runtime.getRuntime();

			Logger.logInfo("System: total memory    : " + runtime.totalMemory() / 1024000 + " MB");
			Logger.logInfo("System: free memory     : " + runtime.freeMemory() / 1024000 + " MB");
			Logger.logInfo("System: max java memory : " + runtime.maxMemory() / 1024000 + " MB");

			Logger.logInfo("Starting sign thread");
			// The signer call runs off the Swing event thread so the UI thread is not blocked
			// while it works; the SignThread instance serves as the Runnable of a new Thread.
			new Thread(new SignThread(this.signatureRecords, signPanel, signer, this)).start();
		}
		else {
			Logger.logInfo("There are no pages to be signed");
		}
	}

	/**
	 * Package-level entry that the star button listener uses to start signing.
	 */
	final void triggerSigning() {
		startSigning();
	}
	
	class StartSigningListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Only the star button triggers signing; events from other sources are ignored.
			if (e.getSource().equals(starButton)) {
				triggerSigning();
			}
		}
	}
	
	/**
	 * Runs the signer call for one signing pass and schedules all follow-up UI work through
	 * SwingUtilities.invokeLater.
	 */
	class SignThread extends Thread {
		private SignatureRecord[] signatureRecords;
		private JPanel signPanel;
		private SecSigner signer;
		/**
		 * The panel that started this pass; SignatureWriter uses it for duration formatting.
		 */
		private SigningPanel owner;
		
		public SignThread (
				SignatureRecord[] signatureRecords,
				JPanel signPanel,
				SecSigner signer,
				SigningPanel owner) {
			this.signatureRecords = signatureRecords;
			this.signer = signer;
			this.signPanel = signPanel;
			this.owner = owner;
		}
		
		@Override
		public void run() {
			Logger.logTrace("Sign thread has started.");
			
			// Dossier selection is unlocked while the signer runs and relocked in finally,
			// whatever the outcome.
			if (dossierLocked) {
				getWizard().setDossierLocked(false);
			}
			
			try {
				Logger.logTrace("Sign thread calls SecSigner.");
				// Only the records and the trailing true flag carry values; the other four
				// arguments are null. SignatureWriter then reads getSignature from these same
				// record objects.
				signer.sign(
					signatureRecords, (byte[][])null,
					(byte[])null, (byte[])null, (byte[][])null, true);
				
				// After signing, every stream opened in onShow is closed. A failing close is
				// logged and the rest still close; the list is then dropped and the log reports
				// how many closed.
				if (null != inputStreams) {
					int count = 0;
					for (InputStream is: inputStreams) {
						try {
							is.close();
							count++;
						}
						catch (IOException ioe) {
							Logger.logError("Could not close input stream: " + ioe);
						}
					}
					inputStreams = null;
					Logger.logInfo("Closed " + count + " input streams after signing.");
				}

				Logger.logInfo("Start writing signatures to file system.");
				// File writing is queued on the event thread because SignatureWriter updates
				// labels, the progress bar and dialogs as it goes.
				SwingUtilities.invokeLater(new SignatureWriter(this.signatureRecords, this.owner));
			} catch (final SecSignerException e) {
				Logger.logException(e);
				
				// Status 602 is treated as a timeout and replaced by a wizard text; any other
				// status shows the exception's own message.
				boolean timeOut = e.getStatus() == 602;
				
				String totalMessage;
				if (timeOut) {
					totalMessage = getWizard().getText(24020014);
				}
				else {
					totalMessage = e.getMessage();
				}
				final String total = totalMessage;
				
				Logger.logTrace("Detailed message will be shon in separate dialog: " + total);
				
				// The error dialog and the re-shown star button are set on the event thread, so
				// the user can start signing again; the status label is set after the dialog call.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setCursor(defaultCursor3);
						starButton.setVisible(true);
						
						StringBuilder sb = new StringBuilder();

						String hint = showHint ? getProcessMgr().lookupMessage(24020028) : "";

						// Message layout: the first part comes from 24020027 with the optional
						// hint inserted, then 24020015, then the detail text.
						sb.append(AbstractScreen.formatMessage(24020027, hint));
						sb.append(getProcessMgr().lookupMessage(24020015));

						sb.append(total);
						
						getProcessMgr().getContentView().getDialogFactory().
							createDefaultPasswordDialog(getWindow(),
								sb.toString()).setVisible(true);
						
						Logger.logTrace("Detailed message has been confirmed by user.");
						statusLabel.setText(getProcessMgr().lookupMessage(24020024));
					}
				});
				// Returning here still runs the finally block, so relocking and hiding the sign
				// panel happen on failure too; SignatureWriter is not scheduled.
				return;
			}
			finally {
				// Back stays enabled after the pass only when the streaming option is set.
				backButton.setEnabled(((SecArchiveOptions)
					getProcessMgr().getSignerContext().getOptions()).isYieldStreamsToSecSigner());
				
				if (dossierLocked) {
					getWizard().setDossierLocked(true);
				}
				
				Logger.logTrace("Hide SecSigner panel.");
				
				// Events queued with invokeLater run in order, so on success this runs after the
				// SignatureWriter queued earlier, and the sign panel is hidden only once writing
				// has completed.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						starPanel.setBounds(7, 122, 795, 139);
						signPanel.setVisible(false);
						Logger.logTrace("SecSigner panel has been hidden.");
					}
				});
			}
		}
	}
	
	/**
	 * Runs on the event thread after a successful signer call. It writes protocol texts and
	 * signature files for every record, then records the timing and the protocol summary row.
	 */
	class SignatureWriter implements Runnable {
		private SignatureRecord[] signatureRecords;
		private SigningPanel owner;
		
		public SignatureWriter(
				SignatureRecord[] signatureRecords,
				SigningPanel owner) {
			this.signatureRecords = signatureRecords;
			this.owner = owner;
		}
		
		@Override
		public void run() {
			setCursor(waitCursor);
			
			String sigString;
			progressPanel.setVisible (true);
			getBackButton().setVisible(false);
			
			SecArchiveOptions options = (SecArchiveOptions)
				getProcessMgr().getSignerContext().getOptions();
			
			// One progress step per record, protocol records included, so two dossiers with 3 and
			// 2 pages fill the bar in 7 steps.
			signProgressBar.setMaximum(this.signatureRecords.length);
			String outputFilename;
			boolean abandon = false;
			
			for (int i = 0; i < this.signatureRecords.length; i++) {
				SignatureRecord currentRecord =
					this.signatureRecords[i];
				
				byte[] signature = currentRecord.getSignature();
				outputFilename =
					currentRecord.getDocumentFileName();
				
				File file = new File(outputFilename);
				
				// Write protocol file
				boolean protocolFile = "signaturprotokoll.txt".equals(file.getName());
				// Protocol records are recognised purely by the file name signaturprotokoll.txt.
				// Their generated text is written before the signature, and a write failure stops
				// the whole loop.
				if (protocolFile) {
					try {
						FileOutputStream fos = new
							FileOutputStream(file);
						fos.write(currentRecord.getDocument());
						fos.close();
					}
					catch (Exception e) {
						Logger.logException(e);
						
						sigString = e.getMessage();
						getProcessMgr().getContentView().
							getDialogFactory().createDefaultPasswordDialog(
							getWindow(),
							getProcessMgr().lookupMessage(24020020) + (null == sigString ? "" + e : sigString)).
								setVisible(true);
						
						statusLabel.setText("Fehler");
						abandon = true;
						
						break;
					}
				}
				
				// Each signature goes beside its document, named by stripExtension plus .pkcs7, so
				// protocol records also get a signature file.
				String newString =
					EnvPathUtils.stripExtension(outputFilename)
						+ ".pkcs7";
				
				// Write signature file
				String tmpFilename = null;
				// With the option set, the signature is first written to a .pkcs7.temp file and
				// moved to its final name once fully written, so the final name only appears after
				// the write has completed.
				boolean tempSigFirst = options.isTempSignatureFileFirst();
				
				if (tempSigFirst) {
					tmpFilename = newString + ".temp";
				}

				try {
					FileOutputStream fos = new
						FileOutputStream(tempSigFirst ? tmpFilename : newString);
					fos.write(signature);
					fos.close();

					// Move the completed temp signature file now
					if (tempSigFirst) {
						FileUtils.moveFile(
							new File(tmpFilename),
							new File(newString));
					}

					// Update progress
					signProgressBar.setString(Integer.toString(i + 1));
					// Progress advances only after a signature file has been fully written and, if
					// needed, moved.
					signProgressBar.setValue(i + 1);
				} catch (Exception e) {
					Logger.logException(e);
					
					sigString = e.getMessage();
					getProcessMgr().getContentView().
						getDialogFactory().createDefaultPasswordDialog(
						getWindow(),
						getProcessMgr().lookupMessage(24020021) + (null == sigString ? "" + e : sigString)).
							setVisible(true);
					
					statusLabel.setText(getProcessMgr().lookupMessage(24020024));
					abandon = true;
					
					break;
				}
			}

			// OK is shown only when every record was written; otherwise the status set in the
			// catch remains.
			if (! abandon) {
				statusLabel.setText("OK");
			}
			
			// Record total signing duration
			final Date startTime = getWizard().getStartTime();
			final long begin = startTime.getTime();
			final long end = System.currentTimeMillis();
			// Duration runs from the wizard's start time to now, so it covers the whole span since
			// getStartTime, not only this loop.
			final long duration = end - begin;
			
			// Example: 95000 ms gives formatDuration(95), that is 1:35 plus the unit text,
			// followed by a comma and the marked-dossier message.
			estimateLabel.setText(this.owner.formatDuration(duration / 1000) +
				", " +
				AbstractScreen.formatMessage(24080007, "" + dossiersMarked));
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z");
			
			// Record finish
			timestampLabel.setText(dateFormat.format(new Date()));
			getWizard().finishSigning();
			
			// Write the protocol
			String startDate;
			String startTimeStamp;
			String endTimeStamp;
			String exportProtocolRow;
			
			SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd.MM.yyyy");
			SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm:ss");
			startDate = dateFormat1.format(startTime);
			startTimeStamp = dateFormat2.format(startTime);
			endTimeStamp = dateFormat2.format(new Date());
			// Semicolon-separated row with these fields: start date, start time, end time, whole
			// seconds, total dossiers, record count including protocol records, and marked
			// dossiers. For 95 seconds, 2 dossiers, 7 records and 1 marked, the tail reads
			// ;95;2;7;1.
			exportProtocolRow =
				startDate + ';' +
					startTimeStamp + ';' + endTimeStamp + ';' + ((end - begin) / 1000) +
					';' + totalDossiers + ';' + signatureRecords.length + ';' + dossiersMarked;
			getWizard().appendProtocolLine(exportProtocolRow);
			
			// Free used memory
			SigningPanel.this.signatureRecords = null;
			// The panel's record array was cleared just before, and now the wizard's dossiers are
			// cleared too. This writer keeps its own array reference, which the row above already
			// used. A later startSigning without a new onShow finds no records.
			getWizard().setDossiers(null);
			System.gc();
			
			setCursor(defaultCursor3);
			// Next becomes visible only here, at the end of a successful pass.
			setNextVisible(true);
			getNextButton().requestFocus();
		}
	}
}
