/*
 * Serves REST requests for the trusted CAs ("trust centers") of the session's organization. GET
 * lists every trusted CA with flags for access and customer CA, or returns one CA with its URLs,
 * CA certificates and check configuration. POST imports a CA certificate, changes access or the
 * check type, or, outside REST defaults, imports a CRL or a certificate stack; DELETE removes CA
 * certificates. Each handler first checks a named permission and throws a 403 SecResultException
 * without it, stores its map in the inherited result field, and createHtml later renders that
 * field as list or details HTML.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAAccess;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.bo.TrustedCAURL;

public class TrustCenterAction extends RestRequest {
    /**
     * Set only by doGet and read only by renderList for the %org% placeholder, so it stays null
     * until a GET has completed on this object.
     */
    private String orgName; // name of mandant as fetched from the database

    @Override
    protected void doGet(RequestContext ctx, Connection con)
            throws SQLException, SecSignerException, SecResultException {

        // The number of path parameters picks the view: none gives the full list, one gives the
        // details of the CA with that id, and any other count is rejected before anything is read.
        switch (getPathParamCount()) {
            case 0:
                result = getTrustCenterList(ctx, con);
                break;
            case 1:
                Long trustCenterId = getPathParamLong(0);

                result = getTrustCenterDetails(trustCenterId, ctx, con);
                break;
            default:
                throw wrongParameterCount();
        }

        // Runs after result is built, so a permission or lookup failure above leaves orgName
        // unset; renderList needs it for the %org% placeholder.
        orgName = OrgDao.findShortNameByOrgId(getSessionOrgId(), ctx, con);
    }

    @Override
    protected void doPost(RequestContext ctx, Connection con)
            throws SQLException, SecSignerException, SecResultException {

        HttpRequest rq = getRequest();
        // In REST-defaults mode path segment 0 holds one or more CA ids; an uploaded "cacert" file
        // takes precedence over the "update" parameter, and only the status update uses all ids,
        // the other two branches use just the first.
        if(isUsingRestDefaults()) {
            Long[] trustCenterIds = getPathParamLongs(0);

            if (rq.getFile("cacert") != null) {
                result = importCaCert(trustCenterIds[0], ctx, con);
            } else {
                // Calling equalsIgnoreCase on the literal tolerates a missing parameter, so a
                // request without "update" ends in unknownPostedParameter instead of a
                // NullPointerException.
                String updateOp = getPostedParameter("update");
                if ("status".equalsIgnoreCase(updateOp)) {
                    assignTrustCenters(trustCenterIds, ctx, con);
                }
                else if ("cachecktype".equalsIgnoreCase(updateOp)) {
                    updateCaCheckType(trustCenterIds[0], ctx, con);
                }
                else {
                    throw unknownPostedParameter();
                }
            }
        } else {
            String certstackurl = getPostedParameter("certstackurl");
            DocumentContent certstackfile = rq.getFile("cert_stack_pkcs7");

            // An uploaded "crl" file wins over any stack; otherwise a URL, a PKCS7 file or both go
            // to importCertStack, which itself rejects the case where both are given.
            if (rq.getFile("crl") != null) {
                result = importCrl(ctx, con);
            } else if (certstackurl != null || null != certstackfile) {
            	result = importCertStack(certstackfile, certstackurl, ctx, con);
            } else {
                throw new SecResultException("The POST does not contain an url to receive the signed certstack.",
                                             400);
            }
        }
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection con)
    throws SQLException, SecSignerException, SecResultException {
        // The only accepted shape is exactly three path parameters of the form id/CACerts/ids;
        // three parameters with a different middle segment skip the return and fall through to
        // unknownParameter below.
        if (isUsingRestDefaults()) {
            if (getPathParamCount() == 3) {
                Long trustCenterId = getPathParamLong(0);
                Long[] caCerts = getPathParamLongs(2);
                if ("CACerts".equalsIgnoreCase(getPathParam(1))) {
                    deleteCaCerts(trustCenterId, caCerts, ctx, con);
                    return;
                }
            }
            else {
                throw wrongParameterCount();
            }
        }
        else {
            throw wrongParameterCount();
        }

        throw unknownParameter();
    }


    /**
     * Returns a list with all trust centers existing in the database.
     *
     * @param ctx the context under which to process the request
     * @param con the database connection to use
     * @return the list of all trust centers
     * @throws SQLException in case of database errors
     * @throws SecResultException in case of any error
     */
    private final Map<String, Object> getTrustCenterList(RequestContext ctx, Connection con)
            throws SecResultException, SQLException {

        // The permission is checked before any database read, so an unauthorized caller gets 403
        // without touching the CA tables.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList",
                ctx, con)) {
            throw new SecResultException("User '" + session.getName() + "' is not allowed"
                    + " to get list of trustcenter.", 403);
        }

        // List all trust centers
        List<TrustedCA> trustcentersList = new TrustedCAManager(ctx, getIdentityProvider()).listTrustedCAs(false, con);

        // Check which trust centers are assigned to this mandant
        TrustedCAAccessDao trustedCAAccessDao = new TrustedCAAccessDao(ctx, getIdentityProvider());
        TrustedCAAccess trustedCAAccessTemplate = new TrustedCAAccess();
        trustedCAAccessTemplate.setTrustedCAId(getSessionOrgId());
        List<TrustedCAAccess> trustCenterAccessList = trustedCAAccessDao.findByExample(trustedCAAccessTemplate, con);
        Set<Long> activeTrustcenterIds = new HashSet<>();
        for (TrustedCAAccess trustCenterAccess : trustCenterAccessList) {
            activeTrustcenterIds.add(trustCenterAccess.getOrgId());
        }

        // The object returned by getLicence decides per CA, by its id narrowed to int, whether it
        // counts as a customer CA.
        DateUtil2 dateUtil = ctx.getLicence();

        // Keyed by the CA id as a string, e.g. CA 7 becomes "7" mapping to its fields plus
        // "active" (1 or 0) and "customerca"; HashMap order is unspecified, which is why
        // renderList sorts the keys itself.
        Map<String, Object> resultMap = new HashMap<>();
        // A null list from the manager yields an empty map instead of an error.
        if (trustcentersList != null) {
            for (TrustedCA trustcenter : trustcentersList) {
                Map<String, Object> map = caToMap(trustcenter);
                map.put("active", activeTrustcenterIds.contains(trustcenter.getId()) ? 1 : 0);
                map.put("customerca", dateUtil.isCustomerCa(trustcenter.getId().intValue()));
                resultMap.put(String.valueOf(trustcenter.getId()), map);
            }
        }
        return resultMap;
    }

    private final Map<String, Object> getTrustCenterDetails(Long trustCenterId,
                                                            RequestContext ctx, Connection con)
    throws SecResultException, SQLException, SecSignerException {

        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails",
                           ctx, con)) {
            throw new SecResultException("User '" + session.getName() + "' is not allowed"
                    + " to get details of trustcenter.", 403);
        }

        // The CA is looked up by its id narrowed to int; the URLs and certificates below are
        // filtered by the same Long id.
        TrustedCA trustcentersListResult = new TrustedCAManager(ctx, getIdentityProvider()).findById(trustCenterId.intValue(), con);

        // initialize with URLs and CA certs
        List<TrustedCAURL> urls;
        List<TrustedCACerts> caCerts;

        TrustedCaUrlDao urlDao = new TrustedCaUrlDao(ctx, getIdentityProvider());
        TrustedCAURL caUrlTemplate = new TrustedCAURL();
        caUrlTemplate.setTrustedCAId(trustCenterId);
        // Finds all URL rows whose trusted CA id equals the requested id; they are keyed by URL id
        // as a string in a LinkedHashMap so the DAO's order survives into the response.
        urls = urlDao.findByExample(caUrlTemplate, con);

        Map<String, Object> resultUrlsMap = new LinkedHashMap<>();
        for (TrustedCAURL url : urls) {
            resultUrlsMap.put(String.valueOf(url.getId()), urlToMap(url));
        }

        TrustedCaCertService certsService = new TrustedCaCertService(ctx, getIdentityProvider());
        TrustedCACerts cert = new TrustedCACerts();
        cert.setTrustedCAId(trustCenterId);
        // Same pattern for CA certificates: each row becomes a map from certToMap keyed by its
        // certificate id string, keeping the service's order.
        caCerts = certsService.findByExample(cert, con);
        Map<String, Object> resultCaCertsMap = new LinkedHashMap<>();
        for (TrustedCACerts details : caCerts) {
            resultCaCertsMap.put(String.valueOf(details.getId()), certToMap(details));
        }

        // add URLs and CA certs to CA itself
        Map<String, Object> trustcenterDetails = caToMap(trustcentersListResult);
        trustcenterDetails.put("urls", resultUrlsMap);
        trustcenterDetails.put("cacerts", resultCaCertsMap);

        // check configuration
        OrgCACheckConfManager orgCaCheckConfADb = new OrgCACheckConfManager(ctx, getIdentityProvider());
        OrgCACheckConf filter = new OrgCACheckConf();
        filter.setTrustedCaId(trustCenterId);
        filter.setOrgId(getSessionOrgId());
        List<OrgCACheckConf> orgCaCheckConfList =
        	orgCaCheckConfADb.findByExample(filter, con);
        // An org with no own configuration gets a placeholder whose check type is -1; exactly one
        // row is used as is; more than one row breaks the one-per-org-and-CA rule and yields 500.
        if (orgCaCheckConfList.isEmpty()) {
        	OrgCACheckConf checkConf = new OrgCACheckConf();
        	checkConf.setCertStatChkTypeId(Long.valueOf(-1));
        	trustcenterDetails.put("cacheckconf", toMap(checkConf));
        } else {
	        if (orgCaCheckConfList.size() != 1) {
	            throw new SecResultException("Found " + orgCaCheckConfList.size() +
	                                         " instances of certificate check types for trusted CA with id '" +
	                                         trustCenterId + "' and org '" + getSessionOrgId() + "'.",
	                                         500);
	        }
	        trustcenterDetails.put("cacheckconf", toMap(orgCaCheckConfList.get(0)));
        }
        // The settings default is added in every case, so a client can show it next to the
        // org-specific value or the -1 placeholder.
        trustcenterDetails.put("defaultcacheckconf", ctx.getSettings().getCertDefaultCheckType());
        return trustcenterDetails;
    }

    /**
     * synchronized locks this action object, so it serializes only calls made on the same
     * instance.
     */
    private final synchronized void assignTrustCenters(Long[] trustCenterIds,
                                                      RequestContext ctx, Connection con)
            throws SecResultException, SQLException, SecSignerException {

        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter",
                ctx, con)) {
            throw new SecResultException("User '" + session.getName() + "' is not allowed"
                    + " to update trustcenter.", 403);
        }

        // parseInt throws NumberFormatException when "assign" is missing or not numeric; only the
        // value 1 assigns, any other number removes access.
        boolean assignTrustCenter = (Integer.parseInt(getPostedParameter("assign")) == 1);
        Logger.logInfo((assignTrustCenter ? "Assign trustcenter to mandant" : "Remove trustcenter from mandant")
                 + " with orgId '" + getSessionOrgId() + "'.");

        CancelResponse2 response;
        Integer[] assignedTrustCenterIds = new Integer[trustCenterIds.length];
        // The Long ids are narrowed to Integer for the request; values beyond the int range would
        // wrap.
        Arrays.setAll(assignedTrustCenterIds, i -> trustCenterIds[i].intValue());

        InsertTrustedCaAccessRequest request = new InsertTrustedCaAccessRequest();
        // When assigning, the same id array is set both as trusted CA ids and as access user ids;
        // when removing, only the trusted CA ids are set.
        if (assignTrustCenter) {
            request.setTrustedCaIds(assignedTrustCenterIds);
            request.setAccessUserIds(assignedTrustCenterIds);
        } else {
            request.setTrustedCaIds(assignedTrustCenterIds);
        }

        TrustedCAAccessDao accessDao = new TrustedCAAccessDao(ctx, getIdentityProvider());
        try {
            // A BoException from the DAO is logged and turned into a 500 before anything is
            // committed.
            response = accessDao.processAccessRequest(request, getSessionOrgId(), con);
        } catch (BoException ex) {
            Logger.logExceptionWithMessage(ex, "Cannot update access of trustcenter in database: " + ex.getMessage());
            throw new SecResultException("Cannot update access of trustcenter in database: " + ex.getMessage(),
                                         500, ex);
        }

        // The response is checked before the commit, and the validator reload below runs only
        // after the commit has succeeded.
        checkResponse(response);
        con.commit();
        // ### HACK
        ctx.getCertificateValidator(con).reload(con); // reload trusted CAs
        // END OF HACK ###
    }

    private final synchronized void updateCaCheckType(Long trustCenterId, RequestContext ctx, Connection con)
            throws SecResultException, SQLException, SecSignerException {

        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter",
                ctx, con)) {
            throw new SecResultException("User '" + session.getName() + "' is not allowed"
                    + " to update trustcenter.", 403);
        }

        // A missing "cachecktype" gives 400; a present but non-numeric value makes parseInt throw
        // NumberFormatException.
        String p = getPostedParameter("cachecktype");
        if (p != null) {
            int newCheckType = Integer.parseInt(p);

            Logger.logInfo("Update CA check type of trustcenter with ID '"
                    + trustCenterId + "' for orgId '" + getSessionOrgId() + "'.");
            TrustedCAManager trustedCaMgr = new TrustedCAManager(ctx, getIdentityProvider());
            try {
                // The new check type is stored per CA and session org; a BoException becomes an
                // internal error and the cache clearing below is skipped.
                trustedCaMgr.setDifferingCheckType(trustCenterId, newCheckType, getSessionOrgId(), con);
            } catch (BoException ex) {
                throw internalError("Cannot update CA check type", ex);
            }
            // ### HACK
            CertificateValidator.clearOrgCheckCache();  // make sure the new setting is used
            // END OF HACK ###
        } else {
            throw new SecResultException("Cannot update CA check type. Parameter cachecktype is missing",
                        400);
        }
    }

    /**
     * Imports a CRL from POST data given in 'crl'. It may either be
     * 1. an unencoded DER CRL, or
     * 2. a ZIP archive containing a DER or BER encoded CRL and the DER encoded certificate under which the CRL is signed
     */
    private final Map<String, Object> importCrl(RequestContext ctx, Connection con)
            throws SecResultException, SQLException, SecSignerException {

        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.TrustCenter.importCRL", ctx, con)) {
            throw new SecResultException("User '" + session.getName() + "'"
                    + " is not allowed to import a CRL.", 403);
        }

        Map<String, Object> resultMap = new HashMap<>();

        HttpRequest rq = getRequest();
        // "trustedcaurl" is optional: null or blank gives a null URL id, any other text goes
        // through Long.valueOf, which throws NumberFormatException on non-numeric input.
        String _trustcaUrl    = rq.getStringParameter("trustedcaurl");
        Long   trustedCaUrlId = (_trustcaUrl == null || _trustcaUrl.trim().isEmpty())
                			  ? null
                			  : Long.valueOf(_trustcaUrl);

        // doPost only calls this method when a "crl" file is present, so crlFile is not null here.
        DocumentContent crlFile = rq.getFile("crl");
		String crlFileName = crlFile.getName();
		byte[] crlFileData = crlFile.getContent();
		byte[] crl = null; // the CRL to import
        X509Cert certificate = null; // its assumed signing certificate
        // The upload's file name alone decides the mode: a name ending in ".zip" is unpacked,
        // anything else is taken as raw CRL bytes with no signing certificate.
        if (EnvPathUtils.endsWithAny(crlFileName, ".zip")) {
			ZipArchive crlZip;
            try {
                crlZip = new ZipArchive(crlFileData);
            }
            catch (Exception ex) {
                Logger.logException(ex);
                throw new SecResultException("The uploaded ZIP file supposed to" +
                								" contain a CRL and its signing certificate could" +
                								" not be read: " + ex.getMessage() , 400);
            }
			// Each entry is classified by its lower-cased suffix, so "A.CRL" and "ca.der" are
			// accepted, while a second .crl, a second .der, an unreadable .der or any other file
			// such as "readme.txt" aborts with 400.
			for(String zipEntry : crlZip) {
				if(zipEntry.toLowerCase().endsWith(".crl")) {
					if(crl != null) {
						throw new SecResultException("The uploaded ZIP contains" +
								" more than one CRL file. It must contain exactly one" +
								" file ending with '.crl' and one file ending with '.der'" +
								" where the former file contains the CRL while the latter" +
								" contains its assumed signing certificate."
								, 400);						
					}

					crl = crlZip.getBytes(zipEntry);
					Logger.logTrace("The file " + zipEntry + " found in the" +
									" uploaded ZIP file will be regarded as a CRL to import.");
				} else if(zipEntry.toLowerCase().endsWith(".der")) {
					if(certificate != null) {
						throw new SecResultException("The uploaded ZIP contains" +
								" more than one certificate file. It must contain exactly one" +
								" file ending with '.crl' and one file ending with '.der'" +
								" where the former file contains the CRL while the latter" +
								" contains its assumed signing certificate."
								, 400);						
					}

					try {
						certificate = new X509Cert(crlZip.getBytes(zipEntry));
					}
					catch(Exception ex) {
						Logger.logException(ex);
						throw new SecResultException("The uploaded ZIP contains" +
										" a corrupt certificate file: " + ex.getMessage() + " " +
										" It must contain exactly one" +
										" file ending with '.crl' and one file ending with '.der'" +
										" where the former file contains the CRL while the latter" +
										" contains its assumed signing certificate."
										, 400);						
					}

					Logger.logTrace("The file " + zipEntry + " found in the" +
									" uploaded ZIP file will be regarded as a possible signing" +
									" certificate of the CRL to import. Other trusted certificates" +
									" already in the database will be considered too.");
				} else {
					throw new SecResultException("Found the unexpected file " + zipEntry + " in" +
									" the uploaded ZIP file." +
									" It must contain exactly one" +
									" file ending with '.crl' and one file ending with '.der'" +
									" where the former file contains the CRL while the latter" +
									" contains its assumed signing certificate."
									, 400);
				}
			}
			// The archive is cleared once both parts have been copied out; the checks below then
			// require that one CRL and one certificate were found.
			crlZip.clear();

			if(crl == null) {
				throw new SecResultException("The uploaded ZIP file does not contain" +
						" a CRL file. It must contain exactly one" +
						" file ending with '.crl' and one file ending with '.der'" +
						" where the former file contains the CRL while the latter" +
						" contains its assumed signing certificate."
						, 400);					
			}

			if(certificate == null) {
				throw new SecResultException("The uploaded ZIP file does not contain" +
						" a certificate file. It must contain exactly one" +
						" file ending with '.crl' and one file ending with '.der'" +
						" where the former file contains the CRL while the latter" +
						" contains its assumed signing certificate."
						, 400);					
			}
        } else {
			// In this branch certificate stays null, so the importer receives no explicit signing
			// certificate.
			crl = crlFileData; // data in file is assumed to be a DER-encoded CRL
		}

		CrlImporter crlImporter = new CrlImporter(ctx, getIdentityProvider());
        try {
        	// Receives the CRL bytes, the certificate (null outside ZIP mode), the optional URL id
        	// and the session org.
        	crlImporter.importCrl(crl, certificate, false, // certificate may be null
	        					  trustedCaUrlId, getSessionOrgId(),
	        					  con);
        }
		catch (BoException ex) {
			Logger.logExceptionWithMessage(ex, "Cannot insert CRL into database: " + ex.getMessage());
			throw new SecResultException("Cannot insert CRL into database: " + ex.getMessage(),
					                     500, ex);
		} catch (ClassCastException ex) {
			Logger.logExceptionWithMessage(ex, "Cannot insert CRL into database: " + ex.getMessage());
			throw new SecResultException("CRL file could not be read. Wrong format?" +
			                             " (" + ex.getMessage() + ")",
					                     400, ex);
		}

        // The counters are constants: a successful call always reports exactly one CRL imported,
        // zeros everywhere else and an empty error list.
        resultMap.put("numberOfCertsImported", 0L);
        resultMap.put("numberOfCertsSkipped", 0L);
        resultMap.put("numberOfOcspRespImported", 0L);
        resultMap.put("numberOfOcspRespSkipped", 0L);
        resultMap.put("numberOfCRLsImported", 1L);
        resultMap.put("numberOfCRLsSkipped", 0L);
        resultMap.put("numberOfCertsError", 0L);
        resultMap.put("importErrMsg", new LinkedList<String>());
        return resultMap;
    }

    /**
     * Wraps the uploaded bytes in a one-element insert request for the given CA; any exception,
     * including one from checkResponse or the reload, is logged and reported as 500, and success
     * returns an empty map.
     */
    private final Map<String, Object> importCaCert(Long trustCenterId,
    											   RequestContext ctx, Connection con)
            throws SecResultException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.TrustCenter.importCACert", ctx, con)) {
            throw new SecResultException("User '" + session.getName() + "'"
                    + " is not allowed to import a CA certificate.", 403);
        }

        DocumentContent caCertFile = getRequest().getFile("cacert");

        TrustedCaCertService caCertService = new TrustedCaCertService(ctx, getIdentityProvider());
        try {
            TrustedCACerts caCerts = new TrustedCACerts();
            caCerts.setCertificate(caCertFile.getContent());
            caCerts.setTrustedCAId(trustCenterId);
            List<TrustedCACerts> insertCerts = new ArrayList<>();
            insertCerts.add(caCerts);
            InsertTrustedCaCertsRequest insertRequest = new InsertTrustedCaCertsRequest();
            insertRequest.setCerts(insertCerts);
            checkResponse(caCertService.insertCaCerts(insertRequest, getSessionOrgId(), con));
            // ### HACK
            ctx.getCertificateValidator(con).reload(con); // reload trusted CAs
            // END OF HACK ###
            return new HashMap<String, Object>();
        } catch (Exception ex) {
            Logger.logExceptionWithMessage(ex, "Cannot insert CA certificates into database: " + ex.getMessage());
            throw new SecResultException("Cannot insert CA certificates into database: " + ex.getMessage(),
                                         500, ex);
        }
    }

    private final void deleteCaCerts(Long trustCenterId, Long[] caCertIds,
                                     RequestContext ctx, Connection con)
    throws SecResultException, SQLException, SecSignerException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.TrustCenter.deleteCACert", ctx, con)) {
            throw new SecResultException("User '" + session.getName() + "'"
                    + " is not allowed to delete a CA certificate.", 403);
        }

        TrustedCaCertService caCertService = new TrustedCaCertService(ctx, getIdentityProvider());
        // Each id is deleted with its own request; the first BoException stops the loop with 500,
        // so later ids are not attempted and the validator reload is skipped.
        for (Long caCert : caCertIds) {
            DeleteTrustedCaCertsRequest dtcr = new DeleteTrustedCaCertsRequest();
            // The Long id is narrowed to int for the request; values beyond the int range would
            // wrap.
            dtcr.setFromId(Integer.valueOf(caCert.intValue()));
            try {
                checkResponse(caCertService.deleteCaCert(dtcr, con));
            }
            catch (BoException ex) {
                Logger.logException(ex);
                throw new SecResultException("Cannot delete trusted ca cert with ID '" + caCert +
                                             "': " + ex.getMessage(),
                                             500);
            }
        }
        // ### HACK
        ctx.getCertificateValidator(con).reload(con); // reload trusted CAs
        // END OF HACK ###
    }

    private final Map<String, Object> importCertStack(DocumentContent certstackfile, String url,
    												  RequestContext ctx, Connection con)
    throws SecResultException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.TrustCenter.importCertificateStack",ctx, con)) {
			throw new SecResultException("User '" + session.getName() + "'"
										 + " is not allowed to import a certificate from an url.",
                                         403);
		}

		// A URL and a file together are rejected with 500; with only a URL the stack is downloaded
		// using the TLS session cache and protocol bounds from the context, and download errors
		// also give 500.
		if (null != url) {      // Import the certstack from the given url.
		    if (null != certstackfile) {
                throw new SecResultException("Must not specify certificate stack and its URL at the same time.",
                                             500);
		    }
			Logger.logVerbose("Loading certificate stack from '" + url + "'.");
			try {
				certstackfile = HttpClient.httpGet(url, ctx.getSettings().isUseJdkUrlConnection(),
                 							ctx.getTlsSessionCache(), ctx.getMinVersion(), ctx.getMaxVersion(), false);
			}
			catch (Exception ex) {
                Logger.logException(ex);
                throw new SecResultException("Cannot download certificate stack from URL '"
                                             + url + "': " + ex.getMessage(),
                                             500, ex);
			}
		}
		// The bytes are read only to reject a missing stack; the importer receives the
		// DocumentContent object itself.
		byte[] certstack = (null == certstackfile) ? null : certstackfile.getContent();
		if (null == certstack) {
		    throw new SecResultException("The certificate stack to import is null.", 500);
        }
		TrustedCAManager trustedCaManager = new TrustedCAManager(ctx, getIdentityProvider());
		try {
			trustedCaManager.importCertStack(certstackfile, false, getSessionOrgId(), null, con);
		} catch (Exception ex) {
			Logger.logException(ex);
            throw new SecResultException("Could not import the certificate stack from URL '"
                                         + url + "': " + ex.getMessage(),
                                         500, ex);
		}
		// Returns the current result field unchanged, and doPost assigns it back to result, so the
		// response carries whatever result held before this call.
		return result;
	}

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostPutDelete;
    }

    @Override
    public StringBuilder createHtml() {

        // REST-defaults mode renders the single-CA details view from result; otherwise result is
        // treated as the CA list keyed by id.
        if(isUsingRestDefaults()) {
            return renderDetails();

        } else {
            return renderList();
        }
    }

    private final StringBuilder renderList() {
    	// The list header gets %org% and the top-level result values substituted first; each CA
    	// then produces one item appended after it, and the list-end pattern closes it.
    	StringBuilder template = createListHtml("trustcenter");

		Map<String, String> pmap = new HashMap<>();
		pmap.put("%org%", this.orgName);
    	addReplaceValues(pmap, result);
		StringUtil.replaceKeysEscaped(template, pmap);

		StringBuilder item_template = getPatternText("pattern/pattern_trustcenter_listitem.html");

		List<String> trustcenterIds = new ArrayList<String>(result.keySet());
		// Customer CAs sort before all others, and within each group names are compared
		// lower-cased; e.g. customer "Zeta" precedes non-customer "Alpha", and non-customer "beta"
		// follows "Alpha".
		trustcenterIds.sort((tc1, tc2)
				-> {
                        Map<String, Object> tc1result = (Map<String, Object>)result.get(tc1);
                        Map<String, Object> tc2result = (Map<String, Object>)result.get(tc2);
                        boolean tc1IsCustomerCa = (boolean)tc1result.get("customerca");
                        boolean tc2IsCustomerCa = (boolean)tc2result.get("customerca");
                        if(tc1IsCustomerCa && !tc2IsCustomerCa) {
                            return -1;
                        } else if(!tc1IsCustomerCa && tc2IsCustomerCa) {
                            return 1;
                        } else {
                            return ((String)tc1result.get("name")).toLowerCase().compareTo(((String)tc2result.get("name")).toLowerCase());
                        }
                    } );

		for(String trustcenterId : trustcenterIds) {
			@SuppressWarnings("unchecked")
			Map<String, Object> caResult = (Map<String, Object>) result.get(trustcenterId);
			Map<String, String> lmap = toTemplateMap(caResult);
			// Matches only the Integer 1 that getTrustCenterList stores for CAs the org has access
			// to; every other value leaves the checkbox empty.
			if(Integer.valueOf(1).equals(caResult.get("active"))) {
				lmap.put("%tc-checked%", "checked");
			} else {
				lmap.put("%tc-checked%", "");
			}

			// handle details field
			@SuppressWarnings("unchecked")
			Map<String, Object> status = (Map<String, Object>)caResult.get("status");
			// The CA's nested "status" map, if any, adds its values to the same replacement map as
			// the CA fields.
			addReplaceValues(lmap, status);

			// The shared item template is copied for each CA so that its placeholders remain
			// intact for the next item.
			StringBuilder merged_item_template = new StringBuilder(item_template);
			StringUtil.replaceKeysEscaped(merged_item_template, lmap);

			template.append(merged_item_template);
		}

		template.append(this.getPatternText("pattern/pattern_listview_end.html"));

		return template;
    }

    private final StringBuilder renderDetails() {
        // Top-level CA fields and, when present, the fields of the org's check configuration are
        // merged into one map and substituted escaped in a first pass.
        StringBuilder template = getPatternText("pattern/pattern_trustcenter_details.html");
        @SuppressWarnings("unchecked")
        Map<String, Object> detailsResult = result;
        Map<String, String> dvmap = toTemplateMap(detailsResult);

        Map<String, Object> co = (Map<String, Object>) result.get("cacheckconf");
        if (co != null) {
            addReplaceValues(dvmap, co);
        }
        StringUtil.replaceKeysEscaped(template, dvmap);

        // *** Render URLs **************************************************
        @SuppressWarnings("unchecked")
        Map<String, Object> urlMap = (Map<String, Object>) detailsResult.get("urls");
        // The URL and certificate maps are rendered as list views separately and inserted in a
        // second substitution pass after the escaped pass.
        StringBuilder urlListSb = renderMapListView(urlMap, "url", false);
        // ******************************************************************

        // *** Render CA Certificates **************************************
        @SuppressWarnings("unchecked")
        Map<String, Object> caCertMap = (Map<String, Object>) detailsResult.get("cacerts");
        StringBuilder caCertListSb = renderMapListView(caCertMap, "cacerts", false);
        // *****************************************************************

        // *** Set URLs and CA Certs ***************************************
        Map<String, String> viewReplaceMap = new HashMap<>();
        viewReplaceMap.put("%urlsitem%", urlListSb.toString());
        viewReplaceMap.put("%cacertsitem%", caCertListSb.toString());
        StringUtil.replaceKeysWithFlag(template, viewReplaceMap, false);
        // ******************************************************************

        return template;
    }

    private static Map<String, Object> caToMap(TrustedCA trustCenterAccessToNote) {
        // Plain conversion of the CA's fields via boToMap, with no extra keys.
        return boToMap(trustCenterAccessToNote);
    }

    private static Map<String, Object> urlToMap(TrustedCAURL trustCenterAccessToNote) {
        Map<String, Object> map = boToMap(trustCenterAccessToNote);
        // Adds the URL text on top of the generic field map.
        map.put("url", trustCenterAccessToNote.getUrl());
        return map;
    }

    private static Map<String, Object> certToMap(TrustedCACerts trustCenterAccessToNote) {
        // Adds the certificate's subject, issuer, validity and revocation fields explicitly on top
        // of the generic field map.
        Map<String, Object> map = boToMap(trustCenterAccessToNote);
        map.put("serialNumber", trustCenterAccessToNote.getSerialNumber());
        map.put("holder", trustCenterAccessToNote.getHolder());
        map.put("issuer", trustCenterAccessToNote.getIssuer());
        map.put("validfrom", trustCenterAccessToNote.getValidFrom());
        map.put("validuntil", trustCenterAccessToNote.getValidUntil());
        map.put("revocationdate", trustCenterAccessToNote.getRevocationDate());
        map.put("revocreasontypeid", trustCenterAccessToNote.getRevocReasonTypeId());
        // The digest of the raw certificate bytes is hex-encoded and returned under the
        // "sha1-fingerprint" key.
        DigestCalculator dc = new DigestCalculator();
        dc.update(trustCenterAccessToNote.getCertificate());
        map.put("sha1-fingerprint", HexUtil.toHex(dc.doFinal()));
        return map;
    }
}
