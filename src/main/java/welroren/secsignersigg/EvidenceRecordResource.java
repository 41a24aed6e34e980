/*
 * Serves evidence records for a signature hash and computes file hashes, keeping every outcome in
 * the shared result map for createHtml to render. A GET sends the hex hash to HashTreeArchiver,
 * parses the first returned evidence record and validates each of its archive timestamps. It then
 * stores the timestamps, the record and the hash, unless a second path parameter "ers" asks for
 * the raw record as a download. A POST to "computeHash" puts the SHA-256 of an uploaded file into
 * result. Each branch checks its own permission before doing any work.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EvidenceRecordResource extends AbstractRestHandler
{
	@Override
	protected void doGet(RequestContext requestContext, Connection connection)
	    throws SQLException, ServiceException, RestException
	{
		// result is assigned only when isUsingRestDefaults() holds; otherwise this GET leaves
		// result as it was.
		if (isUsingRestDefaults())
			this.result = lookUpEvidenceRecord(getPathParam(0), requestContext, connection);
	}
	
	@Override
	protected void doPost(RequestContext requestContext, Connection connection)
			throws SQLException, ServiceException, RestException
	{
		// With any URL parameter count other than one, the method returns without touching result.
		if (this.getUrlParamCount() == 1)
		{
			if (!"computeHash".equalsIgnoreCase(getPathParam(0)))
				throw unknownParameter();
			
			computeFileHash(requestContext, connection);
			return;
		}
	}
	
	@Override
	protected void doDelete(RequestContext requestContext, Connection connection)
			throws RestException
	{
		// Every DELETE request is rejected here.
		throw methodNotAllowed();
	}
	
	/**
	 * Reads the multipart part "doc_file", digests its whole content in a single update call and
	 * stores the hex digest under "filehashhex".
	 */
	private final void computeFileHash(final RequestContext requestContext,
			final Connection conn) throws RestException
	{
		if (!this.permissionChecker.hasPermission(
				"welroren.secsignid.rest.v1.EvidenceRecord.computeHashOfFile",
				requestContext, conn))
		{
			throw new RestException("User '" + this.permissionChecker.getUserName()
					+ "' is not allowed to import users from a csv file.",
				403);
		}
		
		final DocumentContent docFile = getRequest().getFile("doc_file");
		
		Sha256Digest d = new Sha256Digest();
		d.update(docFile.getContent());
		this.result.put("filehashhex", HexUtil.toHex(d.doFinal()));
	}
	
	/**
	 * Builds the map that becomes result, or a one-entry map holding the ".ers" file on export;
	 * every failure is turned into a RestException with an HTTP status.
	 */
	private final Map<String, Object> lookUpEvidenceRecord(final String sighashhex,
			final RequestContext requestContext, final Connection conn)
			throws RestException
	{
		// At most two parameters are accepted: the hash, and optionally "ers".
		if (this.getUrlParamCount() > 2)
		{
			throw wrongParameterCount();
		}
		
		if (!this.permissionChecker.hasPermission(
				"welroren.secsignid.rest.v1.EvidenceRecord.generateEvidenceRecord",
				requestContext, conn))
		{
			throw new RestException("User '" + this.permissionChecker.getUserName()
					+ "' is not allowed to get details of a softkey.",
				403);
		}
		
		final ArchiveTimeStamp[] archiveTimeStamps;
		
		final Long orgId = getOrgIdOrDefault();
		byte[] sighash;
		
		try
		{
			// Input that cannot be parsed as hex is logged and answered with 400.
			sighash = HexUtil.fromHex(sighashhex);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new RestException("The specified hash is not in hexadecimal notation.",
					400);
		}
		
		HashTreeArchiver archiver = new HashTreeArchiver(requestContext,
		    getIdentityProvider());
		CertificateListResponse ers;
		
		try
		{
			// The request carries just this single hash. Any exception from the archiver becomes a
			// 404 that includes its message.
			OverSignaturesRequest foo = new OverSignaturesRequest();
			foo.setHashes(sighash);
			ers = archiver.getOverSignaturesForDocument(foo, orgId, conn);
		}
		catch (Exception ex)
		{
			Logger.logException(ex);
			throw new RestException("The evidence record look-up failed for the specified hash: "
					+ ex.getMessage(),
					404);
		}
		
		int ersStatus = ers.getStatusCode();
		Logger.logInfo("ersStatus = " + ersStatus);
		
		final EvidenceRecord evidenceRecord;
		// 4048: hash found in a hash tree that has no archive timestamp yet
		if (ersStatus == 4048)
		{
			Logger.logTrace("The specified hash was found in a hashtree but there is no archive timestamp for that hash tree yet: "
					+ ers.getStatusMsg());
			// Both stay null, so renderDetails shows the translated "no timestamp yet" text, while
			// sigHash is still stored. In this case the second path parameter is never examined.
			evidenceRecord = null;
			archiveTimeStamps = null;
		}
		else if (ersStatus == 0)
		{
			byte[][] certs = ers.getEncodedCerts();
			
			// Only certs[0] is used; a missing or empty array gives the 404 below.
			if (certs != null && certs.length >= 1 && certs[0] != null)
			{
				// The export check happens before any parsing or validation, so a record can be
				// downloaded without being validated here.
				if (getPathParamCount() == 2)
				{
					Map<String, Object> foo = new HashMap<String, Object>();
					if ("ers".equalsIgnoreCase(getPathParam(1)))
					{
						Logger.logInfo("Exporting the evidence record for signature hash "
								+ sighashhex + ".");
						// Export needs its own permission, on top of generateEvidenceRecord.
						if (!this.permissionChecker.hasPermission(
								"welroren.secsignid.rest.v1.EvidenceRecord.exportEvidenceRecord",
								requestContext, conn))
						{
							throw new RestException(
									"User '"
											+ this.permissionChecker.getUserName()
											+ "' is not allowed to export an evidence record.",
									403);
						}
						
						foo.put("file", new DocumentContent(
								certs[0], sighashhex + ".ers"));
						return foo;
					}
					// A second path parameter other than "ers" is rejected.
					throw this.unknownParameter();
				}
				
				try
				{
					// Each timestamp is validated against the organisation's chain validator,
					// using the configured future-time tolerance. Any failure, including an empty
					// timestamp list, ends in the 404 below.
					evidenceRecord = new EvidenceRecord(new ByteArrayInputStream(certs[0]));
					CertificateChainValidator chainValidator = requestContext
							.getCertificateValidator(conn).getChainValidator(orgId, conn);
					
					int oversigTSPServerFutureTimetolerance = requestContext.getSettings()
							.getOversigTSPServerFutureTimetolerance();
					
					archiveTimeStamps = evidenceRecord.getArchiveTimeStamps();
					int count2 = 0;
					// The null test comes first so that length is never read on null; count2 is
					// set inside the condition and bounds the loop below.
					if (archiveTimeStamps == null || (count2 = archiveTimeStamps.length) < 1)
						throw new ParseException(
								"The generated evidence record does not contain any archive timestamp.",
								0);
					for (int t2 = 0; t2 < count2; t2++)
					{
						evidenceRecord.validateTimeStamp(t2, chainValidator,
								oversigTSPServerFutureTimetolerance);
					}
				}
				catch (Exception ex)
				{
					Logger.logException(ex);
					throw new RestException("No evidence record could not be built for the specified hash.",
					        404);
				}
			}
			else
			{
				// No evidence record returned:
				throw new RestException("No evidence record returned for the specified hash.",
						404);
			}
		}
		else
		{
			throw new RestException("No evidence record could be constructed for the specified hash: "
					+ ers.getStatusMsg(),
					404);
		}
		
		// These three keys are read back by createHtml and renderDetails.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("archiveTimeStamps", archiveTimeStamps);
		resultMap.put("evidenceRecord", evidenceRecord);
		resultMap.put("sigHash", sighash);
		
		return resultMap;
	}
	
	@Override
	public StringBuilder createHtml()
	{
		// The key decides, not its value: in the 4048 case the value is null but the key exists,
		// so the details page is still shown.
		if (this.result.containsKey("archiveTimeStamps"))
			return renderDetails();
		else
		{
			// Results without that key, such as the computeHash output, are rendered into the
			// import page.
			StringBuilder sb = getPatternText("pattern/pattern_evidencerecord_import.html");
			StringUtil.replaceKeysEscaped(sb, toReplaceValues(this.result));
			return sb;
		}
	}
	
	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPostDelete;
	}
	
	private final StringBuilder renderDetails()
	{
		StringBuilder sb = getPatternText("pattern/pattern_evidencerecord_details.html");
		
		EvidenceRecord evidenceRecord = (EvidenceRecord) this.result.get("evidenceRecord");
		ArchiveTimeStamp[] archiveTimeStamps = (ArchiveTimeStamp[]) this.result
		    .get("archiveTimeStamps");
		
		byte[] sigHash = (byte[]) this.result.get("sigHash");
		
		StringBuilder hashtreeHtml = new StringBuilder();
		StringBuilder archiveStampsHtml = new StringBuilder();
		StringBuilder ersDetails = new StringBuilder();
		
		if (null == archiveTimeStamps)
		{
			Logger.logWarning("Archive timestamp to render is missing."
					+ " Will include a message that there is no archive timestamp for the found hash in the tree yet.");
			String foo = translate("10000335");
			ersDetails.append(foo);
			hashtreeHtml.append(foo);
			archiveStampsHtml.append(foo);
		}
		else
		{
			ersDetails.append(evidenceRecord == null ? "ERS details to render missing" : evidenceRecord.toString());
			
			// Render hashtree:
			Enumeration<HashTreeNode> tree = archiveTimeStamps[0].getHashTree().preorderEnumeration();
			ArrayList<HashTreeNode> orderLikeXml = new ArrayList<HashTreeNode>();
			while (tree.hasMoreElements())
				orderLikeXml.add(tree.nextElement());
			Collections.reverse(orderLikeXml);
			for (HashTreeNode current : orderLikeXml)
			{
				hashtreeHtml.append("<p>");
				
				// Indent (depth in tree):
				HashTreeNode p = current;
				// Adds one em space per ancestor: none for the root, two for a1 in the example
				// above.
				while ((p = p.getParent()) != null)
					hashtreeHtml.append("&emsp;");
				
				boolean matchesSighash;
				try
				{
					// Only leaves whose original-order hash equals the signature hash are bolded.
					// A ParseException counts as no match, so one bad node does not stop the
					// rendering.
					matchesSighash = current instanceof HashTreeLeaf
							&& Arrays.equals(sigHash, current.getHashes().getOriginalOrderHash());
				}
				catch (ParseException e)
				{
					Logger.logException(e);
					Logger.logError("Could not check if the current hash in the tree is the signature hash: "
							+ e.getMessage());
					matchesSighash = false;
				}
				if (matchesSighash)
					hashtreeHtml.append("<b>");
				hashtreeHtml.append(current.getLabel());
				if (matchesSighash)
					hashtreeHtml.append("</b>");
				
				hashtreeHtml.append("</p>");
			}
			// Timestamps are shown in LONG date and time style, in the locale of the configured
			// language.
			DateFormat df = java.text.DateFormat.getDateTimeInstance(
					java.text.DateFormat.LONG,
					java.text.DateFormat.LONG,
					new java.util.Locale(
							RequestContext.getInstance().getSettings().getLanguage()));
			// Render archive timestamps:
			for (ArchiveTimeStamp stamp : archiveTimeStamps)
			{
				archiveStampsHtml.append("<p>");
				TimeStampToken token = stamp.getDigestInfo();
				// Each line gives a timestamp's signing time and the short subject name of its
				// signer certificate.
				archiveStampsHtml.append(df.format(token.getSigningTime()));
				archiveStampsHtml.append("&emsp;");
				archiveStampsHtml.append(token.getSignerCertificate()
						.getSubjectShortName());
				archiveStampsHtml.append("</p>");
			}
		}
		
		Map<String, Object> repl = new HashMap<String, Object>();
		// The first pass fills the plain text values through the escaped replacement. The
		// generated HTML fragments go through the separate replaceKeysWithFlag call below.
		repl.put("%ersdetails%", ersDetails.toString());
		repl.put("%sighashhex%", HexUtil.toHex(sigHash));
		// This is "true" only when archive timestamps exist, i.e. not in the 4048 case.
		repl.put("%ersdownloadpossible%", Boolean.valueOf(null != archiveTimeStamps).toString());
		StringUtil.replaceKeysEscaped(sb, repl);
		
		repl = new HashMap<String, Object>();
		repl.put("%reducedhashtree%", hashtreeHtml.toString());
		repl.put("%archivetimestamps%", archiveStampsHtml.toString());
		StringUtil.replaceKeysWithFlag(sb, repl, false);
		return sb;
	}
}
