/*
 * Runs a FIDO2 conformance test endpoint. An admin GET turns the test mode on or off, lists test
 * credentials, or downloads signed conformance metadata. A POST handles the test tool's
 * registration and authentication ceremonies and metadata zip uploads. Static fields hold state
 * shared by every request: the enabled flag, the names of accounts created during the test, a log
 * of ceremony requests, and an interop company name. POSTs are refused until an "enable" GET has
 * switched the mode on, and switching it off deletes the test accounts and clears the log.
 * createHtml renders that state into the dashboard template.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.SecSignID;

public class FidoConformanceResource extends RestRequest {

	/**
	 * Each entry maps template placeholders (%date%, %path%, %req%, %res%, %error%) to text for
	 * one POST. A concurrent queue lets requests append while createHtml iterates it.
	 */
	private static ConcurrentLinkedQueue<Map<String, String>> logEntries = new ConcurrentLinkedQueue<Map<String, String>>();
	/**
	 * Holds only names that attestation/options had to create because no account existed. The
	 * disable branch of doGet deletes them.
	 */
	private static Collection<String> createdUsernames = new ConcurrentLinkedQueue<String>();
	/**
	 * Static, so it is shared by every instance. It starts false and flips on each GET carrying
	 * "enable".
	 */
	private static boolean enabled = false;

	/**
	 * Set by the interopcompname parameter of an admin GET. Both page types read it, and
	 * createHtml shows null as "Not Set".
	 */
	private static String interopCompanyName = null;

	@Override
	protected Set<Integer> allowedMethods() {
		// DELETE passes this filter but reaches doDelete, which rejects it.
		return methodsGetPostDelete;
	}

	@Override
    protected void doGet( RequestContext context, Connection connection ) throws SecResultException
    {
		// Interop page requests skip the session and permission checks. They fail only while the
		// mode is off; otherwise they return with result untouched, and createPage renders the
		// interop page.
		if( isInteropTest() ) {
			if( !enabled ) {
				throw new SecResultException( "FIDO conformance testing is not enabled in the dashboard." );
			}
			return;
		}

		checkSession( context, connection );

		if( !permissionChecker.hasPermission(
				"welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest", context, connection ) )
		{
			throw new SecResultException(
					"User '" + permissionChecker.getUserName() + "' is not allowed to start the FIDO conformance test.",
					403 );
		}

		// if user wants credentials
		if( isUsingRestDefaults() && getPathParamCount() == 1 && getPathParam( 0 ).equalsIgnoreCase( "DeviceList" ) ) {
			// Lists the stored credentials. createHtml repeats the same path test and renders this
			// result as a list view.
			final FidoCredentialService fidoCredentialService = new FidoCredentialService( context, getOrigin() );
			try {
				result = fidoCredentialService.listAllCredentials( connection );
			} catch( Exception e ) {
				Logger.logException( e );
				// Any failure while listing is reported as a 403, whatever its cause.
				throw new SecResultException(
						"User '" + permissionChecker.getUserName() + "' is not allowed to get FIDO conformance test credentials.",
						403 );
			}
	        return;
		}

		if( hasParameter( "interopcompname" ) ) {
			// Stored before the enable toggle, so one request can both set the name and toggle the
			// mode.
			interopCompanyName = getFirstParamValue( "interopcompname" );
		}

		if( hasParameter( "enable" ) ) {
			// Turning the mode off first removes the device registrations behind each active
			// credential, then the accounts the test created.
			if( enabled ) {
				Logger.logTrace( "Disabling FIDO Conformance Testing" );

				try {
					final FidoCredentialService fidoCredentialService = new FidoCredentialService( context, getOrigin() );
					final SecSignIdBL secSignIdBL = new SecSignIdBL( context, getOrigin() );

					// Delete fido conformance test users
					for( final FidoCredential fidoRegisterChallenge : fidoCredentialService.listActive( connection ) ) {
						// A per-credential catch keeps one failed deletion from stopping the rest.
						try {
							final SecSignID secSignId = secSignIdBL.getById( fidoRegisterChallenge.getSecSignIdId(), connection );
							getMobileAuthService().deleteSecSignIdOnDevice(
									secSignId.getUserName(),
									getOrgIdOrDefault(),
									false,
									false,
									null,
									connection );
						} catch( Exception e ) {
							Logger.logException( e );
						}
					}

					// Delete users created during the test
					for( final String username : createdUsernames ) {
						// There is no per-name catch here. The first failure skips the remaining
						// names and lands in the outer catch, but the lists are still cleared
						// below.
						getMobileAuthService().deleteSecSignIdOnDevice(
								username,
								getOrgIdOrDefault(),
								false,
								false,
								null,
								connection );
					}
				} catch( Exception e ) {
					Logger.logException( e );
				}

				createdUsernames.clear();
				logEntries.clear();
			} else {
				Logger.logTrace( "Enabling FIDO Conformance Testing" );
			}
			// The flip comes after cleanup. For example, false becomes true with no side effects,
			// while true runs the deletions, clears both lists and becomes false.
			enabled = !enabled;
		} else if( hasParameter( "downloadmetadata" ) ) {
			try {
				// The same session cache and TLS version range are used for the endpoint request
				// and for every metadata download.
				final TlsClientSessionCache sessionCache = RequestContext.getInstance().getTlsSessionCache();
				final int tlsMinVersion = context.getSettings().getTlsMinVersionMinor();
				final int tlsMaxVersion = context.getSettings().getTlsMaxVersionMinor();

				// Request the test metadata endpoints for this server
				final Map<String, Object> endpointReq = new HashMap<String, Object>();
				// Tells the metadata service which endpoint of this server to generate test
				// metadata for.
				endpointReq.put( "endpoint", UrlBuilder.buildUrl( getOrgIdOrDefault(), "/rest/v2/FIDOConformanceTest" ) );
				final byte[] content = HttpClient.httpRequest(
						"https://mds3.certinfra.fidoalliance.org/getEndpoints",
						"POST", null, Json.toJson( endpointReq ).getBytes(), "application/json",
						false, false, sessionCache, tlsMinVersion, tlsMaxVersion, null, false ).getContent();

				final JsonObject response = JsonParser.parse( content );

				// Make sure we get the expected result
				if( !response.getString( "status" ).equals( "ok" ) ) {
					throw new SecResultException( "Can't download meta data: " + response );
				}

				final List<String> urls = response.getArray( "result" ).toStringList();

				Logger.logTrace( urls.toString() );

				final List<JsonObject> invalidTestData = new LinkedList<JsonObject>();

				// For each test meta data TOC URL ...
				for( final String url: urls ) {
					DocumentContent downloadedMetaData = null;
					try {
						downloadedMetaData = HttpClient.httpGet( url, false, sessionCache, tlsMinVersion, tlsMaxVersion, false );

						// ... parse and verify certificates and signature
						final JsonObject testToc = FidoMetadataTocParser.parseAndVerify( downloadedMetaData.getContent(), true );

						final JsonArray metadataEntries = testToc.getArray( "entries" );

						Logger.logTrace( "Successfully parsed and verified FIDO meta data for conformance test with " +
								metadataEntries.size() + " entries." );
						FidoMetadataService.setConformanceTestToc( testToc );
					} catch( Exception e ) {
						// ... otherwise record it as invalid
						Logger.logException( e );
						// If the download itself failed there is nothing to record. If only
						// parsing or verification failed, the JWT claims are extracted from the
						// raw content without verification and kept as an invalid entry.
						if( downloadedMetaData != null ) {
							invalidTestData.add( new JwtParser( new String( downloadedMetaData.getContent() ) ).getClaims() );
						}
					}
				}

				Logger.logTrace( "Setting " + invalidTestData.size() + " invalid FIDO meta data TOCs." );
				// The list is passed even when empty.
				FidoMetadataService.setInvalidEntries( invalidTestData );
			} catch( Exception e ) {
				Logger.logException( e );
				throw new SecResultException( "Can't download meta data: " + e.getMessage() );
			}
		} else {
			// Any other admin GET yields an empty result, so the page just shows the current
			// state.
			result = new HashMap<>();
		}
	}

	@Override
    protected void doPost( RequestContext context, Connection connection ) throws SecResultException
    {
		// Uploads are refused while the mode is off as well.
		if( !enabled ) {
			throw new SecResultException( "FIDO conformance testing is not enabled in the dashboard." );
		}

		// if metadata is uploaded via rest
		if( isUsingRestDefaults() && getPathParamCount() == 1 && "UploadMetaData".equalsIgnoreCase( getPathParam( 0 ) ) ) {
			try {
				// The uploaded form field must be a zip of metadata statement JSON files.
				final DocumentContent metaDataContent = getRequest().getFile( "metaDataTocFile" );

				if( metaDataContent == null ) {
					throw new SecResultException( "No test meta data selected for upload" );
				}

				final byte[] metaDataZipBin = metaDataContent.getContent();

				Logger.logTrace( "Uploading Test Meta Data with size " + ArrayUtils.describe( metaDataZipBin ) );

				final List<JsonObject> metaDataEntries = new LinkedList<JsonObject>();

				// load all meta data from metadata.zip ...
				final ZipInputStream zis = new ZipInputStream( new ByteArrayInputStream( metaDataZipBin ) );
				ZipEntry zipEntry;
				while( ( zipEntry = zis.getNextEntry() ) != null ) {
					Logger.logTrace ( "Reading entry: " + zipEntry.getName() + " with size " + zipEntry.getSize() );
					// ZipInputStream reports -1 when an entry's size is not known from its header.
					// Such entries are skipped along with empty files and directories.
					if( zipEntry.getSize() > 0 ) { // don't attempt to read directories
						final ByteArrayOutputStream bout = new ByteArrayOutputStream();
						byte[] allBytes;
						byte[] buffer = new byte[16384];
						int bytesRead;
						// read returns -1 at the end of the current entry, not the whole archive,
						// so each file is collected separately.
						while( ( bytesRead = zis.read( buffer, 0, buffer.length ) ) != -1 ) {
							bout.write( buffer, 0, bytesRead );
						}
						allBytes = bout.toByteArray();

						// Each file is wrapped in the TOC entry shape. For example, a file
						// {"aaguid":"x",…} becomes
						// {"aaguid":"x","metadataStatement":{"aaguid":"x",…}}.
						final String aaguid = JsonParser.parse( allBytes ).getString( "aaguid" );
						metaDataEntries.add( JsonParser.parse( "{" +
								"\"aaguid\":\"" + aaguid + "\"," +
								"\"metadataStatement\":" + new String( allBytes ) +
								"}" ) );
					}
				}

				Logger.logTrace( "Successfully read " + metaDataEntries.size() +
						" test meta data entries from the metadata.zip" );
				FidoMetadataService.setConformanceEntries( metaDataEntries );
			} catch( IOException | JsonParseException e ) {
				Logger.logException( e );
				throw new SecResultException( "Can't upload metadata: " + e );
			}
			return;
		}

		// Built for every ceremony request and appended to the shared log at the end, whether the
		// request succeeded or failed.
		final Map<String, String> logEntry = new HashMap<String, String>();

		try {
			// The request host serves as both the relying party id and the origin for the ceremony
			// services.
			final String origin = getRequest().getHost();

			if( isUsingRestDefaults() ) {
				final JsonObject requestObject = getRequest().getJsonBody();
				Logger.logTrace( "Received JSON: " + requestObject );

	    		logEntry.put( "%date%", new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" ).format( new Date() ) );
	    		// Default label from the first two path parameters; each recognised branch
	    		// overwrites it with a readable name.
	    		logEntry.put( "%path%", getPathParam( 0 ) + "/" + getPathParam( 1 ) );
	    		logEntry.put( "%req%", requestObject.toString().trim() );

				if( getPathParamCount() == 2 && "attestation".equalsIgnoreCase( getPathParam( 0 ) ) && "options".equalsIgnoreCase( getPathParam( 1 ) ) )
				{
					logEntry.put( "%path%", "Start Register" );
					final String username = requestObject.getString( "username" );
					final String dispname = requestObject.getString( "displayName" );
					final FidoCredentialService fidoCredentialService = new FidoCredentialService( context, getOrigin() );
					SecSignID secSignID = getSecSignId( username, false, context, connection );


					if( !requestObject.hasKey( "username" ) || !requestObject.hasKey( "displayName" ) ) {
						throw new IllegalArgumentException( "missing required parameters" );
					}

					final String attestationString = requestObject.getString( "attestation" );
					AttestationConveyancePreference attestation = null;
					if( attestationString != null ) {
						attestation = AttestationConveyancePreference.fromValue( attestationString );
					}

					// Process Authenticator Selection
					AuthenticatorSelectionCriteria authenticatorSelection = null;
					final JsonObject fidoAuthenticatorSelection = requestObject.getObject( "authenticatorSelection" );
					if( fidoAuthenticatorSelection != null ) {
						UserVerificationRequirement userVerification = null;
						if( fidoAuthenticatorSelection.hasKey( "userVerification" ) ) {
							userVerification = UserVerificationRequirement.fromValue( fidoAuthenticatorSelection.getString( "userVerification" ) );
						}
						Boolean requireResidentKey = null;
						if( fidoAuthenticatorSelection.hasKey( "requireResidentKey" ) ) {
							// The flag is read as a string, so Boolean.valueOf yields true only
							// for "true" in any letter case; any other value gives false.
							requireResidentKey = Boolean.valueOf( fidoAuthenticatorSelection.getString( "requireResidentKey" ) );
						}
						String residentKey = null;
						if( fidoAuthenticatorSelection.hasKey( "residentKey" ) ) {
							residentKey = fidoAuthenticatorSelection.getString( "residentKey" );
						}
						AuthenticatorAttachment authenticatorAttachment = null;
						if( fidoAuthenticatorSelection.hasKey( "authenticatorAttachment" ) ) {
							authenticatorAttachment = AuthenticatorAttachment.fromValue( fidoAuthenticatorSelection.getString( "authenticatorAttachment" ) );
						}

						authenticatorSelection = new AuthenticatorSelectionCriteria(
								authenticatorAttachment,
								requireResidentKey,
								residentKey,
								userVerification );
					}

					// If the username has no account yet, one is created for the test and recorded
					// so that disabling removes it.
					if( secSignID == null ){
						final OriginTag originTag = new OriginTag( SessionOrigin.OTHER, "FIDO conformance test" );
						getMobileAuthService().createSecSignId(
								username,
								getOrgIdOrDefault(), null,
			        			false,
			        			null,
			        			false,
								null,
								false,
								null,
								originTag,
								connection );
						createdUsernames.add( username );
						// The account is looked up again after creation to get the stored record
						// for the options call.
						secSignID = getSecSignId( username, true, context, connection );
					} else {
						Logger.logTrace( "SecSignID " + username + " already exists." );
					}

					@SuppressWarnings("unchecked")
					final Map<String, Object> publicKey = (Map<String, Object>) FidoCeremonyService.buildRegistrationOptions( origin, origin, secSignID, username, dispname, null, authenticatorSelection, attestation, null, fidoCredentialService, true, connection ).toRequestMap().get( "publicKey" );
					// From here on, result is the options' publicKey map itself, so the following
					// puts rewrite it in place.
					result = publicKey;

					@SuppressWarnings("unchecked")
					final Map<String, Object> user = (Map<String, Object>) result.get( "user" );

					// Converts the standard Base64 values into the URL-safe alphabet, where "+"
					// and "/" become "-" and "_". The same conversion follows for the challenge
					// and each excluded credential id.
					user.put( "id", Base64Codec.encodeUrlSafe( Base64Codec.decode( ( (String) user.get( "id" ) ) ) ) );
					result.put( "challenge", Base64Codec.encodeUrlSafe( Base64Codec.decode( ( (String) result.get( "challenge" ) ) ) ) );

					if( result.containsKey( "excludeCredentials" ) ) {
						@SuppressWarnings("unchecked")
						List<Map<String, String>> excludedCredentials = (List<Map<String, String>>) result.get( "excludeCredentials" );
						for( Map<String, String> credential : excludedCredentials ) {
							credential.put( "id", Base64Codec.encodeUrlSafe( Base64Codec.decode( ( credential.get( "id" ) ) ) ) );
						}
					}

					// Client-supplied extensions are echoed back unchanged in the options.
					if( requestObject.hasKey( "extensions" ) ) {
		    			result.put( "extensions", requestObject.getObject( "extensions" ).toMap() );
		    		}

					result.put( "status", "ok" );
					result.put( "errorMessage", "" );
		    		Logger.logTrace( "Sending Result: " + result );
				}
				else if( getPathParamCount() == 2 && "attestation".equalsIgnoreCase( getPathParam( 0 ) ) && "result".equalsIgnoreCase( getPathParam( 1 ) ) )
				{
					logEntry.put( "%path%", "Finish Register" );

					final JsonObject credentialObj = requestObject.getObject( "response" );

					// Rejects the request unless the id, type and response fields are present, and
					// the response carries both clientDataJSON and attestationObject.
					if( !requestObject.hasKey( "response" ) || !requestObject.hasKey( "id" ) || !requestObject.hasKey( "type" )
							|| !credentialObj.hasKey( "clientDataJSON" ) || !credentialObj.hasKey( "attestationObject" ) ) {
						throw new IllegalArgumentException( "missing required parameters" );
					}

					final String credentialId = requestObject.getString( "id" );
					final String type = requestObject.getString( "type" );

					if( credentialId == null ) {
						throw new IllegalArgumentException( "credentialId is null" );
					} else {
						if( !"public-key".equals( type ) ) {
							throw new IllegalArgumentException( "type is not public-key" );
						}
					}
					// clientDataJSON is decoded to text, while attestationObject is passed on
					// still encoded.
					final String clientDataJSON = new String( Base64Codec.decode( ( credentialObj.getString( "clientDataJSON" ) ) ) );
					final String attestationObject = credentialObj.getString( "attestationObject" );

					// The challenge in clientDataJSON arrives URL-safe. Decoding it and
					// re-encoding it with Base64Codec.encode gives the standard form
					// findByChallenge searches by; for example "a-b_" becomes "a+b/".
					final byte[] cdj = Base64Codec.decode( ( JsonParser.parse( clientDataJSON ).getString( "challenge" ) ) );

					final FidoCredentialService fidoCredentialService = new FidoCredentialService( context, getOrigin() );

					final List<FidoCredential> fidoCredentials = fidoCredentialService.findByChallenge(
							Base64Codec.encode( cdj ),
							connection );

					final SecSignIdBL secSignIdBL = new SecSignIdBL( context, getOrigin() );

					// The first credential matching the challenge identifies the account. If none
					// match, get(0) throws and the catch below reports the request as failed.
					FidoCeremonyService.finishRegistration(
							secSignIdBL.getById( fidoCredentials.get( 0 ).getSecSignIdId(), connection ),
							credentialId, clientDataJSON, attestationObject,
							fidoCredentialService, connection );

					result.put( "status", "ok" );
					result.put( "errorMessage", "" );
					Logger.logTrace( "Sending Result: " + result );
				}
				else if( getPathParamCount() == 2 && "assertion".equalsIgnoreCase( getPathParam( 0 ) ) && "options".equalsIgnoreCase( getPathParam( 1 ) ) )
				{
					logEntry.put( "%path%", "Start Authenticate" );

					final String username = requestObject.getString( "username" );
					// Read and discarded; the field is optional here.
					requestObject.getString( "displayName" ); // not required

					final FidoCredentialService fidoCredentialService = new FidoCredentialService( context, getOrigin() );
					final SecSignID secSignID = getSecSignId( username, false, context, connection );

					if( !requestObject.hasKey( "username" ) ) {
						throw new IllegalArgumentException( "missing required parameters" );
					}
					if( secSignID == null ){
						// Authentication is only offered to accounts that already exist; unknown
						// users fail.
						throw new IllegalArgumentException( "SecSign ID does not exist" );
					}

					UserVerificationRequirement userVerification = null;
					if( requestObject.hasKey( "userVerification" ) ) {
						userVerification = UserVerificationRequirement.fromValue( requestObject.getString( "userVerification" ) );
					}

					@SuppressWarnings("unchecked")
					final Map<String, Object> publicKey = (Map<String, Object>) FidoCeremonyService.buildAuthenticationOptions( origin, secSignID, null, userVerification, fidoCredentialService, connection ).toRequestMap().get( "publicKey" );
					result = publicKey;

					// Only the challenge and the allowed credential ids need converting to the
					// URL-safe alphabet for authentication options.
					result.put( "challenge", Base64Codec.encodeUrlSafe( Base64Codec.decode( ( (String) result.get( "challenge" ) ) ) ) );

					if( result.containsKey( "allowCredentials" ) ) {
						@SuppressWarnings("unchecked")
						List<Map<String, String>> allowCredentials = (List<Map<String, String>>) result.get( "allowCredentials" );
						for( Map<String, String> credential : allowCredentials ) {
							credential.put( "id", Base64Codec.encodeUrlSafe( Base64Codec.decode( ( credential.get( "id" ) ) ) ) );
						}
					}

					if( requestObject.hasKey( "extensions" ) ) {
						result.put( "extensions", requestObject.getObject( "extensions" ).toMap() );
		    		}

					result.put( "status", "ok" );
					result.put( "errorMessage", "" );
		    		Logger.logTrace( "Sending Result: " + result );
				}
				else if( getPathParamCount() == 2 && "assertion".equalsIgnoreCase( getPathParam( 0 ) ) && "result".equalsIgnoreCase( getPathParam( 1 ) ) )
				{
					logEntry.put( "%path%", "Finish Authenticate" );

					final JsonObject credentialObj = requestObject.getObject( "response" );

					// userHandle must be present as a key, even if its value is null.
					if( !requestObject.hasKey( "response" ) || !requestObject.hasKey( "id" ) || !requestObject.hasKey( "type" ) ||
							!credentialObj.hasKey( "clientDataJSON" ) || !credentialObj.hasKey( "authenticatorData" ) ||
							!credentialObj.hasKey( "signature" ) || !credentialObj.hasKey( "userHandle" ) ) {
						throw new IllegalArgumentException( "missing required parameters" );
					}

					final String credentialType = requestObject.getString( "type" );

					if( !credentialType.equals( "public-key" ) ) {
						throw new IllegalArgumentException( "type is not public-key" );
					}

					final FidoCredentialService fidoCredentialService = new FidoCredentialService( context, getOrigin() );

					final String clientDataJSON = new String( Base64Codec.decode( ( credentialObj.getString( "clientDataJSON" ) ) ) );
					final byte[] cdj = Base64Codec.decode( ( JsonParser.parse( clientDataJSON ).getString( "challenge" ) ) );

					final String authenticatorData = credentialObj.getString( "authenticatorData" );
					final String signature = credentialObj.getString( "signature" );
					final String userHandle = credentialObj.getString( "userHandle" );
					// A userHandle that is a JSON object is rejected; a JSON null passes through
					// as null.
					if( userHandle == null && credentialObj.getJsonValue( "userHandle" ) instanceof JsonObject ) {
						throw new IllegalArgumentException( "UserHandle has wrong type" );
					}

					// The account is located through the challenge, as in the registration finish
					// step.
					final List<FidoCredential> fidoCredentials = fidoCredentialService.findByChallenge(
							Base64Codec.encode( cdj ),
							connection );

					final SecSignIdBL secSignIdBL = new SecSignIdBL( context, getOrigin() );

					FidoCeremonyService.finishAuthentication(
							secSignIdBL.getById( fidoCredentials.get( 0 ).getSecSignIdId(), connection ),
							requestObject.getString( "id" ), clientDataJSON, authenticatorData,
							signature, userHandle, fidoCredentialService, connection );

					result.put( "status", "ok" );
					result.put( "errorMessage", "" );
					Logger.logTrace( "Sending Result: " + result );
				} else {
					// An unknown path leaves result unchanged and is still logged with status
					// "ok".
					Logger.logError( "No URL Parameter!" );
				}
			}
		} catch( Exception e ) {
			// Every failure becomes a normal response with status "failed" and the exception text,
			// so the tool sees an error body rather than an HTTP error.
			Logger.logException( e );
			result = new HashMap<>();
			result.put( "status", "failed" );
			result.put( "errorMessage", e.toString() );

			logEntry.put( "%error%", "failed" );
		}

		if( !logEntry.containsKey( "%error%" ) ) {
			logEntry.put( "%error%", "ok" );
		}

		// The response is stored as JSON in the log entry.
		logEntry.put( "%res%", Json.toJson( result ) );

		logEntries.add( logEntry );
	}

	@Override
	protected void doDelete( RequestContext context, Connection connection ) throws SecResultException
	{
		throw methodNotAllowed();
	}

	@Override
	public TemplatePage createPage( RequestContext context, Connection connection )
	{
		// The first path parameter "interoptest" selects the public test page; every other request
		// gets the admin dashboard.
		if( isInteropTest() ) {
			return new FidoConformanceTestPage( interopCompanyName, this, connection );
		}
		return new AdminDashboardPage( this, connection );
	}

	@Override
    public StringBuilder createHtml()
    {
		// Mirrors the DeviceList test in doGet, so the credential list is rendered instead of the
		// log page.
		if( isUsingRestDefaults() && getPathParamCount() == 1 && getPathParam( 0 ).equalsIgnoreCase( "DeviceList" ) ) {
			return renderMapListView( result, "fidoconformancetestdevice", true );
		}

		final StringBuilder page = getPatternText( "pattern/pattern_fido_conformance_test.html" );

		final StringBuilder logData = new StringBuilder();

		// Every value is HTML-escaped before substitution, because requests, responses and error
		// text come from clients.
		for( final Map<String, String> logEntry: logEntries ) {
			final StringBuilder logEntryPage = getPatternText( "pattern/pattern_fido_conformance_test_log_entry.html" );

			final Map<String, String> encodedEntry = new HashMap<String, String>();
			for( final Map.Entry<String, String> entry : logEntry.entrySet() ) {
				encodedEntry.put( entry.getKey(), escapeHtml( entry.getValue() ) );
			}

			StringUtil.replaceKeysWithFlag( logEntryPage, encodedEntry, false );

			logData.append( logEntryPage );
		}

		final Map<String, String> params = new HashMap<String, String>();
		params.put( "%log%", logData.toString() );
		params.put( "%enabled%", Boolean.toString( enabled ) );
		params.put( "%metadatadownloaded%", Boolean.toString( FidoMetadataService.hasConformanceTestToc() ) );
		params.put( "%metadatauploaded%", Boolean.toString( FidoMetadataService.hasConformanceEntries() ) );
		params.put( "%receivedRequests%", String.valueOf( logEntries.size() ) );
		// Shows the full endpoint URL to configure in the test tool.
		params.put( "%serverpath%", UrlBuilder.of( getServerBaseUrl() ).appendPath( "rest/v2/FIDOConformanceTest" ).build() );

		String companyName = "Not Set";
		if( interopCompanyName != null ) {
			companyName = interopCompanyName;
		}
		params.put( "%interopcompanyname%", escapeHtml( companyName ) );

		StringUtil.replaceKeysWithFlag( page, params, false );

		return page;
    }

	private final boolean isInteropTest() {
		// True for any path whose first segment is "interoptest", case-insensitively.
		return getPathParamCount() >= 1 && "interoptest".equalsIgnoreCase( getPathParam( 0 ) );
	}

	/**
	 * Replaces the five HTML-special characters with entities and copies every other character
	 * unchanged. For example, "a<b" becomes "a&lt;b". Null stays null.
	 */
	private static String escapeHtml( final String text ) {
		if( text == null ) {
			return null;
		}
		final StringBuilder sb = new StringBuilder( text.length() );
		for( int i = 0; i < text.length(); i++ ) {
			final char c = text.charAt( i );
			switch( c ) {
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}
}
