/*
 * Builds the admin screens of the signing client by view name and wraps the SecPKI server calls
 * those screens make. createView maps a view name to a factory method. Each factory attaches this
 * provider as process manager before opening the panel, and the next and back actions it sets are
 * again view names that createView handles. The server methods share one pattern: build a request,
 * send it through the owner's API client or the SecPKI client, and return the result on status 0.
 * On a non-zero status or an exception they show the error through the owner. The owner must be an
 * AppController, because these methods cast it.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.bo.IncrHashTree;

/**
 * AbstractScreen implementation to create instances of content panels.
 * A reference to this screen will be set on each created page.
 */
public class AdminPageProvider extends AbstractScreen 
{
	/**
	 * Plain holders: apart from their getters and setters, nothing in this class reads or writes
	 * items or pageId.
	 */
	protected List<LongValue> items; 
	protected Integer pageId;
	
	/**
	 * Unknown names yield null. The main menu and the info page are returned as built. The six
	 * other views also get the title "dokumente" and their own view name as message.
	 */
	@Override
	public SecDialogPanel createView(String name) 
	{
		// A switch on a null String throws NullPointerException, so a null name is turned away
		// before the switch.
		if (null == name)
			return null;

		switch(name)
		{
		case "AdminMainMenu":
			return getAdminMainMenu();
		case "PKIMainInfoPage":
			{
				return createInfoPage(name);
			}
		case "HashArchiveStat":
			{
				SecDialogPanel panel = createHashArchivePage();
				panel.setTitle("dokumente");
				panel.setMessage(name);
				return panel;
			}
		case "OverSign":
			{
				SecDialogPanel panel = createOverSignPage();
				panel.setTitle("dokumente");
				panel.setMessage(name);
				return panel;
			}
		case "SearchOverSig":
			{
				SecDialogPanel panel = createSearchOverSignPage();
				panel.setTitle("dokumente");
				panel.setMessage(name);
				return panel;
			}
		case "ViewOverSigs":
			{
				SecDialogPanel panel = createViewOverSignsPage();
				panel.setTitle("dokumente");
				panel.setMessage(name);
				return panel;
			}
		// SearchSecSignature is built by createViewSecSignaturePage and ViewSecSignature by
		// createSearchSecSignaturePage, which fits the next and back actions those two panels set.
		case "SearchSecSignature":	
			{
				SecDialogPanel panel = createViewSecSignaturePage(name);
				panel.setTitle("dokumente");
				panel.setMessage(name);
				return panel;
			}
		case "ViewSecSignature":
			{
				SecDialogPanel panel = createSearchSecSignaturePage(name);
				panel.setTitle("dokumente");
				panel.setMessage(name);
				return panel;
			}
		}
		return null;
	}
	
	/**
	 * Create AdminMenuPage instance.
	 * @return The created AdminMenuPage instance.
	 */
	public SecDialogPanel createInfoPage(String name)
	{
		AdminMenuPage owner = new AdminMenuPage();
		// The process manager has to be set before onOpen, because panel onOpen code, such as that
		// of CaImportPage, reaches the SecPKI client through getProcessMgr().
		owner.setProcessMgr(this);
		owner.onOpen();
	    owner.setHeaderTitle("SecPKI Info Seite");
	    owner.setSecSelect("AdminMainMenu");
	    owner.setNextAction(null);
	    owner.setBackAction(null);
	    owner.setIndex(0);
	    return owner;
	}
	
	protected MainMenuPanel getAdminMainMenu()
	{
		// Throws ClassCastException unless the owner is an AppController and showMainMenu returns
		// a MainMenuPanel.
		return (MainMenuPanel)((AppController)getOwner()).showMainMenu(this);
	}
	
	/**
	 * Create HashArchivePanel instance.
	 * @return The created HashArchivePanel instance.
	 */
	public SecDialogPanel createHashArchivePage()
	{
		HashArchivePanel dialogPanel = new HashArchivePanel();
		dialogPanel.setProcessMgr(this);
		dialogPanel.onOpen();
	    dialogPanel.setHeaderTitle("Langzeit Signature-Hash-Archiv");
	    dialogPanel.setSecSelect("AdminMainMenu");
	    dialogPanel.setNextAction(null);
	    dialogPanel.setBackAction(null);
	    dialogPanel.setIndex(0);
	    return dialogPanel;	
	}
	
	/**
	 * Create OverSignPanel instance.
	 * @return The created OverSignPanel instance.
	 */
	public SecDialogPanel createOverSignPage()
	{
		OverSignPanel dialogPanel = new OverSignPanel();
		dialogPanel.setProcessMgr(this);
		dialogPanel.onOpen();
	    dialogPanel.setHeaderTitle("Übersignatur der Signatur-Hashes");
	    dialogPanel.setSecSelect("AdminMainMenu");
	    dialogPanel.setNextAction(null);
	    // The back action names the HashArchiveStat view, which createView builds with
	    // createHashArchivePage.
	    dialogPanel.setBackAction("HashArchiveStat");
	    dialogPanel.setIndex(0);
	    return dialogPanel;
	}
	
	/**
	 * Create VerificationPanel instance.
	 * @return The created VerificationPanel instance.
	 */
	public SecDialogPanel createSearchOverSignPage()
	{
		VerificationPanel dialogPanel = new VerificationPanel();
		dialogPanel.setProcessMgr(this);
		dialogPanel.onOpen();
	    dialogPanel.setHeaderTitle("Übersignatur zu einem Signaturhash suchen");
	    dialogPanel.setSecSelect("AdminMainMenu");
	    dialogPanel.setNextAction(null);
	    dialogPanel.setBackAction("HashArchiveStat");
	    dialogPanel.setIndex(0);
	    return dialogPanel;
	}
		
	/**
	 * Create ArchiveHashTreePanel instance.
	 * @return The created ArchiveHashTreePanel instance.
	 */
	public SecDialogPanel createViewOverSignsPage()
	{
		ArchiveHashTreePanel dialogPanel = new ArchiveHashTreePanel();
		dialogPanel.setProcessMgr(this);
		dialogPanel.onOpen();
	    dialogPanel.setHeaderTitle("Beweisdokumente sichten");
	    dialogPanel.setSecSelect("AdminMainMenu");
	    dialogPanel.setNextAction(null);
	    dialogPanel.setBackAction("HashArchiveStat");
	    dialogPanel.setIndex(0);
	    return dialogPanel;
	}
	
	/**
	 * Create ArchiveSearchPanel instance.
	 * @return The created ArchiveSearchPanel instance.
	 */
	public SecDialogPanel createViewSecSignaturePage(String name)
	{
		ArchiveSearchPanel dialogPanel = new ArchiveSearchPanel();
		dialogPanel.setProcessMgr(this);
		dialogPanel.onOpen();
	    dialogPanel.setHeaderTitle("Zu übersignierende Daten anzeigen");
	    dialogPanel.setSecSelect("AdminMainMenu");
	    // ViewSecSignature as next action here and SearchSecSignature as back action of the detail
	    // page link the search and detail views in both directions.
	    dialogPanel.setNextAction("ViewSecSignature");
	    dialogPanel.setBackAction(null);
	    dialogPanel.setIndex(0);
	    return dialogPanel;
	}
	
	/**
	 * Create SignatureDetailPanel instance.
	 * @return The created SignatureDetailPanel instance.
	 */
	public SecDialogPanel createSearchSecSignaturePage(String name)
	{
		SignatureDetailPanel dialogPanel = new SignatureDetailPanel();
		dialogPanel.setProcessMgr(this);
		dialogPanel.onOpen();
	    dialogPanel.setHeaderTitle("Dokument anzeigen");
	    dialogPanel.setSecSelect("AdminMainMenu");
	    dialogPanel.setNextAction(null);
	    dialogPanel.setBackAction("SearchSecSignature");
	    dialogPanel.setIndex(0);
	    return dialogPanel;
	}
	
    /**
     * Liefert ein Paket mit Statusinfo zum übersignierten Langzeitarchiv.
     */
    public RunSummaryResponse getArchiveStatistics()
    {
    	try
    	{
    		OverSignatureStatusRequest request = new OverSignatureStatusRequest();    		
    		RunSummaryResponse response = getApi().getApiClient().getOverSignatureStatus(request);

    		// A null response returns null and shows no error. A non-zero status shows the
    		// server's code and message, then returns null.
    		if (response == null)
    			return null;

    		if (0 == response.getStatusCode())
    			return response;

    		((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
    		return null;
    	}
    	catch (Exception ex)
    	{
    		// Exceptions are reported with code -1, except a SecSignerException with status 0x0f,
    		// whose code is passed to showError unchanged. The dialog is shown before the
    		// exception is logged.
    		int statusCode = -1;
    		
    		if (ex instanceof SecSignerException 
    				&& ((SecSignerException)ex).getStatus() == 0x0f)
    			statusCode = 0x0f;
    		
        	((AppController)getOwner()).showError(statusCode, ex.getMessage(), true);
    		Logger.logException(ex);
    		return null;
    	}
    }

	/**
	 * Fragt die zu übersignierenden Hashes ab.
	 * 
	 * @return Null bei Fehler, andernfalls die Antwort des Servers.
	 */
    public SigDocOverResponse getHashesToBeOversigned(int maxCount, boolean withDetails, boolean archiveId, int defaultArchive)
    {
    	try
    	{
    		HashesToBeOversignedRequest request = new HashesToBeOversignedRequest();    		
    		request.setMaxCount(maxCount);
    		request.setWithDetails(withDetails);
    		// The parameters are sent as written: archiveId sets includeRevoked and defaultArchive
    		// sets the offset.
    		request.setIncludeRevoked(archiveId);
    		request.setOffset(defaultArchive);
    		SigDocOverResponse response = getApi().getApiClient().getHashesToBeOversigned(request);

    		if (response == null)
    			return null;

    		if (0 == response.getStatusCode())
    			return response;

    		((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
    		return null;
    	}
    	catch (Exception ex)
    	{
                ((AppController)getOwner()).showError(-1, ex.getMessage(), true);
                Logger.logException(ex);
                return null;
    	}
    }
    
   /**
    * Schreibt Übersignaturen in die Übersignaturentabelle.
    * 
    * @return Null bei Fehler, andernfalls die Antwort des Servers.
    */
    public DimensionsResponse insertOversignatures(InsertOversignaturesRequest insertOversignaturesRequest)
    {
    	try
    	{
    		// The caller builds the request. It is sent unchanged, and only the status of the
    		// reply is checked here.
    		DimensionsResponse response = getApi().getApiClient().insertOversignatures(insertOversignaturesRequest);

    		if (response == null)
    			return null;

    		if (0 == response.getStatusCode())
    			return response;

    		((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
    		return null;
    	}
    	catch (Exception ex)
    	{
        	((AppController)getOwner()).showError(-1, ex.getMessage(), true);
            Logger.logException(ex);
            return null;
    	}
    }
    
    /**
     * Liefert eine Übersignatur zu einem Signature-Hash.
     * Bleibt die Suche erfolglos, wird mit dem Hash des PDF-Signaturobjekts erneut gesucht.
     */
    public byte[][] getOverSignatures(byte[] signatureHexAsBinary, byte[] pdfSignatureHexAsBinary, byte[] availableOversignHexAsBinary, byte[] reqTreeBinary) 
    {
        try
        {
			OverSignaturesRequest request = new OverSignaturesRequest();

			// Each non-null input is logged in Base64 at trace level before any request is sent.
			if (null != signatureHexAsBinary)
            	{
				Logger.logTrace("Looking for signature hash " 
						+ new String(Base64Codec.encode(signatureHexAsBinary, false)));
            	}
			
            if (null != pdfSignatureHexAsBinary)
            {
				Logger.logTrace("Looking for signature hash from pdf " 
							+ new String(Base64Codec.encode(pdfSignatureHexAsBinary, false)));
            }
            if (null != availableOversignHexAsBinary)
            {
				Logger.logTrace("Looking for document hash " 
						+ new String(Base64Codec.encode(availableOversignHexAsBinary, false)));
            }
            if (null != reqTreeBinary)
            {
				Logger.logTrace("Looking for timestamp hash " 
						+ new String(Base64Codec.encode(reqTreeBinary, false)));
            }
			
            // The first request carries the signature hash. The PDF signature hash is used only in
            // the retry below.
            request.setHashes(signatureHexAsBinary);
			request.setSignatures(availableOversignHexAsBinary);
			request.setCertificate(reqTreeBinary);
			
			CertificateListResponse response = getApi().getApiClient().getOverSignatures(request);
            if (response == null) 
            {
                return null;
            }
            if (0 == response.getStatusCode()) 
            {
                return response.getEncodedCerts();
            }
            // Retry on any non-zero status. With signature hash A and PDF hash B, a failed lookup
            // of A sends a second request with B in place of A and the same two other values. If B
            // is null, the error is shown at once.
            if (null != pdfSignatureHexAsBinary)
            {
            	OverSignaturesRequest pdfRequest = new OverSignaturesRequest();
				pdfRequest.setHashes(pdfSignatureHexAsBinary);
				
				Logger.logTrace("Looking for PDF signature object hash " 
							+ new String(Base64Codec.encode(pdfSignatureHexAsBinary, false)));

	            pdfRequest.setSignatures(availableOversignHexAsBinary);
				pdfRequest.setCertificate(reqTreeBinary);
				
				CertificateListResponse pdfResponse = getApi().getApiClient().getOverSignatures(pdfRequest);
	            if (0 == pdfResponse.getStatusCode())
	            {
	            	return pdfResponse.getEncodedCerts();
	            }
	            else
	            	((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
            else
            	((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
        } 
        catch (Exception ex) 
        {
            ((AppController)getOwner()).showError(-1, ex.getMessage(), true);
            Logger.logException(ex);
        }
        // Every path that returns no certificates ends here with null, including those whose error
        // was already shown.
        return null;
    }
	
    /**
     * maxAmount becomes the request limit and pageNumber the offset, passed as given. After the
     * error dialog, the response is still returned even when its status is non-zero. Null comes
     * back only when the client returned null or an exception was caught.
     */
    public SessionListResponse getSecSignatureList(
			Integer secSignatureState, Integer maxAmount, Integer pageNumber, Date dateFrom, Date dateTo, String docName) 
	{
		SessionListResponse response = null;
		try
		{
			SecSignatureListRequest request = new SecSignatureListRequest();

			request.setStatus(secSignatureState);
			request.setLimit(maxAmount);
			request.setOffset(pageNumber);
			request.setFromDate(dateFrom);
			request.setToDate(dateTo);
			request.setSearch(docName);

			response = ((AppController)getOwner()).getApiClient().getSecSignatureList(request);

			if (response != null && 0 != response.getStatusCode())
			{				
				((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
			}
		}
		catch (Exception e)
		{
			((AppController)getOwner()).showError(-1, e.getMessage(), true);
			Logger.logException(e);
		}
		return response;
    }
    
    public Integer getPageId() 
    {
    	return pageId;
    }
    
    public void setPageId(Integer id)
    {
    	pageId = id;
    }

	/**
	 * Like getSecSignatureList, the response is returned whatever its status. Callers must check
	 * the status code themselves.
	 */
	public SignatureInfoResponse getSecSignatureInfoById(int docId) 
	{
		SignatureInfoResponse response = null;
		try
		{
			SecSignatureInfoRequest request = new SecSignatureInfoRequest();
			request.setSecSignatureId(docId);						
			response = getApi().getApiClient().getSecSignatureInfoById(request);

			if (response != null && 0 != response.getStatusCode())
			{					
				((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);				
			}
		}
		catch (Exception e)
		{
			((AppController)getOwner()).showError(-1, e.getMessage(), true);
			Logger.logException(e);
		}
		return response;
	}
    
    public void setItems(List<LongValue> items) 
    {
        this.items = items;
    }
    
    public List<LongValue> getItems() 
    {
        return items;
    }

    public void uploadDocument(String p12FileName, byte[] p12Data) throws IOException
    {
    	// Only constructs a DocumentUploader from the data, the file name and the SecPKI client,
    	// with null for two other arguments. The object is not kept, and an IOException reaches
    	// the caller.
    	new DocumentUploader(p12Data, null, p12FileName, null, getSecPkiClient());
    }
    
	public AppController getApi() 
	{
		// Throws ClassCastException for any owner that is not an AppController.
		return (AppController) getOwner();
	}

	public IncrHashTree hashTreeCheckStatus(IncrHashTree incrHashTree) 
	{
    	try
    	{
    		ExchangeIncrHashTreeRequest request = new ExchangeIncrHashTreeRequest();
    		request.setHashTree(incrHashTree);
			HashTreeResponse response = ((AppController)getOwner()).getApiClient().exchangeHashTreeValidationIndices(request);
			// A null response counts as status -1, so it takes the error branch.
			int statusCode = null == response ? -1 : response.getStatusCode();
			
			if (0 != statusCode)
			{
				((AppController)getOwner()).showError(statusCode, response.getStatusMsg(), true);
				return null;
			}
			
			// On success the hash tree returned by the server is given back, not the one passed
			// in.
			return response.getHashTree();
    	}
    	catch (Exception ex)
    	{
        	((AppController)getOwner()).showError(-1, ex.getMessage(), true);
    		Logger.logException(ex);
    		return null;
    	}
	}

	public int exportHashTrees(String hashType, Date startExport, Date endExport)
	{
    	try
    	{
    		ExportHashTreesRequest request = new ExportHashTreesRequest();
    		// hashType is sent as the tree id.
    		request.setTreeId(hashType);
    		request.setFromDate(startExport);
    		request.setToDate(endExport);
    		
    		// The raw SecPKI reply is parsed into a RetryCountResponse by
    		// SecPKIApiIntern.getResponseStatic.
    		RetryCountResponse response = (RetryCountResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new RetryCountResponse());
			int statusCode = null == response ? -1 : response.getStatusCode();
			
			if (0 != statusCode)
			{
				((AppController)getOwner()).showError(statusCode, response.getStatusMsg(), true);
				// 0 is returned on every error, the same value as a successful count of 0.
				return 0;
			}
			
			return response.getRetryCount();
    	}
    	catch (Exception ex)
    	{
        	((AppController)getOwner()).showError(-1, ex.getMessage(), true);
    		Logger.logException(ex);
    		return 0;
    	}
	}

	/**
	 * Returns -1 on any error, unlike exportHashTrees and deleteEntriesUntil, which return 0.
	 */
	public int importHashTrees(String hexSignature)
	{
    	try
    	{
    		ImportHashTreesRequest request = new ImportHashTreesRequest();
    		// The hexSignature string is sent as the hash-tree data. On status 0 the result is the
    		// server's count.
    		request.setHashTreeData(hexSignature);
			CountResponse3 response = (CountResponse3)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new CountResponse3());
			int statusCode = null == response ? -1 : response.getStatusCode();
			
			if (0 != statusCode)
			{
				((AppController)getOwner()).showError(statusCode, response.getStatusMsg(), true);
				return -1;
			}
			
			return response.getCount();
    	}
    	catch (Exception ex)
    	{
        	((AppController)getOwner()).showError(-1, ex.getMessage(), true);
    		Logger.logException(ex);
    		return -1;
    	}
	}

	public int deleteEntriesUntil(Date endExport)
	{
    	try
    	{
    		DeleteOldDataRequest request = new DeleteOldDataRequest();
    		// The date is sent as the cutoff. On status 0 the server's count is returned, and 0 on
    		// any error.
    		request.setCutoffDate(endExport);
			CountResponse response = (CountResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new CountResponse());
			int statusCode = null == response ? -1 : response.getStatusCode();
			
			if (0 != statusCode)
			{
				((AppController)getOwner()).showError(statusCode, response.getStatusMsg(), true);
				return 0;
			}
			
			return response.getCount();
    	}
    	catch (Exception ex)
    	{
        	((AppController)getOwner()).showError(-1, ex.getMessage(), true);
    		Logger.logException(ex);
    		return 0;
    	}
	}
	
	public BinaryBlocksResponse getSettings()
	{
    	try
    	{
    		// The request is sent without any fields set. On status 0 the whole response is
    		// returned to the caller.
    		OverSigInfoRequest request = new OverSigInfoRequest();
			BinaryBlocksResponse response = (BinaryBlocksResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new BinaryBlocksResponse());
			int statusCode = null == response ? -1 : response.getStatusCode();
			
			if (0 != statusCode)
			{
				((AppController)getOwner()).showError(statusCode, response.getStatusMsg(), true);
				return null;
			}
			
			return response;
    	}
    	catch (Exception ex)
    	{
        	((AppController)getOwner()).showError(-1, ex.getMessage(), true);
    		Logger.logException(ex);
    	}
    	// Reached only after an exception, which has already been shown and logged.
    	return null;
	}
}
