/*
 * Runs the OCSP revocation check for a signature, or for a single certificate, on a background
 * thread and shows the outcome. onShow picks what to check: the parsed signature, else the signer
 * of supplied timestamp bytes, else the only certificate from getSignatureFields, and then starts
 * OcspCheckThread. The thread works out the signer and a signing time, builds the certificate
 * chain with the default validator, queries OCSP for each certificate against its issuer and
 * pushes label, icon and HTML detail updates to the Swing thread with invokeAndWait. Responses are
 * stored in the model and the first is kept for the save button. In automatic mode the thread
 * walks every signature and signer before leaving the page, and goBack stops it through a shared
 * flag.
 */
package welroren.secsignersigg;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Dialog performing the OCSP check(s) of a signature.
 */
public class OcspPanel
	extends WizardDialog
{

	/**
	 * Set in onShow and reparsed by the thread on each automatic pass; null when only a timestamp
	 * or a certificate was supplied.
	 */
	private SignatureContainer signature;
	
	/**
	 * The certificate the user chose for the OCSP request, or {@code null} if the signer's
	 * certificate is to be used.
	 */
	private CertificateBase signerCertificate;
	
	/**
	 * The thread asynchronously running the OCSP requests.
	 */
	private OcspCheckThread ocspThread;
	
	/**
	 * If non-null, this contains the bytes of the first OcspResponse received during building the
	 * validation info (i.e.doing OCSP).
	 */
	private byte[] ocspResponseBytes;

	/**
	 * Assigned in onShow; the error dialogs, including the one in saveOcspResponse, depend on it
	 * being set first.
	 */
	private SignerApplication sessionController;

	private JLabel messageLabel = new JLabel();
	private IconButton saveButton;
    private IconButton detailsButton;
    private ImageLabel arrowLabel = new ImageLabel();
    private ImageLabel statusIconLabel = new ImageLabel();
    private JEditorPane responseTextPane = new JEditorPane();
    private JScrollPane detailsScrollPane = new JScrollPane();
    private JLabel statusLabel = new JLabel();
    private JLabel titleLabel = new JLabel();

    /**
	 * Initializes the GUI part of the OCSP dialog.
	 */
    @Override
	public void initLayout()
    {
    	super.initLayout();
        setLayout(null);
        saveButton = theme.createButtonWithFallback("gfx/b_dokument_speichern_off.gif",
        		"gfx/b_dokument_speichern_on.gif", getString(91000009), 71);
        detailsButton = theme.createButtonWithFallback("gfx/b_details_off.gif",
        		"gfx/b_details_on.gif", getString(91000008), 71);

        messageLabel.setFont(boldFont);
    	messageLabel.setBounds(15, 47, 535, 48);
    	messageLabel.setText(getString(92001000));
        add(messageLabel);

        detailsScrollPane.setViewportView(responseTextPane);
        detailsScrollPane.setBounds(15, 151, 535, 230);
        // Details pane, details button and save button start hidden; the thread reveals the
        // details button when it is done, and toggleDetails ties the save button to the pane.
        detailsScrollPane.setVisible(false);
        add(detailsScrollPane);

        responseTextPane.setFont(normalFont);
        responseTextPane.setEditable(false);
        // HTML content is needed because the thread fills the pane with an html/pre block whose
        // lines end in br tags.
        responseTextPane.setEditorKit(new HtmlEditorKit(false));
        responseTextPane.setContentType("text/html");
        statusLabel.setText(getString(92001002));
        statusLabel.setFont(boldFont);
        statusLabel.setBounds(374, 93, 220, 24);
        add(statusLabel);
        titleLabel.setFont(normalFont);
        titleLabel.setText(getString(10210003));
        titleLabel.setBounds(15, 93, 230, 24);
        add(titleLabel);
        arrowLabel.setBounds(0, 50, 13, 11);
        add(arrowLabel);

        ResourceJar loader = theme.getResources();
        detailsButton.setLocation(374, 123);
        detailsButton.setVisible(false);
        detailsButton.setMnemonic('D');
        add(detailsButton);
        saveButton.setLocation(273, 396);
        saveButton.setVisible(false);
        saveButton.setMnemonic('S');
        statusIconLabel.setBounds(354, 97, 16, 16);
        add(statusIconLabel);

        saveButton.setToolTipText(getString(91000030));

        this.arrowLabel.setIconResolver(loader);
        this.arrowLabel.setNormalIconPath("gfx/pfeil.gif");
        this.statusIconLabel.setIconResolver(loader);
        // The waiting icon stays until the thread swaps in the valid or not-valid icon.
        this.statusIconLabel.setNormalIconPath("gfx/i_waiting.gif");

        detailsButton.setMnemonic('D');
        saveButton.setMnemonic('S');

        messageLabel.setForeground(dialogForegroundColor);
        statusLabel.setForeground(dialogForegroundColor);
        titleLabel.setForeground(dialogForegroundColor);

        OcspActionHandler actionHandler = new OcspActionHandler();
        detailsButton.addActionListener(actionHandler);

        // Without this setting the save button is never added or wired, although toggleDetails
        // still flips its visibility.
        if(getProcessMgr().getContext().getSettings().isShowSaveOcspButton())
        {
        	add(saveButton);
        	saveButton.addActionListener(actionHandler);
        }
    }

    /**
     * Called on page activation. Determines the signature or certificate to check and starts
     * the thread that actually makes the OCSP request(s).
     */
    @Override
	public void onShow()
    {
    	// Read before the try so the catch block can always open its dialog.
    	this.sessionController = this.getProcessMgr().getContext();
		try
		{
			this.signature = this.getSignature().parseDocument();
			
			// Fallback order when the document has no parsed signature: the signer of the supplied
			// timestamp bytes, otherwise exactly one certificate from getSignatureFields; a null
			// array counts as 0, and 0 or several, for example 2, raise the error.
			if (null == this.signature)
			{
				byte[] timestampBytes = this.getSignature().getCertBytes();
				
				if (null != timestampBytes)
				{
					this.signerCertificate =
						new TimeStampToken(new ByteArrayInputStream(timestampBytes)).getSignerCertificate();
				}
				else
				{
					CertificateBase[] certs = this.getSignature().getSignatureFields();
					int length = (null == certs ? 0 : certs.length);
					if (1 == length)
					{
						this.signerCertificate = certs[0];
					}
					else
					{
						throw new Exception("Error: No certrificate given");
					}
				}
			}
			
			// A new thread is started on every show, and only when no exception occurred above.
			this.ocspThread = new OcspCheckThread();
			this.ocspThread.start();
		}
		catch (Exception e)
		{
			Logger.logException(e);
			
			this.sessionController.getGuiFactory().createMessageDialog(getParentWindow(), 
					getString(90000018) + e.getMessage()).setVisible(true);
			
			this.focusComponent(getForwardButton());
		}
    }
    
    /**
     * Joins the texts of the visible message and status labels, without a separator, into the
     * forward button's accessible name; the check thread calls it when it finishes.
     */
    private final void updateAccessibleName()
    {
    	StringBuilder nameBuilder = new StringBuilder();
    	
    	if (this.messageLabel.isVisible())
    	{
    		nameBuilder.append(this.messageLabel.getText());
    	}
    	
    	if (this.statusLabel.isVisible())
    	{
    		nameBuilder.append(this.statusLabel.getText());
    	}
    	
    	this.getForwardButton().getAccessibleContext().setAccessibleName(nameBuilder.toString());
    }
    
    private final SignatureModel getSignature()
    {
        return (SignatureModel) getSecSignerProcessMgr();
    }

    /**
     * Writes the first OCSP response, kept in ocspResponseBytes by the thread, under the preset
     * file name from the settings.
     */
    private final void saveOcspResponse()
    {
    	SignerApplication secSigner = this.getProcessMgr().getContext();
    	
    	try
    	{
    	    String destName = secSigner.getSettings().getFilenamePresetOcspResponse();

    	    secSigner.saveBytes(ocspResponseBytes, null, destName);
    	}
    	catch (Exception e)
    	{
			this.sessionController.getGuiFactory().createMessageDialog(getParentWindow(), 
					getString(90000006) + e.getMessage()).setVisible(true);
			
			this.focusComponent(getForwardButton());
    	}
    }   
    
    private final void toggleDetails()
    {
    	this.detailsScrollPane.setVisible(!this.detailsScrollPane.isVisible());
    	this.saveButton.setVisible(this.detailsScrollPane.isVisible());
    }
    
    /**
     * Stops the thread and then calls super.goBack().
     */
    @Override
	public void goBack()
    {
    	//Stop the thread
    	if (null != this.ocspThread)
    	{
    		// Only clears the flag: a check in progress finishes its current pass, and the thread
    		// then leaves its loop and skips finish().
    		this.ocspThread.stopChecking();
    	}
    	super.goBack();
    }
    
    /**
     * Finishes the dialog by calling super.goBack().
     */
    private final void finish()
    {
        // Calls the superclass directly, bypassing this class's goBack, so the thread that calls
        // it does not try to stop itself.
        super.goBack();
    }

    /**
     * Handles the clicks on the save and details buttons.
     */
    class OcspActionHandler
    	implements ActionListener
    {
        /**
         * Called when a button was pressed.
         * @param evt the event
         */
    	@Override
		public void actionPerformed(ActionEvent evt)
        {
        	Object source = evt.getSource();
    		if (source == saveButton)
    		{
                saveOcspResponse();
    		}
    		else if (source == detailsButton)
    		{
                toggleDetails();
    		}
        }
    }

	/**
	 * A thread to perform the OCSP request(s).
	 */
	private class OcspCheckThread
		extends Thread
	{
		/**
		 * Cleared from the Swing thread by stopChecking; the check thread reads it at each loop
		 * test and before finishing.
		 */
		private boolean running = true;

		public OcspCheckThread()
		{
			// Daemon, so a check that is still waiting never keeps the JVM alive.
			this.setDaemon(true);
		}
		
		@Override
		public void run()
		{
			SignatureModel model = getSignature();
			// Starting values that are written back through setTimeout and setLevel whenever
			// automatic checking ends or fails, so the model returns to the state it had before.
			int savedTimeout = model.getHeight(), savedLevel = model.getPageCount();
			boolean autoCheck = model.isCancelled();
			
			// Automatic mode only makes sense for the signer certificates of the document, so a
			// chosen certificate turns it off and clears the model flag.
			if (autoCheck && null != signerCertificate)
			{
				Logger.logError("Cannot perform OCSP automatically: A specific certificate has been chosen.");
				
				autoCheck = false;
				model.setAlwaysOnTop(false);
			}
			
			int sigCount;
			int iSig = 0, iSnr = 0;

			// Upper bound for iSig in the automatic loop.
			sigCount = model.getWidth(); 
			while (this.running)
			{
				if (autoCheck)
				{
					Logger.logInfo("Performing OCSP check for signature " + iSig + ", signer " + iSnr);

					// Points the model at signature iSig and signer iSnr, then reparses, so each
					// pass checks a different signer.
					model.setTimeout(iSig);
					model.setLevel(iSnr);
					try
					{
						signature = model.parseDocument();
						
						if (null == signature)
						{
							throw new ParseException("Missing signature object", 0);
						}
					}
					catch (ParseException e)
					{
						// Falls back to one manual check: it restores the saved position, reparses
						// (null if that fails too), shows the error on the Swing thread and then
						// continues in this same pass.
						Logger.logError("Cannot perform OCSP automatically: " + e);
						
						autoCheck = false;
						model.setAlwaysOnTop(false);
						
						iSig = savedTimeout;
						iSnr = savedLevel;
						
						model.setTimeout(iSig);
						model.setLevel(iSnr);
						
						try
						{
							signature = model.parseDocument();
						}
						catch (ParseException pe)
						{
							Logger.logException(pe);
							signature = null;
						}

						final String message = SecSignerPanel.getString(90000013)
								+ " " + e.getMessage();
						
						try
						{
							SwingUtilities.invokeAndWait(() ->
								sessionController.getGuiFactory().
									createMessageDialog(getParentWindow(), message).setVisible(true));
						}
						catch (Exception ex)
						{
							Logger.logException(ex);
							Logger.logError("Could not display the error dialog about the OCSP error: " + ex.getMessage());
						}
					}
				}
				
                final SignerApplication secSigner = getProcessMgr().getContext();
                
                List<OcspResult> results = new LinkedList<>();
                StringBuilder strBuf = new StringBuilder();
                List<CertificateBase> chain = new ArrayList<>();
				try
				{
					CertificateBase signer = null;
					int sigField = 0;
					
					// In manual mode the signer and field index come from the model; in automatic
					// mode field 0 is used and the signer is read from the reparsed signature
					// below.
					if (!autoCheck)
					{
						signer = model.getSignatureRecord();
						sigField = model.getPageCount();
					}
					
					// A certificate chosen by the user or found in onShow overrides whatever the
					// model gave.
					if(signerCertificate != null)
					{
						signer = signerCertificate;
					}
					
					if (signer == null)
					{
						try
						{
						    signer = signature.getCertificate(sigField);
						}
						catch (ParseException e)
						{
							Logger.logException(e);
							throw new ServiceException("Could not read the signer's certificate from the signature: " + e.getMessage());
						}
					}
					CertificateChainValidator chainValidator = secSigner.getDefaultProvider();
					// With no parsed signature there are no stamps, so only the supplied timestamp
					// bytes can give a time.
					ArchiveTimestamp[] stamps = null == signature ? null : signature.getCrls(sigField);
					Date signingTime = null;
					
					try
					{
						TimeStampToken timeStamp = null;
						byte[] checkedBytes = null;
						
						if (null != stamps)
						{
							// The first stamp is checked against the signed bytes of this field;
							// otherwise a supplied timestamp is checked against the document
							// bytes.
							timeStamp = new TimeStampToken(stamps[0]);
							Logger.logInfo("Using the timestamp time found in the signature: " + timeStamp.getSigningTime());
							
							checkedBytes = signature.getSignedBytes(sigField);
						}
						else if (null != model.getCertBytes())
						{
							timeStamp = new TimeStampToken(new ByteArrayInputStream(model.getCertBytes()));
							Logger.logInfo("Using the time of the supplied timestamp: " + timeStamp.getSigningTime());
							
							checkedBytes = model.getDocumentBytes();
						}
						
						if (null != timeStamp)
						{
							ArrayList<CertificateBase> originCerts = new ArrayList<CertificateBase>();
							byte[] certBytes = null;
							boolean checkEssAttribute = false;
							
							ArrayList<CertEntry> contactData = new ArrayList<CertEntry>();
							
							// The timestamp time is used only when verify returns true; a false
							// result leaves signingTime null so the fallbacks below apply, while
							// any exception here ends the check as a ServiceException.
							if (timeStamp.verify(checkedBytes, certBytes, new Date(),
									chainValidator, new ArrayList<String>(),
									new ArrayList<String>(), originCerts, contactData, 60L,
									checkEssAttribute, secSigner.isOptionEnabled()))
							{
								signingTime = timeStamp.getSigningTime();
							}
							else
							{
								Logger.logWarning("Cannot use the timestamp time found in the signature since the timestamp's certificate chain could not be validated.");
							}
						}
					}
					catch (Exception e)
    				{
						Logger.logException(e);
						throw new ServiceException("Could not parse the supplied timestamp: " + e.getMessage());
    				}
					
					// Fallback order for the check date: verified timestamp, then the signature's
					// own signing time, then the model's sign date.
					if (null == signingTime)
					{
						try
						{
						    signingTime = null == signature ? null : signature.getSigningTime(sigField);
						}
						catch (ParseException e)
						{
							Logger.logException(e);
							throw new ServiceException("Could not read the signing time from the signature: " + e.getMessage());
						}
					}
					
					if (null == signingTime)
					{
						signingTime = model.getSignDate();
					}
					
					// Fills chain; the loop below treats element 0 as the signer and each
					// following element as the issuer of the one before.
					chainValidator.validate(
							signer, signingTime, new ArrayList<>(), new ArrayList<>(),
							chain, new ArrayList<>(), true, true, false, false);
					
					OcspChecker checker = secSigner.createDbHandler(null);
					
					// With fewer than two entries there is no issuer to ask, so no OCSP request
					// can be built.
					if (chain.size() < 2)
					{
						throw new ServiceException(
								"OCSP request not possible since no matching CA certificate is known.");
					}
					
					Date notAfter;
					
					// For a chain [signer, CA, root], i = 0 checks the signer against CA at
					// signingTime, and i = 1 checks CA against root at the signer's notBefore
					// date.
					for (int i = 0; i < chain.size() - 1; i++)
					{
						CertificateBase subject = chain.get(i);
						X509Cert issuer = (X509Cert)chain.get(i + 1);
						
						OcspResult ocspRes = new OcspResult();
						// Added before the request so a failing check still leaves its result last
						// in the list, where the error handler reads its status.
						results.add(ocspRes);
						
						if (i > 0)
						{
							notAfter = chain.get(i - 1).getNotBefore();
						}
						else
						{
							notAfter = signingTime;
						}
						
						Logger.logTrace("Revocation in SecSigner's OCSP dialog will be checked for the date: " + notAfter);
						ocspRes.setThisUpdate(notAfter);
						
						try
						{
							checker.checkCertificate(subject, issuer, true, ocspRes, null, false,
									chainValidator);
						}
						catch (SecSignerException e)
						{
							// a missing OCSP URL is tolerated for CA certificates only
							if (316 == e.getStatus())
							{
								// Only entries after the signer are skipped with a warning and the
								// loop moves on; at index 0, or for any other status, the
								// exception ends the whole check.
								if (i > 0)
								{
									String subjectName;
									
									// A certificate that is not an X509Cert is named by its issuer
									// and serial number instead.
									if (subject instanceof X509Cert)
									{
										// we can use the subject field
										subjectName = ((X509Cert)subject).getSubject().getRdnString();
									}
									else
									{
										subjectName = "issuer=" + subject.getIssuer().getRdnString() + ", SN=" + subject.getSerialNumber();
									}
									
									Logger.logWarning("Revocation check of CA certificate " + subjectName + " skipped since there is no OCSP URL in the certificate.");
								}
								else
								{
									throw e;
								}
							}
							else
							{
								throw e;
							}
						}
					}
					
					try
					{
						// Reached only when every pair passed or was skipped, so the status shows
						// the valid text and icon.
						SwingUtilities.invokeAndWait(() ->
						{
							statusLabel.setText(SecSignerPanel.getString(92001005));
							statusIconLabel.setNormalIconPath("gfx/i_gueltig.gif");
						});
					}
					catch (Exception e)
					{
						Logger.logException(e);
						Logger.logError("Could not set the OCSP result label's text: " + e.getMessage());
					}
				}
				catch (SecSignerException e)
				{
					Logger.logException(e);
					
					try
					{
						// The message goes into the details; the label text follows the status of
						// the last result: 1 gives one text, 2 and every other value another, and
						// other values also add the status to the details. Statuses 313 and 316
						// then replace the label again.
						SwingUtilities.invokeAndWait(() ->
						{
							statusIconLabel.setNormalIconPath("gfx/i_nicht_gueltig.gif");
							statusLabel.setForeground(secondaryColor);
			                strBuf.append(e.getMessage() + "<br><br>");
			                statusLabel.setText(SecSignerPanel.getString(10210009));
			                OcspResult lastRevocationRes = results.isEmpty() 
			                		? null : (OcspResult) ((LinkedList<?>)results).getLast();
			                if (lastRevocationRes != null)
		                    {
		                        switch (lastRevocationRes.getStatus())
		                        {
		                            case 1:
		                                statusLabel.setText(SecSignerPanel.getString(92001006));
		                                break;
		                            case 2:
		                                statusLabel.setText(SecSignerPanel.getString(10210009));
		                                break;
		                            default:
		                                statusLabel.setText(SecSignerPanel.getString(10210009));
		                                strBuf.append(SecSignerPanel.getString(90000013) +
		                                        "status=" + lastRevocationRes.getStatus() + "<br><br>");
		                                break;
		                        }
		                    }

			                if (e.getStatus() == 313)
							{
			                	strBuf.append(SecSignerPanel.getString(90000014) + "<br><br>");
								statusLabel.setText(SecSignerPanel.getString(10200016));
							}
			                else if (e.getStatus() == 316)
			                {
			                	statusLabel.setText(SecSignerPanel.getString(10200016));
			                }
						});
					}
					catch (Exception ex)
					{
						Logger.logException(ex);
						Logger.logError("Could not set the OCSP result images and texts: " + ex.getMessage());
					}
				}
				finally
				{
					try
					{
						// Runs after success and failure alike, so the details button and the done
						// message always appear.
						SwingUtilities.invokeAndWait(() ->
						{
							detailsButton.setVisible(true);
							messageLabel.setText(SecSignerPanel.getString(92001009));
						});
					}
					catch (Exception ex)
					{
						Logger.logException(ex);
						Logger.logError("Could not set the OCSP check done message label: " + ex.getMessage());
					}
				}

                // Results were added one per chain pair in order, so counter min is also the chain
                // index of the subject each response belongs to.
                ocspResponseBytes = null;
                int min = 0;

                Iterator<?> it = results.iterator();
                while (it.hasNext())
                {
                    OcspResult rr = (OcspResult) it.next();
                    List<String> hintTexts = rr.getNotes();

                    if (null != hintTexts)
                    {
                        for (String note : hintTexts)
                        {
                            strBuf.append(note + "<br>");
                        }
                    }

                    byte[] resBytes = rr.getResponseBytes();

                    if (min == 0)
                    {
                        // Only the first result's bytes are kept for saving, even when they are
                        // null.
                        ocspResponseBytes = resBytes;
                    }

                    if (resBytes != null)
                    {
                    	model.storeSignature(chain.get(min), resBytes);
                    }

                    min++;
                }
                
				try
				{
					// strBuf is new on each pass, so the pane shows the details of the latest pass
					// only.
					SwingUtilities.invokeAndWait(() ->
			        {
                        responseTextPane.setText(
                        		"<html><pre>" + strBuf 
                                + "</pre></html>");
			        });
				}
				catch (Exception e)
				{
					Logger.logException(e);
					Logger.logError("Could not set the OCSP response text box: " + e.getMessage());
				}
                
				if (autoCheck)
				{
					model.buildVerifyOptions(true, false);
					
					try
					{
						// Advances signer first, then signature: with sigCount 2 and one signer
						// each, (0,0) becomes (1,0), and after (1,0) iSig reaches 2, the saved
						// position is restored and the loop ends.
						iSnr++;
						if (iSnr >= signature.getSignatureCount())
						{
							iSnr = 0;
							
							iSig++;
							if (iSig >= sigCount)
							{
								iSig = savedTimeout;
								iSnr = savedLevel;
								
								model.setTimeout(iSig);
								model.setLevel(iSnr);
								
								break;
							}
						}
					}
					catch (Exception e)
					{
						// For example, a null signature makes getSignatureCount throw; the saved
						// position is restored, the error is shown and automatic checking stops.
						Logger.logError("An error occured when performing OCSP automatically: " + e.getMessage());
						
						iSig = savedTimeout;
						iSnr = savedLevel;
						
						model.setTimeout(iSig);
						model.setLevel(iSnr);

						final String message = SecSignerPanel.getString(90000013)
								+ " " + e.getMessage();
						
						try
						{
							SwingUtilities.invokeAndWait(() ->
								sessionController.getGuiFactory().
									createMessageDialog(getParentWindow(), message).setVisible(true));
						}
						catch (Exception ex)
						{
							Logger.logException(ex);
							Logger.logError("Could not display the OCSP error message dialog: " + ex.getMessage());
						}
						
						break;
					}
				}
				else
				{
					// A manual check runs exactly one pass.
					break;
				}
			}
			
			//Update of the accessible name of the component
			updateAccessibleName();
			
			// Leaves the page on its own only after an automatic run that goBack did not stop, and
			// clears the model flag first.
			if (autoCheck)
			{
				model.setAlwaysOnTop(false);
				if (this.running)
				{
					finish();
				}
			}
		}
		
		public void stopChecking()
		{
			this.running = false;
		}
	}
}
