/*
 * Lists the signer certificate of the parsed signature followed by the entries of its certificate
 * chain, and hands the chosen one to the signature controller. Display strings and the certificate
 * objects are kept in two lists with the same order, so a list index picks the matching
 * certificate. initLayout builds the form, fills both lists through loadCertificates and
 * preselects the first entry. Pressing OK stores the selected certificate and moves on to the
 * "DlgOCSP" page.
 */
package welroren.secsignersigg;

import javax.swing.JLabel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * A form used to choose a certificate that will be used for an OCSP request. There is a implicit
 * parameter passed to this dialog: The signature on which this dialog was invoked.
 */
public class CertificateListPanel
	extends WizardDialog
{

	private SignerApplication sessionController;

	/**
	 * Same order as listModel: entry i here is the certificate shown at row i, and onOk relies on
	 * that to map the selected row back to a certificate.
	 */
	private List<CertificateBase> certificates = new ArrayList<>();
    private DefaultListModel<String> listModel = new DefaultListModel<>();

    JLabel headerLabel = new JLabel();
    JScrollPane listScrollPane = new JScrollPane();
    JList<String> certificateList = new JList<>();
    ImageLabel infoIconLabel = new ImageLabel();
    private IconButton okButton;
    
    /**
	 * {@inheritDoc}
	 */
    @Override
	public void initLayout()
    {
		super.initLayout();
		
		// Must be set before loadCertificates runs further down, because its error path opens the
		// message dialog through this controller.
		this.sessionController = this.getProcessMgr().getContext();
		ResourceJar loader = theme.getResources();
		
		this.setLayout(null);
		this.okButton = theme.createOkButton(60);

	this.headerLabel.setLayout(null);
	this.headerLabel.setFont(boldFont);
	this.headerLabel.setBounds(15, 47, 535, 22);
	this.listScrollPane.setOpaque(true);
	this.add(headerLabel);
	this.listScrollPane.setBounds(15, 81, 535, 297);
	this.listScrollPane.getViewport().add(this.certificateList);
	this.certificateList.setBounds(0, 0, 532, 294);
	this.add(listScrollPane);
	this.infoIconLabel.setBounds(0, 48, 13, 13);
	this.add(infoIconLabel);
	okButton.setLocation(454, 393);
	this.add(okButton);

    headerLabel.setText(SecSignerPanel.getString(10230001));
    infoIconLabel.setIconResolver(loader);
	infoIconLabel.setNormalIconPath("gfx/pfeil.gif");
	certificateList.setModel(this.listModel);
	// Mode 0 is Swing's single selection, so onOk only ever reads one index.
	certificateList.setSelectionMode(0);
	certificateList.setFont(normalFont);
	
	this.loadCertificates();
	// Preselects the first row, which is always the signer certificate when loading succeeded, so
	// OK works without a click.
	this.certificateList.setSelectedIndex(0);

    headerLabel.setForeground(dialogForegroundColor);
	
		CertificateSelectHandler actionHandler = new CertificateSelectHandler();
		this.okButton.addActionListener(actionHandler);
    }
    
	/**
	 * Returns the model of this dialog.
	 */
	private final SignatureController getSignature()
	{
		return (SignatureController) getSecSignerProcessMgr();
	}
    
    /**
	 * Passes the selected certificate to the model and opens the OCSP form.
	 */
	private final void onOk()
	{
    	this.getSignature().setSignerCertificate(
    			this.certificates.get(this.certificateList.getSelectedIndex()));
    	
        this.showPage("DlgOCSP");
    }
    
	/**
	 * Loads the signer certificate and its certificate chain from the signature.
	 */
	private final void loadCertificates()
    {
		try
		{
	        SignatureContainer signatureModel = this.getSignature().parseDocument();
			// Index 0 is taken as the signer, and the same index is passed when asking for its
			// chain below.
			X509Cert signerCertificate = signatureModel.getCertificate(0);
			
			// Builds the label as resource text, subject display name, more resource text and
			// serial number, then closes it with a parenthesis; the certificate is added right
			// after so both lists stay aligned.
			this.listModel.addElement(getString(10230002)
					+ signerCertificate.getSubject().toDisplayString() 
					+ getString(10230003)
					+ signerCertificate.getSerialNumber() + ")");
			this.certificates.add(signerCertificate);
			
			List<AltCertificateParser> certChain = signatureModel.getCertificateChain(signerCertificate, 0);
			
            for (int i = 0; i < certChain.size(); i++)
            {
            	AltCertificateParser currentParser = certChain.get(i);
            	
            	String element = getString(10230004) + currentParser.getSerialNumber();
            	
                String attributes = currentParser.getAttributesString();
                // The attribute text is appended only when the parser returns some, so a chain row
                // may show just its serial number.
                if (attributes != null)
                {
                	element += ": " + attributes;
                }
                
                this.listModel.addElement(element);
                this.certificates.add(currentParser);
            }
		}
		catch (Exception e)
		{
			// Rows added before the failure stay in both lists, and the user sees the resource
			// message followed by the exception message.
			Logger.logException(e);
			
			this.sessionController.getGuiFactory().createMessageDialog(getParentWindow(), 
					getString(90000018) + e.getMessage()).setVisible(true);
		}
    }
    
    /**
     * Reacts on clicks on the OK button.
     */
    class CertificateSelectHandler
    	implements ActionListener
    {

		@Override
		public void actionPerformed(ActionEvent evt)
		{
        	Object source = evt.getSource();
			// The handler is only registered on the OK button, but still checks the source so
			// other events are ignored.
			if (source == okButton)
			{
				onOk();
			}
		}
    }

}
