package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.bo.SigAnnotation;
import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.SignConfig;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WorkflDocument;
import welroren.user.bo.IdProfile;

/**
 * <ul>
 * <li>GET /Signature/Approval/ID returns the signatures of an approved authentication session.</li>
 * <li>POST /Signature/Approval requests a new approval via an authentication session.</li>
 * <li>POST /Signature/Seal seals documents with a seal config.</li>
 * <li>POST /Signature/Sign signs documents with a sign config.</li>
 * </ul>
 */
public class SealSignOperation extends WorkflowPortfolioBase
{

	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPost;
	}

	/**
	 * Get method
	 * <ul>
	 * <li>GET Signature/Approval/ID returns the signatures of an approved authentication session.</li>
	 * </ul>
	 * 
	 * @throws SecResultException
	 */
	@Override
	protected void doGet(RequestContext context, Connection con) throws SecResultException
	{
		// Exactly two path segments are expected here: the action name, then the numeric session
		// id. Any other count is rejected.
		if (getPathParamCount() == 2) // Signature/Action/ID.
		{
			if ("Approval".equals(getPathParam(0)))
			{
				Long actionId = getPathParamLong(1);
				SecSignIdManager mas = getMobileAuthService();
				int state;
				AuthSession as;
				try
				{
					// Both lookups are scoped to the session org. Any AuthSessionException from
					// either one becomes a 500 that carries its message.
					state = mas.getSessionState(actionId, getSessionOrgId()).getStatus();
					as = mas.getSession(actionId, getSessionOrgId());
				}
				catch (AuthSessionException e)
				{
					throw new SecResultException(e.getMessage(), 500, e);
				}
				// Only state 3 fills "signatures". For every other state the request still
				// succeeds and the result has no "signatures" key.
				if (state == 3)
				{
					List<Map<String, Object>> signaturelist = new ArrayList<>();

					// Only SignDocumentAction entries contribute, so the list can be empty even
					// for state 3.
					for (SecSignAction secSignAction : as.getActions())
					{
						if (secSignAction instanceof SignDocumentAction)
						{
							Map<String, Object> signatureMap = new HashMap<>();
							SignDocumentAction signAction = (SignDocumentAction) secSignAction;
							// POST Approval stores the submitted hash text as its UTF-8 bytes, so
							// decoding them as UTF-8 returns that text as sent. Unlike the
							// signature, it is not Base64-encoded again.
							signatureMap.put("originalHash", new String(signAction.getDocumentBytes(), StandardCharsets.UTF_8));
							// The signature is raw bytes, so it is Base64-encoded to fit into the
							// result map as text.
							signatureMap.put("signature", Base64.getEncoder().encodeToString(signAction.getSignature()));
							signaturelist.add(signatureMap);
						}
					}

					result.put("signatures", signaturelist);
				}
			}
			else
				throw unknownParameter();
		}
		else
			throw wrongParameterCount();
	}

	/**
	 * Post method
	 * <ul>
	 * <li>POST /Signature/Approval requests a new approval via an authentication session.</li>
	 * <li>POST /Signature/Seal seals the given documents.</li>
	 * <li>POST /Signature/Sign signs the given documents.</li>
	 * </ul>
	 * 
	 * @throws SecResultException
	 */
	@Override
	protected void doPost(RequestContext context, Connection con) throws SecResultException
	{
		// Exactly one path segment is expected: Approval, Seal or Sign.
		if (getPathParamCount() == 1) // Signature/Action
		{
			if ("Approval".equals(getPathParam(0))) // legal approval
			{
				String secsignid = getFirstParamValue("secSignId");
				if (secsignid == null)
				{
					throw new SecResultException("Mandatory parameter 'secSignId' is not set.", 400);
				}

				String description = getFirstParamValue("description");
				if (description == null)
				{
					throw new SecResultException("Mandatory parameter 'description' is not set.", 400);
				}

				// This only checks that the parameter is present. The entries themselves are read
				// below as a list of maps.
				String hashes = getFirstParamValue("hashesToSign");
				if (hashes == null)
				{
					throw new SecResultException("Mandatory parameter 'hashesToSign' is not set.", 400);
				}

				List<SecSignAction> hashList = new ArrayList<>();

				// One entry with an unsupported algorithm rejects the whole request before any
				// session is requested. Both spellings "SHA256" and "SHA-256" pass and are stored
				// as given.
				for (Map<String, Object> hash : MapHelper.getMapList(getParams(), "hashesToSign"))
				{
					String hashAlgorithm = (String) hash.get("algorithm");
					if ("SHA256".equals(hashAlgorithm) || "SHA-256".equals(hashAlgorithm))
					{
						String hashB64 = (String) hash.get("hash");
						// The hash text is kept as its UTF-8 bytes and is not Base64-decoded.
						// doGet relies on this when it turns the bytes back into text.
						hashList.add(new SignDocumentAction(hashB64.getBytes(StandardCharsets.UTF_8), hashAlgorithm));
					}
					else
					{
						throw new SecResultException("Unsupported SHA algorithm provided. Only SHA256 is supported.", 400);
					}
				}
				// Without a "metadata" parameter the message carries an empty list.
				List<String[]> metadataList = new ArrayList<>();
				List<Map<String, Object>> metadataMapList = MapHelper.getMapList(getParams(), "metadata");

				if (metadataMapList != null)
				{
					// Each metadata map becomes a two-element array {label, text}, in request
					// order.
					metadataList = metadataMapList.stream().map(m -> new String[]{ m.get("label").toString(), m.get("text").toString() }).collect( Collectors.toList());
				}

				// Check whether the ID is known to the server database and has a device at all.
				SecSignID secSignID = resolveSecSignId(secsignid, context, con);

				SecSignIdManager mas = getMobileAuthService();
				boolean deviceFound;
				try
				{
					// Without a registered device the request fails with 404 before any email
					// pattern is loaded or any session is requested.
					deviceFound = mas.hasMobileDevices(secSignID, con);
				}
				catch (AuthSessionException e)
				{
					Logger.logException(e);
					throw new SecResultException("Database error during hasMobileDevices call", 500, e);
				}
				if (!deviceFound)
				{
					throw new SecResultException("User is not eligible for this action, as there is no device registered to confirm the action", 404);
				}

				// Approval can be requested. Fetching the email text patterns.
				IdProfileDao profileDao = new IdProfileDao(context, getIdentityProvider());
				
				String emailTitle;
				String emailContent;
				try
				{
					// The language of the ID owner's profile selects the language of the email
					// patterns.
					IdProfile userProfile = profileDao.findByUserIdId(secSignID.getUserIdId(), con);
					int languageId = LanguageDao.getLanguageId(userProfile.getLanguage());
					int patternId = 71;
					// One email group serves both pattern loads. The first load gives the title
					// and the second gives the body.
					Long emailGroupId = DefaultEmailGroup.getDefaultEmailGroupId(72, getSessionOrgId(), con);
					RecipientData rd = EmailPatternUtils.loadPatternData(patternId, emailGroupId, languageId, getSessionOrgId(), context, con);
					// Pattern text comes back as bytes and is decoded as UTF-8.
					emailTitle = new String(rd.getCertificate(), StandardCharsets.UTF_8);
					patternId = 72;
					rd = EmailPatternUtils.loadPatternData(patternId, emailGroupId, languageId, getSessionOrgId(), context, con);
					emailContent = new String(rd.getCertificate(), StandardCharsets.UTF_8);
				}
				catch (SecSignerException | AuthSessionException e)
				{
					throw new SecResultException("Error during fetching of email patterns", e);
				}

				// The request description goes after the pattern body, on a new line. For example,
				// body "Please confirm" and description "Contract 7" give "Please
				// confirm\nContract 7".
				AuthMessage authMessage = new AuthMessage(emailTitle, emailContent + "\n" + description, metadataList);
				// The hash actions built above go with the session request. doGet later lists the
				// SignDocumentAction entries of this session.
				AuthSession as = requestAuthSession(secsignid, "Acme ID Server", OrgConfigDao.getBaseUrl(getOrgIdOrDefault()), "Acme ID REST", "Acme ID Server", false, true, false, authMessage, 0, null, hashList, con);
				result.put("authSession", as.getSessionData());
			}
			else if (hasAnyParam("Seal") || hasAnyParam("Sign"))
			{
				List<DocumentContent> documents = getRequest().getAllFiles();
				IdRange cfg = null;
				// Seal is evaluated before Sign. When both parameters are present, the sign config
				// is the one that ends up in cfg.
				if (hasAnyParam("Seal"))
				{
					if (hasParameter("sealconfigid"))
					{
						Long sealConfigId = getParamLong("sealconfigid");
						Logger.logTrace("Request to seal a single document with sealconfigid " + sealConfigId);

						// If requested load the seal config to be able to use it afterwards.
						cfg = loadSealConfigById(sealConfigId, context, con);
					}
					else if (hasParameter("sealconfigname"))
					{
						String sealconfigname = getFirstParamValue("sealconfigname");
						Logger.logTrace("Request to seal a single document with sealconfig name " + sealconfigname);

						// If requested load the seal config to be able to use it afterwards.
						cfg = loadSealConfigByName(sealconfigname, context, con);
					}
					else
					{
						throw new SecResultException("No seal config was given through either sealconfigid or sealconfigname", 400);
					}
				}
				if (hasAnyParam("Sign"))
				{
					if (hasParameter("signconfigid"))
					{
						Long signConfigId = getParamLong("signconfigid");
						Logger.logTrace("Request to sign a single document with signconfigid " + signConfigId);

						// If requested load the sign config to be able to use it afterwards.
						cfg = loadSignConfigById(signConfigId, context, con);
					}
					else if (hasParameter("signconfigname"))
					{
						String signconfigname = getFirstParamValue("signconfigname");
						Logger.logTrace("Request to sign a single document with signconfig name " + signconfigname);

						// If requested load the sign config to be able to use it afterwards.
						cfg = loadSignConfigByName(signconfigname, context, con);
					}
					else
					{
						throw new SecResultException("No sign config was given through either signconfigid or signconfigname", 400);
					}
				}
				if (cfg == null)
				{
					throw new SecResultException("No seal or sign config was found. Cannot create signature.", 404);
				}

				SignatureDataHolder signatures;

				boolean companyStampVisible = false;
				if (hasParameter("companystampvisible"))
				{
					// Boolean.parseBoolean yields true only for "true", ignoring case. Any other
					// value, for example "yes", means false.
					companyStampVisible = Boolean.parseBoolean(getFirstParamValue("companystampvisible"));
				}

				// The default is zip. Only "singlepdf" and "zip" are accepted further down, and
				// the comparison is case-sensitive.
				String responseType = "zip";
				if (hasParameter("responsetype"))
				{
					responseType = getFirstParamValue("responsetype"); // singlepdf, zip
				}

				boolean replaceUnsafeFileNameChars = true;
				if (hasParameter("replaceunsafefilenamechars"))
				{
					// This defaults to true. Passing anything other than "true", for example
					// "yes", turns replacement off.
					replaceUnsafeFileNameChars = Boolean.parseBoolean(getFirstParamValue("replaceunsafefilenamechars"));
				}

				boolean generateTimestamp = false;
				if (hasParameter("generatetimestamp"))
				{
					generateTimestamp = Boolean.parseBoolean(getFirstParamValue("generatetimestamp"));
				}

				// The default format is PADES.
				SignatureFormat signatureFormat = SignatureFormat.PADES;
				if (hasParameter("signaturetype"))
				{
					signatureFormat = SignatureFormat.fromValue(getFirstParamValue("signaturetype"));
				}

				List<Map<String, Object>> sigpos = MapHelper.getMapList(getParams(), "sigpos");

				// A visible company stamp is refused for Sign. It needs "sigpos" so the stamp can
				// be placed.
				if (companyStampVisible && hasAnyParam("Sign"))
				{
					throw new SecResultException("visible company stamps are currently not supported for the Sign operation, please get in contact with Acme Corp. support to request this feature", 400);
				}

				if (companyStampVisible && sigpos == null)
				{
					throw new SecResultException("sigpos parameter is mandatory when companystampvisible is true, received sigpos: " + getFirstParamValue("sigpos"), 400);
				}

				String companyStampText = null;
				if (hasParameter("companystamptext"))
				{
					companyStampText = getFirstParamValue("companystamptext");
				}

				// This check runs after config loading, so a missing config is reported before
				// missing documents.
				if (documents.isEmpty())
				{
					throw new SecResultException("Error while sealing pdf documents. Reason: No document was given", 400);
				}

				// sealing is true whenever Seal is present, even if Sign is also given.
				boolean sealing = hasAnyParam("Seal");
				
				if (responseType.equals("singlepdf"))
				{
					// Return 1 pdf document without zipping
					if (documents.size() > 1)
					{
						throw new SecResultException("Error while signing a single pdf document. Reason: More than one document was given with responseType 'singlepdf'", 400);
					}

					// At most one document reaches this point, and it is known not to be empty.
					// publishSealResult relies on this when it reads index 0. The config's from id
					// is passed as the remote signature provider id, and its to id as the
					// certificate user id.
					signatures = signSingleDocument(documents, companyStampVisible, companyStampText, generateTimestamp, sigpos, cfg.getFromId(), cfg.getToId(), sealing, signatureFormat, context, con);
					publishSealResult(signatures, signatureFormat);
				}
				else if (responseType.equals("zip"))
				{
					// The zip path accepts one or more documents and passes the config ids in the
					// same order as the single-document path.
					signatures = signMultipleDocuments(documents, companyStampVisible, companyStampText, generateTimestamp, sigpos, cfg.getFromId(), cfg.getToId(), sealing, signatureFormat, context, con);
					publishDownload(signatures, replaceUnsafeFileNameChars, signatureFormat); // ZIP and portfolio processing at download servlet
				}
				else
				{
					throw new SecResultException("responsetype must be either 'singlepdf' or 'zip', but was: " + responseType, 400);
				}

			}
			else
				throw unknownParameter();

		}
		else
		{
			throw wrongParameterCount();
		}
	}

	/**
	 * Loads the SealConfig with the given seal config id in the org with the given org id.
	 * 
	 * @param sealConfigId
	 * @param context
	 * @param connection
	 * @throws SecResultException
	 */
	private final IdRange loadSealConfigById(Long sealConfigId, RequestContext context, Connection connection) throws SecResultException
	{
		try
		{
			// The lookup is limited to the session org, so a config of another org is reported as
			// not found. Both a null result and a lookup error give 404 with the same message.
			SealConfig sealConfig = new SealConfigDao(context, getIdentityProvider()).findByIdAndOrgId(sealConfigId, getSessionOrgId(), connection);
			if (sealConfig == null)
			{
				throw new SecResultException("The seal config with ID '" + sealConfigId + "' could not be found in org with ID '" + getSessionOrgId() + "'", 404);
			}
			return sealConfig;
		}
		catch (SecSignerException | SQLException e)
		{
			throw new SecResultException("The seal config with ID '" + sealConfigId + "' could not be found in org with ID '" + getSessionOrgId() + "'", 404, e);
		}
	}

	/**
	 * Loads the SealConfig with the given seal config name in the org with the given org id.
	 * 
	 * @param sealConfigName
	 * @param context
	 * @param connection
	 * @throws SecResultException
	 */
	private final IdRange loadSealConfigByName(String sealConfigName, RequestContext context, Connection connection) throws SecResultException
	{
		try
		{
			// The name lookup follows the same org limit and gives the same 404 for both a null
			// result and a lookup error.
			SealConfig sealConfig = new SealConfigDao(context, getIdentityProvider()).findByShortNameAndOrgId(sealConfigName, getSessionOrgId(), connection);
			if (sealConfig == null)
			{
				throw new SecResultException("The seal config with name '" + sealConfigName + "' could not be found in org with ID '" + getSessionOrgId() + "'", 404);
			}
			return sealConfig;
		}
		catch (SecSignerException | SQLException e)
		{
			throw new SecResultException("The seal config with name '" + sealConfigName + "' could not be found in org with ID '" + getSessionOrgId() + "'", 404, e);
		}
	}

	/**
	 * Loads the SignConfig with the given sign config id in the org with the given org id.
	 * 
	 * @param signConfigId
	 * @param context
	 * @param connection
	 * @throws SecResultException
	 */
	private final IdRange loadSignConfigById(Long signConfigId, RequestContext context, Connection connection) throws SecResultException
	{
		try
		{
			// The sign config lookup follows the same org limit and 404 rules as the seal config
			// lookups.
			SignConfig signConfig = new SignConfigDao(context, getIdentityProvider()).findByIdAndOrgId(signConfigId, getSessionOrgId(), connection);
			if (signConfig == null)
			{
				throw new SecResultException("The sign config with ID '" + signConfigId + "' could not be found in org with ID '" + getSessionOrgId() + "'", 404);
			}
			return signConfig;
		}
		catch (SecSignerException | SQLException e)
		{
			throw new SecResultException("The sign config with ID '" + signConfigId + "' could not be found in org with ID '" + getSessionOrgId() + "'", 404, e);
		}
	}

	/**
	 * Loads the SignConfig with the given sign config name in the org with the given org id.
	 * 
	 * @param signConfigName
	 * @param context
	 * @param connection
	 * @throws SecResultException
	 */
	private final IdRange loadSignConfigByName(String signConfigName, RequestContext context, Connection connection) throws SecResultException
	{
		try
		{
			// The lookup is by short name within the session org. A null result and a lookup error
			// both give 404.
			SignConfig signConfig = new SignConfigDao(context, getIdentityProvider()).findByShortNameAndOrgId(signConfigName, getSessionOrgId(), connection);
			if (signConfig == null)
			{
				throw new SecResultException("The sign config with name '" + signConfigName + "' could not be found in org with ID '" + getSessionOrgId() + "'", 404);
			}
			return signConfig;
		}
		catch (SecSignerException | SQLException e)
		{
			throw new SecResultException("The sign config with name '" + signConfigName + "' could not be found in org with ID '" + getSessionOrgId() + "'", 404, e);
		}
	}


	/**
	 * Seals a single document with the given seal/signature config.
	 * 
	 * @param documents
	 * @param stampVisible
	 * @param stampText
	 * @param generateTimestamp
	 * @param sigPos
	 * @param sealing
	 * @param signatureFormat
	 * @param context
	 * @param connection
	 * @throws SecResultException
	 */
	private final SignatureDataHolder signSingleDocument(List<DocumentContent> documents, boolean stampVisible, String stampText, boolean generateTimestamp, List<Map<String, Object>> sigPos,
			Long remoteSigProvId, Long certUserId, boolean sealing, SignatureFormat signatureFormat, RequestContext context, Connection connection) throws SecResultException
	{
		SignatureDataHolder sealedDocuments;

		Logger.logInfo("Sign single PDF document with given remote signature provider with ID '" + remoteSigProvId + "' or certificate user ID '" + certUserId + "'.");
		// Documents are only logged here. Signing itself happens below.
		if (CollectionUtils.isNotEmpty(documents))
		{
			for (DocumentContent doc : documents)
			{
				Logger.logVerbose("Given document: " + doc.getName());
			}
		}

		// SecSignerException and SQLException become a 500 that names the documents. A
		// SecResultException passes through unchanged.
		try
		{
			sealedDocuments = signDocuments(documents, stampVisible, stampText, generateTimestamp, sigPos, remoteSigProvId, certUserId, sealing, signatureFormat, context, connection);
		}
		catch (SecSignerException | SQLException e)
		{
			Logger.logException(e);
			throw new SecResultException("Error while sealing single document " + documents + " Reason: " + e.getLocalizedMessage(), 500, e);
		}

		return sealedDocuments;
	}

	/**
	 * Seals multiple documents with the given seal/signature config.
	 * 
	 * @param documents
	 * @param stampVisible
	 * @param stampText
	 * @param generateTimestamp
	 * @param sigPos
	 * @param sealing
	 * @param signatureFormat
	 * @param context
	 * @param connection
	 * @throws SecResultException
	 */
	private final SignatureDataHolder signMultipleDocuments(List<DocumentContent> documents, boolean stampVisible, String stampText, boolean generateTimestamp, List<Map<String, Object>> sigPos,
			Long remoteSigProvId, Long certUserId, boolean sealing, SignatureFormat signatureFormat, RequestContext context, Connection connection) throws SecResultException
	{
		SignatureDataHolder sealedDocuments;

		Logger.logInfo("Sign multiple PDF docments with given remote signature provider with ID '" + remoteSigProvId + "' or certificate user ID '" + certUserId + "'.");
		if (CollectionUtils.isNotEmpty(documents))
		{
			for (DocumentContent doc : documents)
			{
				Logger.logVerbose("Given document: " + doc.getName());
			}
		}

		// The error handling is the same as in signSingleDocument. Only the log and error texts
		// differ.
		try
		{
			sealedDocuments = signDocuments(documents, stampVisible, stampText, generateTimestamp, sigPos, remoteSigProvId, certUserId, sealing, signatureFormat, context, connection);
		}
		catch (SecSignerException | SQLException e)
		{
			Logger.logException(e);
			throw new SecResultException("Error while sealing multiple documents " + documents + " Reason: " + e.getLocalizedMessage(), 500, e);
		}

		return sealedDocuments;
	}

	/**
	 * Creates the signature service response in case of a detached CADES or singlepdf PADES seal/signature
	 */
	private final void publishSealResult(SignatureDataHolder sealedDocuments, SignatureFormat signatureFormat)
	{
		Logger.logVerbose("Sealing a single document finished");
		// PADES returns the signed PDF, and CADES_DETACHED returns the prepared document. For any
		// other format "download" is left unset.
		if (signatureFormat == SignatureFormat.PADES)
		{
			// Result must be exactly 1 document. See checks before.
			PdfDocument doc = sealedDocuments.getSignatures().get(0);
			String filename = doc.getFileName();
			Logger.logVerbose("Returning sealed document as " + filename);
			result.put("download", new DocumentContent(doc.getDocumentBytes(), filename));
		}
		if (signatureFormat == SignatureFormat.CADES_DETACHED)
		{
			// Index 0 holds because only the singlepdf path calls this method, and that path
			// allows one document.
			DocumentContent preparedDoc = sealedDocuments.getPreparedDocuments().get(0);
			Logger.logVerbose("Returning signature file as " + preparedDoc.getName());
			result.put("download", preparedDoc);
		}
	}

	/**
	 * Creates the signature service response as zip file. Handles zip only
	 * 
	 * @param sealedDocuments
	 * @param replaceUnsafeFileNameChars
	 * @param signatureFormat
	 * @throws SecResultException
	 */
	private final void publishDownload(SignatureDataHolder sealedDocuments, boolean replaceUnsafeFileNameChars, SignatureFormat signatureFormat) throws SecResultException
	{
		// Zip creation happens here. The replaceUnsafeFileNameChars flag is handed on to it
		// together with the format.
		DocumentContent zipDoc = PortfolioDownloads.createSealedDocumentsZip(sealedDocuments, replaceUnsafeFileNameChars, signatureFormat);
		result.put("download", zipDoc);
	}

	/**
	 * Seals/signs the given documents.
	 * 
	 * @param documents
	 * @param stampVisible
	 * @param stampText
	 * @param generateTimestamp
	 * @param sealing
	 * @param signatureFormat
	 * @throws ServiceException
	 * @throws SQLException
	 * @throws SecResultException
	 */
	private final SignatureDataHolder signDocuments(List<DocumentContent> documents, boolean stampVisible, String stampText, boolean generateTimestamp, List<Map<String, Object>> sigPos,
			Long remoteSigProvId, Long certUserId, boolean sealing, SignatureFormat signatureFormat, RequestContext context, Connection connection) throws SecSignerException, SQLException, SecResultException
	{
		List<WorkflDocument> workflowDocuments = new ArrayList<>();
		List<List<PDFAnnotationDataItem>> allAnnotations = new ArrayList<>();
		Map<String, Object> params = getParams();

		// Annotations 4 and 6 are loaded once per request and shared by every document.
		SigAnnotation annotTop = getSigAnnotation(4, context, connection);
		SigAnnotation annotVis = getSigAnnotation(6, context, connection);

		for (DocumentContent doc : documents)
		{
			WorkflDocument workflDocument = new WorkflDocument();
			workflDocument.setOrigDocument(doc.getContent());
			workflDocument.setDocumentName(doc.getName());
			workflowDocuments.add(workflDocument);

			// allAnnotations is filled in the same loop as workflowDocuments, so index i of both
			// lists belongs to the same document.
			allAnnotations.add(createSignatureAnnotations(workflDocument, sigPos, stampVisible, stampText, sealing, annotTop, annotVis, params, null, context, connection));
		}

		List<DocumentSigningContext> docSigningContextList = new ArrayList<>();
		// This pairs each document with its own annotation list by index, which depends on the
		// equal sizes set up above.
		for (int i = 0; i < workflowDocuments.size(); i++)
		{
			docSigningContextList.add(new DocumentSigningContext(null, null, workflowDocuments.get(i)));
			docSigningContextList.get(i).setAnnotations(allAnnotations.get(i));
		}

		return createSignatures(docSigningContextList, remoteSigProvId, certUserId, sealing, generateTimestamp, signatureFormat, context, connection);
	}
	
	@Override
	protected void doDelete(RequestContext context, Connection connection) throws SecResultException
	{
		// DELETE always answers 405.
		throw methodNotAllowed();
	}
	@Override
	public StringBuilder createHtml()
	{
		return null;
	}

}
