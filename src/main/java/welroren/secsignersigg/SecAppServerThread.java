package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.AlertAdmin;
import welroren.bo.Org;
import welroren.log.bo.LogMessageAlert;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.ReqPINAuthentication;
import welroren.pintan.bo.ResPINAuthentication;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

public class SecAppServerThread extends Thread implements DaoConfig {
    protected final Socket socket;
    /** The input stream to read the business request from the client */
    private InputStream inputStream;
    /** The output stream to write the business response to the client */
    private OutputStream outputStream;
    private UserId userId;
    private UserCertificate userCertificate;
    /** the data process id of the current request, used in log entries */
    private Long logEntryId = 0L;
    private String requestName = "";
    private SecPKIRequest request;
    private HashMap<String, Connection> connections = new HashMap<String, Connection>();
    private boolean soapFormat = false;
    private final String sessionId;
    private static HashMap<ReqPINAuthentication, PinAuthCacheEntry> pinCache = new HashMap<ReqPINAuthentication, PinAuthCacheEntry>();
    private static HashMap<PermissionCacheKey, ProcessRecord> accessCache = new HashMap<PermissionCacheKey, ProcessRecord>();
    private static PinAuthCacheCleaner cleanupThread = null;
    
    /**
     * Create a dummy instance of this thread, just to be able to call non-static methods / get access to non-static member variables.
     * 
     * @return a dummy instance
     */
    public static @NotNull SecAppServerThread create() {
    	return new SecAppServerThread();
    }
    
    /** a private default constructor to be used as default inside the `create` method */
    private SecAppServerThread() {
    	// the dummy instance should have empty socket and sessionID, so that any more complex method calls will fail with errors
    	this.socket = null;
    	this.sessionId = null;
    }
    
    public SecAppServerThread(Socket socket, String sessionId) {
        this.socket = Objects.requireNonNull(
        	socket, 
        	"Cannot create SecAppServer thread instance. Session socket is null."
        );
        this.sessionId = sessionId;
        try {
        	this.inputStream = getInputStream();
        } catch (IOException e) {
	        Logger.logError("test inputstream: " + e);
        }
        if(null == cleanupThread) {
        	synchronized(pinCache) {
        		if(null == cleanupThread) {
        			int fe = getServerContext().getSettings().getPinAuthCacheTimeLimit();
        			int ff = getServerContext().getSettings().getDataProcessPermissionCacheTimeLimit();
        			cleanupThread = new PinAuthCacheCleaner(pinCache, fe, accessCache, ff);
        			cleanupThread.start();
        		}
        	}
        }
    }

    @Override
    public void run() {
        // Reads the request from the client, processes it and closes the socket afterwards
        try {
            try {
                long iniZeit = System.currentTimeMillis();

                processClientCertificate(socket);
                boolean noData = false;

                try {
                    noData = readRequest();
                } catch (ArchiveException e) {
                    sendObjects(e.getResponse());
                    throw e;
                } catch (Exception e) {
                    Logger.logException(e);
                    sendError(e.toString());
                    throw e;
                }

                if (!getServerContext().isAddressAllowed(socket.getInetAddress())) {
                    // PKI Server is currently not reachable for any requests
                    String message = "The SecPKI server is not allowed to process requests from your address during maintenance mode.";
                    sendError(message);
                    throw new SecSignerException(message);
                }

                if (!noData) {
                    // we have a request
                	Connection con = null;
                	if(usesDatabase()) {
                        con = getSecPKIConnection();
                        con.setAutoCommit(false);
                	}
                    boolean isLogin = "welroren.secappserver.login".equals(requestName);

                    boolean error = false;
                    // test whether we need to authenticate the user by certificate
                    if (userCertificate != null) {
                        try {
                            // the following call may send an organisation list to the client
                            error = authenticateCertificate (getCurrentRequest().getOrgShortName(), isLogin, con);
                        } catch (SecSignerException e) {
                            error = true;
                            // there was a problem
                            String message = "Error with login certificate: " + e.getMessage();
                            sendError(message);
                            Logger.logError(message);
                            Logger.logException(e);
                        }

                    }
                    if (!error) {
                        // perform the request
                        processRequest(con);
                    }
                    
                    RequestContext.releaseResources();

                    long dauer = System.currentTimeMillis() - iniZeit;
                    Logger.logInfo("SecReq '" + requestName + "' in " + dauer + " milliseconds processed.");

                }

            } catch (SQLException e) {
                Logger.logException(e);
                Logger.logError("Cannot get database connection: " + e);
            } catch (Exception e) {
                Logger.logError("SecAppServer error " + e);
                Logger.logException(e);
            } catch (ThreadDeath e) {
                throw e;
            } catch (Throwable e) {
                Logger.logError("SecAppServer system error: " + e);
                Logger.logException(e);
            }
        } finally {
            //cleanup
        	if(usesDatabase()) {
        		closeConnections();
        	}
            if (null != socket) {
                try {
                    socket.close();
                } catch (Exception e) {
                    Logger.logWarning("Socket could not be closed: " + e);
                    Logger.logException(e);
                }
            }
        }
    }

    /** Returns whether input cannot be read from the socket (true).
     *  @return true during shutdown of this Thread.
     */
    public boolean isInputClosed () {
        return socket.isClosed() || socket.isInputShutdown();
    }

    /** Returns whether output cannot be sent to the client (true).
     *  @return true during shutdown of this Thread.
     */
    public boolean isOutputClosed () {
        return socket.isClosed() || socket.isOutputShutdown();
    }

    protected InputStream getInputStream() throws IOException {
    	if(null == inputStream) {
    		inputStream = new BufferedInputStream(socket.getInputStream());
    	}
    	return inputStream;
    }
    
    protected OutputStream getOutputStream() throws IOException {
    	if(null == outputStream) {
    		outputStream = socket.getOutputStream();
    	}
    	return outputStream;
    }
    
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    public InetAddress getRemoteAddress() {
        return socket.getInetAddress();
    }

    /** Sets a request when no input is read from a stream.
     * @param request a SecPKIRequest that shall be processed.
     * @param soap whether the request uses the SOAP format
     */
    public void setRequest (SecPKIRequest request, boolean soap) {
        this.request = request;
        requestName = this.request.getRequestName();
        soapFormat = soap;
    }

    /** Reads the request from the client, either as SOAP or as serialized Java objects.
     * @return true if there is no request to process (HTTP alive check).
     */
    protected boolean readRequest () throws SecSignerException, IOException, ArchiveException {
        try {
            InputStream inputStream = getInputStream();
    		this.request = null;
    		this.inputStream.mark(/* readlimit = */ 5);
    		byte[] checkbuffer = new byte[5];
    		int count, len = 5;
    		for (int off = 0; len > 0; len -= count, off += count) {
    		    count = inputStream.read(checkbuffer, off, len);
    			if (count < 0)
    				throw new SecSignerException("Request prematurely ended after " + off + " bytes.");
    		}
    		this.inputStream.reset();
            String analyze = new String(checkbuffer, StandardCharsets.UTF_8);
            soapFormat = analyze.startsWith("POST ") || analyze.startsWith("GET ");
    		Logger.logVerbose("dataformat = " + (soapFormat ? "SOAP" : "serialized java objects"));
    		
        	if (soapFormat) {
    			ServerConfig settings = getServerContext().getSettings();
    			// some debug code to log SOAP requests and responses into the configured debug directory
    			File debugFile = null;
    			if(null != RequestContext.getInstance() && settings.isSoapCopyToDebugDir()) {
    				String debugDir = settings.getDebugDir();
    				try {
    					if (null == debugDir)
    						throw new SecSignerException ("No debug dir given in configuration file");
    					SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss-SSS");
    					debugFile = new File (new File (debugDir), "SOAP-" + formatter.format(new Date()) + "-Request.xml");
    				}
    				catch (Exception e) { Logger.logError("Could not write the SOAP response to the debug directory" + (null == debugDir ? ": " : " '" + debugDir + "': ") + e.getMessage()); }
    			}
            	request = SoapHandler.readRequest(inputStream, socket.getOutputStream(), sessionId, debugFile);
            	if (null == request)
            		return true; // HTTP alive check
        	} else {
        		InetAddress clientAddress = getRemoteAddress();
        		if(getServerContext().isAddressAllowed(clientAddress)) {
        			this.request = (SecPKIRequest) SoapUtils.readGzipObject(inputStream);
        		} else {
        			throw new SecSignerException("The client " + clientAddress + " is not allowed to send us serialized Java objects.");
        		}
        	}
            
            if (null != this.requestName && 
            		false == this.requestName.isEmpty()) {
            	Logger.logTrace("SecReq end: " + this.requestName);
            }
            
            this.requestName = request.getRequestName();

            String msg = requestName;
            if (null != request.getCustomerRequestId())
                msg += " with Customer Request Id: " + request.getCustomerRequestId();
            Logger.logTrace("SecReq start: " + msg);
        } catch (IOException e) {
            if (e.getMessage().contains("end of stream")) {// read past end of stream
                Logger.logDebug("incoming NULL-request (alive-check?)");
            	this.requestName = null;
            } else
                throw e;
        }
        return false;
    }

    /** Determines the requested action and perform it.
     * @param con the database connection to use with the processing of this request
     */
    public void processRequest (Connection con) throws SecSignerException {
        if (requestName != null) {
            if (userId == null) {
                // the user is not yet authenticated
                boolean checkAgain = false;
            	switch (requestName) {
            	case "welroren.secappserver.pki.PKIUserSecAppServer.getSecPKIServerStatus":
            		handleServerStatus ();
            		break;
            	case "welroren.secappserver.pki.ControlSecAppServer.reqCreateDbUser":
            		handleCreateDbUser ();
            		checkAgain = true;
            		break;
            	case "welroren.secappserver.pki.ControlSecAppServer.reqCreateDbTables":
            		handleCreateDbTables ();
            		checkAgain = true;
            		break;
            	case "welroren.secappserver.login":
            		handleLogin(con);
            		break;
            	default:
            		int authState = checkPinAuthentication (con);
            		switch (authState) {
            		case 0:
            		case 2:
            			{ // check whether there is a matching entry in the data_process table
                            // and whether there is also a matching IP address
                            String reqName = requestName;
                            ProcessRecord processRecord;
                            try {
                                processRecord = checkAccessRights(reqName, soapFormat, con);
                            }
                            catch (SecSignerException e) {
                                sendErrorStatus (104, "Cannot check your access rights to process "
                                        + reqName + ", because of a data base error.", false, null);
                                break;
                            }
                            if (processRecord.isSuccessful()) {
                                executeRequest(reqName, processRecord.getProcessId());
                            }
                            else {
                                // either there is already one entry (finished) or no entry in the data_process table
                                int statusCode = processRecord.isFinished() ? 104 : 15;
                                sendErrorStatus (statusCode, "No access rights for " + reqName, false, null);
                            }
            			}
            			break;
            		}
            	}
        		if(checkAgain) {
            		Logger.logInfo("Checking again whether the data base is ready to start all services of SecPKI.");
        			getServerContext().refresh();
            	}
            } else {
                Logger.logTrace("Any authentication user name and PIN possibly contained in the request will be ignored as the request has been authenticated by a TLS client certificate already.");
                // send pin status if pin is locked
                boolean isLogin = requestName.equals("welroren.secappserver.login");
                if (sendPinStatus (isLogin, con)) {
                	// the user is allowed to login or is authenticated by certificate
                    if (isLogin) {
                    	// send company name and user data
                        handleLogin(con); 
                    } else {
                        // check whether there is a matching entry in the data_process table
                        // and whether there is also a matching IP address                       
    					String reqName = requestName;
                        ProcessRecord processRecord = null;
                    	try {
                    		processRecord = checkAccessRights(reqName, soapFormat, con);
                    	}
                    	catch (SecSignerException e) {
                            sendErrorStatus(104, "Cannot check your access rights to process " + reqName + ", because of a data base error.", false, null);
                    	}
                    	if (null != processRecord) {
                            if (processRecord.isSuccessful()) {
                                executeRequest(reqName, processRecord.getProcessId());
                            } else {
                                // either there is already one entry (finished) or no entry in the data_process table
                                int statusCode = processRecord.isFinished() ? 104 : 15;
                                sendErrorStatus(statusCode, "No access rights for " + reqName, false, null);
                            }
                        }
                    }
                } // if sendPinStatus
            }
        }
    }
    
    /** Tests whether users can authenticate with user name and PIN.
     * @return <code>0</code> PIN authentication is allowed (valid PIN),
     * <code>2</code> no attributes => no authentication, tls is ok,
     * <code>9</code> PIN authentication fails.
     */
    private final int checkPinAuthentication (final Connection con) {
        int missingAttributesStatus = 2;
        int postAuthenticationStatus = missingAttributesStatus;
        SecPKIRequest request = getRequest();
        try {
            //check login with user name and PIN
            if (null == request)
                return missingAttributesStatus;
            
            String account = request.getAccount();
            if (null == account)
                return missingAttributesStatus;
            
            final RequestContext context = RequestContext.getInstance();
            Logger.logTrace("Authentication requested for PIN account ('" + account + "', org '"
                    + request.getOrgShortName() + "').");

            postAuthenticationStatus = 9;
            ResPINAuthentication pinAuth = null;
            PinAccountService pinAccountService = new PinAccountService(context, this);
            boolean authenticatePinValid = false;
            PinAuthCacheEntry pinCacheEntry = null;
            // load PIN credentials from cache if the request's name is not pinAuthentication
            if (!requestName.equals("welroren.secappserver.pintan.PINTANSecAppServer.pinAuthentication")) {
                synchronized (pinCache) {
                    pinCacheEntry = pinCache.get(new ReqPINAuthentication(account, request.getPIN(), request.getOrgShortName()));
                }
            }
            Long orgId = OrgDao.findOrgIdByShortName(request.getOrgShortName(), getServerContext(), con);
            if (null == pinCacheEntry) {
            	try {
                    pinAuth = pinAccountService.authenticatePin(con, request.getAccount(), request.getPIN(), request.getOrgShortName());
                    con.commit();
                    authenticatePinValid = pinAuth.isPINAuthenticationValid();
                } catch(Exception authEx) {
                	try {
                		Logger.logException(authEx);
                		Logger.logInfo("Rollback pinAuthentication due to: " + authEx.getMessage());
                		getServerContext().getDbOperations().handleError(con, authEx);
                	} catch(SQLException rollbackEx) {
                		Logger.logException(rollbackEx);
                		Logger.logInfo("Rollback pinAuthentication failed due to: " + rollbackEx.getMessage());
                	}
                }
            } else {
                String userPinAcc = request.getAccount();
                Logger.logTrace("UserID for PIN account ("+userPinAcc+", org "
                        + request.getOrgShortName() + ") taken from cache.");
                getAuditService().logEvent(con, 1610, "Login (Cache) "+"PIN-Zugang '" + userPinAcc + "'", pinCacheEntry.getUserId().getId(), "userid", orgId);
                con.commit();
                authenticatePinValid = true;
            }
            
            if (null == pinAuth && null == pinCacheEntry)
                return postAuthenticationStatus;
            
            if (!authenticatePinValid) {
                sendErrorStatus (pinAuth.getStatusCode(), pinAuth.getStatusMsg(), false, null);
                return postAuthenticationStatus;
            }
            postAuthenticationStatus = 0;
            if (!requestName.equals("welroren.secappserver.pintan.PINTANSecAppServer.pinAuthentication")) {
                if (null != pinCacheEntry) {
                	userId = pinCacheEntry.getUserId();
                    return postAuthenticationStatus;
                }
                
                Pin pin = pinAccountService.findPinAccount(con, orgId, account);
                if (null != pin) {
                	UserIdService uids = new UserIdService(context, this);
                    userId = uids.loadUserIdWithGroups (con, pin.getUserIdId(), false);
                    synchronized (pinCache) {
                        pinCache.put(new ReqPINAuthentication(account, request.getPIN(), request.getOrgShortName()), new PinAuthCacheEntry((UserId) userId.clone()));
                    }
                } else
                    throw new SecSignerException("PIN account disappeared");
            } else {
                sendResponseWithLog(pinAuth, con);
            }
            return 0;
        }
        catch (Exception e) {
            Logger.logException(e);
        }
        return postAuthenticationStatus;
    }
    
    /** Handle request welroren.secappserver.pki.PKIUserSecAppServer.getSecPKIServerStatus.
     * This method creates a server status request object with the request context, session, 
     * and socket and executes it.
     * 
     */
    private final void handleServerStatus () {
    	SecPKIServerStatusTask task = new SecPKIServerStatusTask(RequestContext.getInstance(), this, socket);
    	task.processServerStatus();
    }
    
    /** Handle request welroren.secappserver.pki.ControlSecAppServer.reqCreateDbUser.
     * This method creates a database initialization handler object with the request context, session, 
     * and socket and executes its task for initializing a new WelroRen SecPKI database.
     * 
     */
    private final void handleCreateDbUser() {
    	DatabaseInitHandler handler = new DatabaseInitHandler(RequestContext.getInstance(), this, socket);
    	handler.createDatabaseUser();
    }

    /** Handle request welroren.secappserver.pki.ControlSecAppServer.reqCreateDbTables.
     * This method creates a database initialization handler object with the request context, session, 
     * and socket and executes its task for initializing a new WelroRen SecPKI database.
     * 
     */
    private final void handleCreateDbTables() {
    	DatabaseInitHandler handler = new DatabaseInitHandler(RequestContext.getInstance(), this, socket);
    	handler.createDatabaseTables();
    }

    /** Extracts the certificate provided by the client in case of a TLS connection.
     * @param platformSocket the incoming socket to check for a client certificate.
     */
    protected void processClientCertificate (Socket platformSocket) {
        if (platformSocket instanceof TlsSocket) {
        	try {
                TlsSocket sslSocket = (TlsSocket) platformSocket;
                X509Cert[] chain = sslSocket.getPeerCertificates();
                if (null != chain)
                    storeCertificate(chain[0].getEncoded());
            } catch (Exception e) {
                Logger.logWarning("Could not process the certificate presented by the TLS client: " + e.getMessage());
            }
        }
    }

    public void storeCertificate(byte[] certificate) throws SecSignerException {
        userCertificate = new UserCertificate();
        userCertificate.setCertificate(certificate);
        userCertificate.setCertificateTypeId(2L);
        PemUtils.computeCertificateId(userCertificate);
    }
    public UserCertificate getUserCertificate() {
        return userCertificate;
    }

    /** Sets the userId field and sends corresponding error messages.
     * Three possible outcomes:
     *   1. exactly one userCert entry for orgId and certHash -- fine
     *   2. more than one userCert entry for orgId and certHash -- error
     *   3. login without orgId provided -- give list of orgs to choose from
     *
     */
    public boolean authenticateCertificate (String orgId, boolean isLogin, Connection con) throws SecSignerException {
    	if (null == con)
   			throw new SecSignerException("Cannot process certificate without data base connection");
        final RequestContext context = RequestContext.getInstance();
    	try {
	        Long certHash = userCertificate.getHashCertificate();
	        UserCertificate userCert = null;
	        if (isLogin && (orgId==null)) {
	            // special case: we need to inform the user of the possible organizations he can log in  
	            Logger.logTrace ("LOGIN: No org was provided. Presenting a list of orgs to the user.");            
	            UserCertificateManager userCertificateManager = new UserCertificateManager(context, this);
	            List<UserCertificate> userCerts = null;
	            try {
		            userCerts = userCertificateManager.getUserCertificatesByCertHash(userCertificate.getHashCertificate(), (Long) null, con);
	            } catch (SecSignerException sexCert) {
	            	if(sexCert.getStatus() == 2) {
	                    //no userCert is very ok here
	            	} else {
	            		throw sexCert;
	            	}
	            }
	            if (null!=userCerts && !userCerts.isEmpty()) {
	                List<Org> orgList = new ArrayList<Org>(); 
	                // collect the organisations of the user IDs linked to the certificates
	                UserIdService userIdService = new UserIdService(context, this);
	                OrgDao orgDao = new OrgDao(context, this);
	                for (UserCertificate cert : userCerts) {
	                    if (cert!=null && cert.getUserIdId()!=null) {
	                        UserId pUserId = new UserId();
	                        pUserId.setId(cert.getUserIdId());
	                        pUserId.setUserIdTypeId(1L);
	                        List<UserId> userIds = userIdService.findByExample (pUserId, con);
	                        if (userIds.isEmpty())
	                            continue;
	                        if (userIds.size()!=1)
	                            throw new SecSignerException ("Found "+userIds.size()+" UserIDs with the same UserIdId "+cert.getUserIdId());
	                        UserId ui = userIds.get(0);
	                        if(ui.getOrgId()!=null) {
	                            Org pOrg = new Org();
	                            pOrg.setId(ui.getOrgId()); 
	                            List<Org> orgs = orgDao.findByExample (pOrg, con);
	                            if (orgs.size()!=1)
	                                throw new SecSignerException ("Org with OrgID "+ui.getOrgId()+" not found, although it was referenced by userID "+ui.getId());
	                            Org org = orgs.get(0);
	                            orgList.add(org);
	                        }
	                    }
	                }
	                    
	                String logTxt = "Found "+userCerts.size()+" account"+(userCerts.size()>1?"s":"")+" for this certificate. Presenting a list of organisations to the user.";
	                Logger.logTrace ("LOGIN: " + logTxt);
                    OrgUserResponse resp = new OrgUserResponse();
	                resp.setOrgs(orgList.toArray(new Org[0]));
	                resp.setStatusCode(0);
	                resp.setStatusMsg(logTxt);
                    sendResponseWithLog (resp, con);
                    // sent the user organisations to the client already: do not continue the login
	                return true;
	            }
            } else {
            	// normal procedure: log in using a certificate
            	userCert = findCertificateForOrg(certHash, orgId, con);
            }
                
	        if (null==userCert) {
	            String logMessage = "User authenticated by TLS, but is not known to SecPKI.";
	            Logger.logWarning(logMessage);
	            context.logCertificateLogin(userCertificate.getCertificate(), logMessage);
	            return false;
	        }
	        completeLogin(userCert, con);
        } catch (SQLException e) {
            context.logCertificateLogin(userCertificate.getCertificate(), "processCert: " + e);
            Logger.logException(e);
            throw new SecSignerException (e.toString());
        }

        if (context.getSettings().isLoginCertValidityCheck()) {
        	// check validity of login certificate before continuing
        	int certValidityCacheTimeLimit = context.getSettings().getLoginCertValidityCacheTimeLimit();
        	SecSignerException certEx = null;
			try {
	            // parse the login certificate
				X509Cert certificate = new X509Cert(userCertificate.getCertificate());
				// check the validity of the login certificate
				CertStatusRequest ocspRequest = new CertStatusRequest(certificate);
				ocspRequest.setRequireNonRepudiation(false);
				ocspRequest.setCacheTimeLimit(certValidityCacheTimeLimit);
                
                Long orgIdNumber = OrgDao.findOrgIdByShortName(orgId, context, con);
                CertificateValidator certificateValidator = context.getCertificateValidator(con);
                certificateValidator.validate(ocspRequest, orgIdNumber, con);
			} catch (SecSignerException e) {
				certEx = e;
			} catch (Exception e) {
				certEx = new SecSignerException(e.getMessage());
			}
			
			if(null != certEx) {
				// certificate validation / status check failed - user may not pass the authentication
				String logMessage = "Validity check of login certificate failed: " + certEx.getMessage();
	            Logger.logWarning(logMessage);
				UserIdService uids = new UserIdService(context, this);
				boolean isAdmUser = false;
				try {
					isAdmUser = uids.isSysAdminUser(userId, con);
				} catch (Exception e) {
					Logger.logError("Could not check whether the userId with the invalid certificate is member of the SysAdmin SysAdmin group: " + e.getMessage());
					Logger.logException(e);
				}
				if(false == isAdmUser) {
					// user is not sysadmin / we may not log in the user
					context.logCertificateLogin(userCertificate.getCertificate(), logMessage);
		            throw new SecSignerException(certEx.getStatus(), "Validity check of login certificate failed: " + certEx.getMessage());
				} else {
					Logger.logWarning("Allowing login with invalid certificate, because the userID is member of the SysAdmin group.");
				}
			}
        }
        
        // no user org dialog required, user certificate is found already
        return false;
    }

    /** Finds the authentication certificate of the user within the given organisation.
     * Three possible outcomes:
     *   1. exactly one userCert entry for orgId and certHash -- fine
     *   2. more than one userCert entry for orgId and certHash -- error
     *   3. the certificate is not an authentication certificate -- error
     */
	private final UserCertificate findCertificateForOrg(Long certHash, String orgId, Connection con)
			throws SecSignerException {
		Long orgIdNumber = OrgDao.findOrgIdByShortName(orgId, getServerContext(), con);
		UserCertificate userCert = findCertificateForUser(certHash, orgIdNumber, con);
		if (null != userCert && userCert.getCertificateTypeId().intValue() != 2)
			throw new SecSignerException("wrong certificate type - please use the authentication key");
		return userCert;
	}

	/**
	 * Finds the user certificate with the given hash.
	 * Three possible outcomes:
	 * 1. exactly one userCert entry for orgId and certHash -- fine
	 * 2. more than one userCert entry for orgId and certHash -- error
	 * 3. no userCert entry -- <code>null</code>
	 *
	 * @param certHash the hash to the certificate to find
	 * @param orgIdNumber the organisation ID number to which the user belongs
	 * @param con database connection
	 * @throws SecSignerException if the certificates could not be read / the query returned more than one result
	 */
	private final UserCertificate findCertificateForUser(Long certHash,
			Long orgIdNumber, Connection con) throws SecSignerException {
		UserCertificate[] userCerts;
		try {
			UserCertificateManager userCertificateManager = new UserCertificateManager(RequestContext.getInstance(), this);
			userCerts = userCertificateManager.getUserCertificatesArrayByCertHash(certHash, orgIdNumber, con);
		} catch (SQLException e) {
			throw new SecSignerException ("Unable to read userCertificate: " + e);
		} catch (SecSignerException sez) {
			if (sez.getStatus() == 2)
				return (UserCertificate) null; //no userCert is very ok here
			else throw sez;
		}
		if (null==userCerts || userCerts.length<1) {
			return null;
		}
		if (userCerts.length==1)
			return userCerts[0];
		// userCerts.length>1
		String prefix = orgIdNumber == null ? "<not specified>. You need to specify the organization's short name in the request." : (orgIdNumber + ".");
		String logTxt = "Found "+userCerts.length+" UserIDs for user within orgID " + prefix;
		throw new SecSignerException(115, logTxt);
	}
	
	/** Returns whether currently allowed to login.
	 * @param login <code>true</code> if the client wants to log in,
	 * <code>false</code> if a request shall be processed.
	 * @return <code>true</code> if currently allowed to login,
	 * <code>false</code> otherwise.
	 * @throws SecSignerException failure during user ID / access rights check
	 * @pre \b userID shall not be <code>null</code>
	 * @post A response has been sent if and only if the result is
	 * <code>false</code>.
	 */
	private final boolean sendPinStatus (boolean isLogin, Connection con) throws SecSignerException {
        Long userIdNumber = userId.getUserIdId();
        UserIdService uisb = new UserIdService(RequestContext.getInstance(), this);
        
        ResPINAuthentication pinStatus = uisb.checkLoginAllowed (con, userIdNumber, isLogin);
        if (null != pinStatus) {
            sendErrorStatus (pinStatus.getStatusCode(), pinStatus.getStatusMsg(), true, con);
            return false;
        }
        return true;
    }

    /**
     * Determines the logged in user from his user certificate and adds his signature certificate.
     * 
     * @param userCert the certificate with the information about the user to complete the session's user information.
     * @param con a database connection.
     * @throws SecSignerException
     * @throws SQLException
     */
	private final void completeLogin(UserCertificate userCert, Connection con)
			throws SecSignerException, SQLException {
		Logger.logVerbose("User ID: " + userCert.getUserIdId() + " authentification successful.");
        UserId user = new UserIdService(RequestContext.getInstance(), this).getById(userCert.getUserIdId(), con);
        user.setLoginUserCert(userCert);
        UserCertificateManager userCertificateManager = new UserCertificateManager(RequestContext.getInstance(), this);
        List<UserCertificate> signatureCerts = userCertificateManager.getUserCertificatesByUserIdAndType(con, userCert.getUserIdId(), Integer.valueOf(1));
        int sigCertCount = signatureCerts.size();

        if (sigCertCount < 1)
            Logger.logTrace("This userId ("+user.getUserIdId()+") does not have a signature certificate.");
        else if (sigCertCount == 1) 
	        user.addUserCertificate(signatureCerts.get(0));
        else
	        throw new SecSignerException ("database not valid - found "+sigCertCount+" identity user certificates");
        
        userId = user;
    }
	
    /** Sends the logged in user's data to the client.
     *  Depending on the flags given in the request the person data and the user groups are included.
     */
    private final void handleLogin (Connection con) throws SecSignerException {
        if(null == userId) {
        	sendErrorStatus (2, "UserID is null in login.", false, null);
        	return;
        }
        try {
            LoginRequest req = (LoginRequest) getRequest();
            OrgUserResponse resp = new OrgUserResponse();
            
            Integer flags = req.getUserId();
            if (null != flags) {
                boolean user = (flags & 1) > 0;
                if (user && null!=userId.getPersonId() && null==userId.getPerson()) {
                    Person pers = new PersonDao(RequestContext.getInstance(), this).loadPerson(con, userId.getPersonId(), true);
                    userId.setPerson(pers);
                }
                
                boolean groups = (flags & 8) > 0;
                if (groups) {
                    List<UserGroup> groupsList = new UserGroupDao(RequestContext.getInstance(), this).findByUserId(userId.getId(), con);
                    if (!groupsList.isEmpty()) {
                        UserGroup[] userGroups = new UserGroup[groupsList.size()];
                        userGroups = groupsList.toArray(userGroups);
                        userId.setUserGroups(userGroups);
                    }
                }

                if (user || groups) {
                    resp.setUser(userId);
                }
            }
            
            resp.setStatusCode(0);
            resp.setStatusMsg(null);
            
            sendResponseWithLog (resp, con);
        } catch (SQLException e) {
            Logger.logException(e);
            sendError("error reading additional login data"+e.getMessage());
        }
        closeConnections();
    }

    /** Processes a request.
     * @param className the class to instantiate and start to perform the desired action.
     * @param logEntryId the data process id used for logging.
     */
    private final void executeRequest (String className, Long logEntryId) {
        setLogEntryId (logEntryId);
        closeConnections();
        int lastDot = className.lastIndexOf('.');
        String task = className.substring(lastDot+1);
        className = className.substring(0, lastDot);
        try {
        	final Class<?> reqClass = Class.forName (className);
            Method taskMethod = reqClass.getMethod(task);
            AbstractRequestHandler requestHandlerInstance = ((AbstractRequestHandler) reqClass.getConstructor (RequestContext.class, SecAppServerThread.class, Socket.class)
                    .newInstance (RequestContext.getInstance(), this, socket));
            taskMethod.invoke(requestHandlerInstance);
        } catch (ClassNotFoundException e) {
            String logTxt = "SecPKI does not know the request class '" + className + "': " + e.getMessage();
            Logger.logError (logTxt);
            sendError(logTxt);
        } catch (SecurityException e) {
            String logTxt = "Security exception when trying to start request '" + className + "." + task + "': " + e.getMessage();
            Logger.logError (logTxt);
            sendError(logTxt);
        } catch (NoSuchMethodException e) {
            String logTxt = "There is no method '" + task + "' in request class '" + className + "': " + e.getMessage();
            Logger.logError (logTxt);
            sendError(logTxt);
        } catch (InstantiationException e) {
            String logTxt = "Request class '" + className + "' could not be instantiated: " + e.getMessage();
            Logger.logError (logTxt);
            sendError(logTxt);
        } catch (IllegalAccessException e) {
            String logTxt = "Illegal access to '" + task + "' in request class '" + className + "': " + e.getMessage();
            Logger.logError (logTxt);
            sendError(logTxt);
        } catch (IllegalArgumentException e) {
            String logTxt = "Illegal argument for '" + task + "' in request class '" + className + "': " + e.getMessage();
            Logger.logError (logTxt);
            sendError(logTxt);
        } catch (InvocationTargetException e) {
            String logTxt = "Error during the excecution of '" + task + "' in request class '" + className + "': ";
            Throwable cause = e.getCause();
            if (null != cause) {
                Logger.logException (cause);
                logTxt += cause.getMessage();
            } else
                logTxt += e.getMessage();
            Logger.logError (logTxt);
            // the handler's uncommitted changes are not handed on with its connection
            for (Connection con : connections.values())
                getServerContext().rollback(con, null);
            sendError(logTxt);
        } finally {
        	closeConnections();
        }
    }

	private final ProcessRecord checkAccessRights(String className, boolean soapFormat, Connection con) throws SecSignerException {
		UserId pUserId = getUserId();
		Long uId = pUserId==null ? null : pUserId.getId();
			
		Logger.logTrace("Will check permissions of userID = " + uId + ".");

		ProcessRecord result;
		synchronized (accessCache) {
			result = accessCache.get(new PermissionCacheKey(className + (soapFormat ? "/soap@" : "@") + socket.getInetAddress(), pUserId, true));
		}
		if (null != result) {
			Logger.logTrace("Allowed " + className + " for userID " + uId + " because the permission of " + result.getCreatedAt() + " was found in the cache.");
			return result;
		}
		
		boolean anyUserAllowed = getServerContext().getLicence().isLicensed(className, soapFormat, true);
		if (!anyUserAllowed) {
			result = new ProcessRecord(null, false, false);
			return result;
		}

		// access check is not required for this request
		if (!isDataProcessRestricted(className)) {
			Logger.logTrace("Allowed " + className + " because of property file entry.");
			result = new ProcessRecord(null, true, true);
			return result;
		}

		InetAddress ipAdress = socket.getInetAddress();
		
		UserIdService userService = new UserIdService(RequestContext.getInstance(), this);
		try {
			result = userService.checkProcessAccess(pUserId, className, true, ipAdress, con);
		} catch (Exception e) {
			Logger.logError("Error when checking the access right. Denying access. " + e);
			Logger.logException(e);
			throw new SecSignerException (e.getMessage());
		}
		if(result.isSuccessful()) {
			Logger.detail("Permission for UserID " + uId + " to access data process " + className + " put into the cache.");
			synchronized(accessCache) {
				accessCache.put(new PermissionCacheKey(className + (soapFormat ? "/soap@" : "@") + ipAdress, pUserId, true), result);
			}
			return result;
		} else if ("welroren.secappserver.pki.PKIUserSecAppServer.insertRootAdmin".equals(className)) {
			Logger.logInfo("Allowed start of insertRootAdmin.");
			result = new ProcessRecord(null, true, true);
			return result;
        } else if ("welroren.user.bl.UserIdBL.RootAdminInsertAllowed".equals(className)) {
            Logger.logInfo("Allowed start of RootAdminInsertAllowed.");
            result = new ProcessRecord(null, true, true);
            return result;
        }
		Logger.logInfo("No access rights for " + className);
		result = new ProcessRecord(null, false, true);
		return result;
	}    

    /** Returns whether the given data process needs an access check.
     * The property file may list data processes, or "all", that are allowed without check.
     * @deprecated access control can be disabled by this property file entry.
     */ 
    @Deprecated
    private static boolean isDataProcessRestricted (String classNameTask) {
        String unusedDataprocesses = getServerContext().getSettings().getUnauthenticatedRequests();
        if ("all".equalsIgnoreCase(unusedDataprocesses.trim())) {
            Logger.logWarning("DataProcess "+classNameTask+" allowed without check! Access control disabled in property file!");
            return false;
        }
        return ! unusedDataprocesses.contains(classNameTask);
    }

    /** Sends an error with <c>-1</c> status code.
     * @param statusMsg the status message of the response.
     */
    public void sendError (String statusMsg) {
        sendErrorStatus (-1, statusMsg, false, null);
    }

    /** Sends a business response to the client.
     * @param response the business response to send to the client.
     * Also creates a database log record.
     */
    public void sendResponse (SecPKIResponse response) {
        try {
            Long uId = (userId!=null ? userId.getUserIdId() : null);
            Long orgId = (userId!=null ? userId.getOrgId() : null);
            if(usesDatabase()) {
                Connection con = null;
                try {
                	con = getSecPKIConnection();
                    getAuditService().logDataProcess(con, Integer.valueOf(response.getStatusCode()),
                            uId, logEntryId, orgId, 3102L, response.getStatusMsg());
                } catch (Exception e1) {
                    Logger.logException(e1);
                }
            }
            sendObjects (response);
        }
        catch (Exception e)
        {
            Logger.logError("sendError: " + e);
        }
        closeConnections();
    }

    /** Sends a business response to the client.
     * @param statusCode the status code of the field <code>statusCode</code> of the response.
     * @param statusMsg the field <code>statusMsg</code> of the response.
     */
    private final void sendErrorStatus (int statusCode, String statusMsg,
        boolean createLogRecord, Connection con) {
    	Objects.requireNonNull(
    		this.request, 
    		"Cannot send an error status since the request object is null. The original error was: " + statusMsg
    	);
        if (request instanceof ArchiSafeRequest) {
            SecPKIResponse response = ((ArchiSafeRequest) request).createOperation(statusMsg, 3);
            sendResponse (response);
        } else {
            try {
                SecPKIResponse response =
                    request.getErrorResponse(statusCode, statusMsg);
                if (createLogRecord) // pin status sent within ResPINAuthentication
                    sendResponseWithLog (response, con);
                else
                    sendObjects (response);
            }
            catch (Exception e) {
                Logger.logError("sendError: " + e);
            }
        }
    }
    
    /** Sends the business response to the client and generates a SEC_LOG entry.
     * @param response the business response to log.
     * @param con the database connection to use
     * @throws SecSignerException failure with sending the logging message.
     */
    @SuppressWarnings({ "deprecation" })
    public void sendResponseWithLog (SecPKIResponse response, Connection con) throws SecSignerException {
        try {
        	boolean useDatabase = !getServerContext().isNoDatabase();
            if (null != response) {
                String shortInfo = (null == response.getStatusMsg() ? "No message." : response.getStatusMsg());
                Long uId = (userId!=null ? userId.getUserIdId() : null);
                Long orgId = getSessionOrgId();
                
                // strip the package and the 'Res' prefix from the response class name
                String className = response.getClass().getName();
                int dotIndex = className.lastIndexOf('.');
                if (0 < dotIndex) {
                    if (dotIndex < className.length() - 1)
                        className = className.substring(dotIndex + 1);
                    if (className.startsWith("Res"))
                        className = className.substring(3);
                }
                // create information to log
                String logTxt = className + ": " + shortInfo;
                if(useDatabase) {
					try {
						if(0==response.getStatusCode()) {
						    getAuditService().logDataProcess(con, Integer.valueOf(response.getStatusCode()),
								uId, logEntryId, orgId, 3100L, logTxt);
						} else {
						    getAuditService().logDataProcess(con, Integer.valueOf(response.getStatusCode()),
						        uId, logEntryId, orgId, 3101L, logTxt);
						}
					} catch (Exception e) {
				        Logger.logException (e);
					}
				}
                
                if(useDatabase && 0 != response.getStatusCode()) {
                    // check for log message alerts matching this error
                    Long actionCodeTypeId = 3101L;

                    LogMessageAlertStorage mms = new LogMessageAlertStorage(RequestContext.getInstance(), this);
                    LogMessageAlert x = new LogMessageAlert(); // search pattern
                    x.setDataProcessId(logEntryId);
                    x.setActionCodeTypeId(actionCodeTypeId);
                    x.setOrgId(orgId);
                    List<LogMessageAlert> matchingAlerts = mms.findByExample(x, con);
                    if (!matchingAlerts.isEmpty()) {
                    	AlertAdminBl alertAdminBl = new AlertAdminBl(RequestContext.getInstance(), this);
                        Iterator<LogMessageAlert> iter = matchingAlerts.iterator();
                        while (iter.hasNext()) {
                            LogMessageAlert match = iter.next();
                            AlertAdmin pattern = new AlertAdmin();
                            pattern.setId(match.getAlertAdminId());
                            pattern.setOrgId(orgId);
                            pattern.setAlertTypeId(1L);
                            
                            List<AlertAdmin> alertAdmins = alertAdminBl.findByExample (pattern, con);
                            if(!alertAdmins.isEmpty()) {
                                AlertAdmin alertAdmin = alertAdmins.get(0);
                                String message = alertAdmin.getAlertText() + "\n"+response.getStatusCode();
                                RequestContext context = RequestContext.getInstance ();
                                MailSettings mailDefaults = context.getComponentHolder().getMailSettings();
                                String copyRecipients = null;
                                String recipients = alertAdmin.getMailTo();
                                if (null == recipients) {
                                    recipients = mailDefaults.getToAddress();
                                }
                                
                                int timeout = mailDefaults.getMinInterval() == null ? 0 : mailDefaults.getMinInterval();
                                MailSender.sendMail(
                                        message,
                                        /* replyTo = */ null,
                                        recipients,
                                        copyRecipients,
                                        mailDefaults.getFromAddress(),
                                        alertAdmin.getMailSubject(),
                                        /* attachments = */ null,
                                        mailDefaults.getHostPort(),
                                        context.getTlsSessionCache(),
                                        timeout,
                                        timeout
                                );
                            }
                        }
                    }
                }
            }
            
        	if (null == con) {
        		Logger.logWarning("There is no data base connection in this request. No commit can be done.");
        	} else {
        		con.commit();
        	}
            sendObjects (response);
        }
        catch (Exception e) {
            Logger.logException (e);
            throw new SecSignerException ("Kommunikationsfehler " + e);
        }
    }

    /** Sends the business response to the client.
     */
    protected void sendObjects (SecPKIResponse response) throws SecSignerException {
        try {
        	    OutputStream out = socket.getOutputStream();
                boolean onSocket = true;
                writeResponse (response, onSocket, out);
            }
        catch (Exception e) {
            String msg = "sendObjects: " + e;
            Logger.logExceptionWithMessage(e, msg);
            throw new SecSignerException (msg);
        }
    }
    
    /** Writes the given <code>response</code> onto the output stream <code>out</code>.
     * Also uses the value of <code>soapFormat</code> to determine the output format.
     * @param addSocketInfo true - add HTTP header
     */
    @SuppressWarnings("resource")
    protected void writeResponse (SecPKIResponse response, boolean addSocketInfo, OutputStream out) throws SecSignerException {
        try {
        	byte[] message;
        	if (soapFormat) {
        		message = SoapHandler.buildHttpResponse(response, addSocketInfo);
        	
    			RequestContext context = getServerContext();
        		// some debug code to log SOAP requests and responses into the configured debug directory
    			if(null != context && context.getSettings().isSoapCopyToDebugDir()) {
    				String debugDir = context.getSettings().getDebugDir();
    				try {
        				if (null == debugDir)
        					throw new Exception ("No debug dir given in configuration file");
        				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss-SSS");
        				File debugFile = new File (new File (debugDir), "SOAP-" + formatter.format(new Date()) + "-Response.xml");
    					FileUtils.writeFile(debugFile, message);
                    }
    				catch (Exception e) { Logger.logError("Could not write SOAP response to debug directory" + (null == debugDir ? ": " : " '" + debugDir + "': ") + e.getMessage()); }
    			}
        	} else
        		message = SoapUtils.serializeGzip(response);
            out.write(message);
            out.flush();
        } catch (Exception e) {
        	Logger.logException(e);
            String msg = "sendObjects: " + e;
            throw new SecSignerException (msg);
        }
    }

    private final SecPKIRequest getCurrentRequest() {
        return this.request;
    }

    /** Returns the corresponding UserID.
     * @return userID if already logged in.
     */
    public UserId getUserId() {
        return this.userId;
    }

    /** Returns the UserID's unique number. */
    public Long getUserIdNumber() {
    	return (null == userId ? null : userId.getId());
    }
    
    public void setUserId(UserId userId) {
        this.userId = userId;
    }

    public Long getSessionOrgId() {
        Long orgId = null;
        if(null!=userId) {
            orgId = userId.getOrgId();
        }
        if(null==orgId) {
        	Logger.logTrace("getSessionOrgId() returns null.");
        }
        return orgId;    	
    }

    /** Returns the request.
     * @return request that has to be processed. Will not be <code>null</code>,
     * if \p processRequest is called.
     */
    public SecPKIRequest getRequest() {
        return this.request;
    }

    public Connection getSecPKIConnection() throws SQLException {
        return getConnection("secpkidb");
    }

    public Connection getConnection(String connectionId) throws SQLException {
        Connection con = connections.get(connectionId);
        if(con==null) {
            con = getServerContext().getDatabase(connectionId).openConnection();
            connections.put(connectionId, con);
        }
        return con;
    }

    /** Closes and empties the list of connections.
     * @pre Connections have been established by
     * <c>getConnection</c>.
     */
    public void closeConnections() {
        Iterator<String> iter = connections.keySet().iterator();
        while(iter.hasNext()) {
            String connectionId = iter.next();
            Connection con = connections.get(connectionId);
            getServerContext().getDatabase(connectionId).closeConnection(con);
            iter.remove();
        }
    }

    /** Sets the logEntryId without checking, whether it exists in the database. */
    @SuppressWarnings("hiding")
	private final void setLogEntryId (Long logEntryId) {
        this.logEntryId = logEntryId;
    }

    /** Returns the logEntryId.
     * @return the logEntryId of the current request.
     */
    public Long getLogEntryId() {
        return this.logEntryId;
    }

    /** Returns an instance for writing logging information into the data base.
     * @return an instance for writing logging information into the data base.
     */
    public static DatabaseLogger getAuditService() {
        return getServerContext().getAuditLogger();
    }

    /** Returns the context belonging to this server: the configuration of the system.
     * @return the context belonging to this server: the configuration of the system.
     */
    protected static RequestContext getServerContext() {
        return RequestContext.getInstance();
    }
    
    /** Returns true if the server is expected to use a database
     * @return true if the server is expected to use a database
     */
    protected boolean usesDatabase() {
    	return !getServerContext().isNoDatabase();
    }
    
    public static void removeCachedPin(String account) {
    	synchronized(pinCache) {
    		pinCache.keySet().removeIf(key -> account.equals(key.getAccount()));
    	}
    }
    
    /** Apply a maintenance-specific setting to the current context.
     * @param key the configuration key to apply.
     * @param value the new value for the given key.
     */
    public static void applySetting (String key, String value, boolean forZertApp) {
            getServerContext().notifyAdministrator(key, value, forZertApp);
    }

	/**
	 * Removes the cached permissions of the users (of all users if <code>userIds</code> is null), so that their
	 * rights are checked again at the next request.
	 */
	public static void clearPermissionCache(Long[] userIds) {
		synchronized (accessCache) {
			if (userIds == null) {
				accessCache.clear();
			} else {
				Set<Long> ids = new HashSet<Long>(Arrays.asList(userIds));
				accessCache.keySet().removeIf(key -> ids.contains(key.getUserId()));
			}
		}
	}
}
