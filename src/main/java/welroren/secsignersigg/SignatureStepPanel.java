package welroren.secsignersigg;

/**
 * SignatureStepPanel shows the document of a signature.
 */
public class SignatureStepPanel extends AbstractDocumentPanel
{

    /**
     * Constructor
     */
    public SignatureStepPanel()
    {
        super(35);
    }

    /**
     * Initializes the GUI part of this panel.
     */
    @Override
	public void initLayout()
    {
    	// Must be set before super.initLayout(), which may already use it.
    	processMgr2 = getSecSignerProcessMgr().getOwner();
        super.initLayout();

        int mode = processMgr2.getSettings().getPdfaVerificationLevel();
        // Modes 2 and 3 enable both save-and-sign options of the document view.
        boolean isSaveAndSigning = mode == 2
                                   || mode == 3;

        this.documentView.setPdfaCheck(true, isSaveAndSigning, isSaveAndSigning);
        // the check page shows and checks the document itself, not its name and size
        this.rawDocuments = true;
        this.documentView.setCheckCompliance(true);
    }

    /**
     * Initializes the components.
     */
    @Override
	protected void initComponents()
    {
        super.initComponents();

        this.theme.applyOkButtonImagesSized(getForwardButton(), 60);
        textLabel.setText(SecSignerPanel.getString(10090009));
        textLabel.setToolTipText(SecSignerPanel.getString(10090009));
    }

    /**
     * Called each time the SignatureStepPanel is shown. This redraws the view.
     */
    @Override
	public void onShow()
    {
    	super.onShow();
    	this.refresh();
    }

    /**
     * Refreshes the panel and hides the view button.
     */
    @Override
	public void refresh()
    {
        super.refresh();
        this.viewButton.setVisible(false);
    }

    /**
     * Get the current Signature model.
     * @return the model
     */
    public SignatureModel getSignature()
    {
        return getDocumentManager();
    }
    
    /**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSelectionChanged(int format)
	{
		//Nothing to do here	
	}
    
    /**
	 * {@inheritDoc}
	 */
	@Override
	protected void onForwardClicked()
	{		
		SignatureModel model = this.getSignature();
        // The model is reset when leaving forwards as well as on cancel, so the next signature
        // starts from a clean state.
        model.reset();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCancel()
	{
		this.getSignature().reset();
	}
}
