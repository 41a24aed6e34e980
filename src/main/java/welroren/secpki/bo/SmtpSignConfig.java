package welroren.secpki.bo;

import org.jetbrains.annotations.Nullable;

import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Configuration of one SMTP signing endpoint, tied to an organisation by orgId; validate()
 * enforces which fields must be set before it is stored.
 */
public class SmtpSignConfig extends AuditedBusinessObject
{
	private static final long serialVersionUID = 20241021001L;
	/**
	 * Attribute names are matched against the stored columns; order and spelling must stay as they
	 * are, including the lower-case "listenbacklog", "archivesignedmails", "signcondition" and
	 * "logpartdetails" that differ from the field names.
	 */
	private final static String[] attributeNames =
	{
		"orgId",
		"port",
		"bindAddress",
		"listenbacklog",
		"smtpDomain",
		"sendToPort",
		"sendToAddress",
		"sendToAuthUsername",
		"sendToAuthPassword",
		"sendToTls",
		"sendToStartTls",
		"sendToPlaintext",
		"copyAllToDebugDir",
		"copyUsigToDebugDir",
		"copyErrToDebugDir",
		"errormsgSender",
		"sign",
		"sendReport",
		"archivesignedmails",
		"keepFileRecordDir",
		"fileRecordDailyDir",
		"signcondition",
		"includeSigIntoPdf",
		"filenameheadername",
		"maxRetry",
		"retryMaxWaittime",
		"warnmailThreshold",
		"adminmailThreshold",
		"sendToTimeout",
		"dateCreated",
		"dateChanged",
		"createdBy",
		"modifiedBy",
		"useOversigTsServer",
		"logpartdetails"
	};
	/**
	 * A shared Boolean.FALSE for callers that need a non-null default for the required flags
	 * checked in validate().
	 */
	public static final Boolean DEFAULT_FALSE = Boolean.FALSE;
	private Long orgId;
	private Integer port;
	private String bindAddress;
	private Integer listenBacklog;
	private String smtpDomain;
	private Integer sendToPort;
	private String sendToAddress;
	private String sendToAuthUsername;
	private String sendToAuthPassword;
	private Boolean sendToTls;
	/**
	 * Nullable, unlike sendToTls: validate() never requires it, so readers must treat null as
	 * unset.
	 */
	private @Nullable Boolean sendToStartTls;
	/**
	 * Nullable for the same reason as sendToStartTls; validate() does not check it.
	 */
	private @Nullable Boolean sendToPlaintext;
	private Boolean copyAllToDebugDir;
	private Boolean copyUsigToDebugDir;
	private Boolean copyErrToDebugDir;
	private String errormsgSender;
	private Boolean sign;
	private Boolean sendReport;
	private Boolean archiveSignedMails;
	private String keepFileRecordDir;
	private Boolean fileRecordDailyDir;
	private String signCondition;
	private Boolean includeSigIntoPdf;
	private String filenameHeaderName;
	private Integer maxRetry;
	private Integer retryMaxWaitTime;
	private Integer warnmailThreshold;
	private Integer adminmailThreshold;
	private Integer sendToTimeout;
	private Boolean useOversigTsServer;
	private Boolean logPartDetails;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException
	{
		// Runs the base checks first, so a base failure is reported before any field of this
		// class.
		super.validate();
		// orgId is the only required non-flag identifier; a config without it fails here before
		// any length check.
		checkRequired( "orgId", getOrgId() );
		// String fields are limited to 255 characters; null passes the length checks because only
		// orgId and the flags and numbers below are required.
		checkMaxLength( "bindaddress", getBindAddress(), 255 );
		checkMaxLength( "smtpDomain", getSmtpDomain(), 255 );
		checkMaxLength( "sendToAddress", getSendToAddress(), 255 );
		checkMaxLength( "sendToAuthUsername", getSendToAuthUsername(), 255 );
		checkMaxLength( "sendToAuthPassword", getSendToAuthPassword(), 255 );
		checkMaxLength( "errormsgsender", getErrormsgSender(), 255 );
		checkMaxLength( "signcondition", getSignCondition(), 255 );
		checkMaxLength( "filenameheadername", getFilenameHeaderName(), 255 );
		// Every Boolean flag below must be non-null, except sendToTls, sendToStartTls and
		// sendToPlaintext, which are not checked.
		checkRequired("copyAllToDebugDir", getCopyAllToDebugDir());
		checkRequired("copyUsigToDebugDir", getCopyUsigToDebugDir());
		checkRequired("copyErrToDebugDir", getCopyErrToDebugDir());
		checkRequired("sign", getSign());
		checkRequired("sendReport", getSendReport());
		checkRequired("archiveSignedMails", getArchiveSignedMails());
		checkRequired("fileRecordDailyDir", getFileRecordDailyDir());
		checkRequired("includeSigIntoPdf", getIncludeSigIntoPdf());
		// The retry, threshold and timeout numbers must be present, but their range is not
		// checked; zero or negative values pass.
		checkRequired("maxRetry", getMaxRetry());
		checkRequired("retryMaxWaitTime", getRetryMaxWaitTime());
		checkRequired("warnmailThreshold", getWarnmailThreshold());
		checkRequired("adminmailThreshold", getAdminmailThreshold());
		checkRequired("sendToTimeout", getSendToTimeout());
		checkRequired("useOversigTsServer", getUseOversigTsServer());
		checkRequired("logPartDetails", getLogPartDetails());
	}
	/**
	 * Returns the orgId.
	 * 
	 * @return Long
	 */
	public Long getOrgId()
	{
		return orgId;
	}

	/**
	 * Sets the orgId.
	 * 
	 * @param orgId
	 *            The orgId to set
	 */
	public void setOrgId( Long orgId )
	{
		this.orgId = orgId;
	}
	public Integer getPort()
	{
		return port;
	}
	public void setPort(Integer port)
	{
		this.port = port;
	}
	public String getBindAddress()
	{
		return bindAddress;
	}
	public void setBindAddress(String bindAddress)
	{
		this.bindAddress = bindAddress;
	}
	public Integer getListenBacklog()
	{
		return listenBacklog;
	}
	public void setListenBacklog(Integer listenBacklog)
	{
		this.listenBacklog = listenBacklog;
	}
	/**
	 * Returns the smtpDomain.
	 * 
	 * @return String
	 */
	public String getSmtpDomain()
	{
		return smtpDomain;
	}

	/**
	 * Sets the smtpDomain.
	 * 
	 * @param smtpDomain
	 *            The smtpDomain to set
	 */
	public void setSmtpDomain( String smtpDomain )
	{
		this.smtpDomain = smtpDomain;
	}
	public Integer getSendToPort()
	{
		return sendToPort;
	}
	public void setSendToPort(Integer sendToPort)
	{
		this.sendToPort = sendToPort;
	}
	public String getSendToAddress()
	{
		return sendToAddress;
	}
	public void setSendToAddress(String sendToAddress)
	{
		this.sendToAddress = sendToAddress;
	}
	/**
	 * Returns the sendToAuthUsername.
	 * 
	 * @return String
	 */
	public String getSendToAuthUsername()
	{
		return sendToAuthUsername;
	}

	/**
	 * Sets the sendToAuthUsername.
	 * 
	 * @param sendToAuthUsername
	 *            The sendToAuthUsername to set
	 */
	public void setSendToAuthUsername( String sendToAuthUsername )
	{
		this.sendToAuthUsername = sendToAuthUsername;
	}

	/**
	 * Returns the sendToAuthPassword.
	 * 
	 * @return String
	 */
	public String getSendToAuthPassword()
	{
		return sendToAuthPassword;
	}

	/**
	 * Sets the sendToAuthPassword.
	 * 
	 * @param sendToAuthPassword
	 *            The sendToAuthPassword to set
	 */
	public void setSendToAuthPassword( String sendToAuthPassword )
	{
		this.sendToAuthPassword = sendToAuthPassword;
	}
	public Boolean getSendToTls()
	{
		return sendToTls;
	}
	public void setSendToTls(Boolean sendToTls)
	{
		this.sendToTls = sendToTls;
	}
	public Boolean getSendToStartTls()
	{
		return sendToStartTls;
	}
	public void setSendToStartTls(@Nullable Boolean sendToStartTls)
	{
		this.sendToStartTls = sendToStartTls;
	}
	public Boolean getSendToPlaintext()
	{
		return sendToPlaintext;
	}
	public void setSendToPlaintext(@Nullable Boolean sendToPlaintext)
	{
		this.sendToPlaintext = sendToPlaintext;
	}
	/**
	 * Returns the copyAllToDebugDir.
	 * 
	 * @return Boolean
	 */
	public Boolean getCopyAllToDebugDir()
	{
		return copyAllToDebugDir;
	}

	/**
	 * Returns the copyErrToDebugDir.
	 * 
	 * @return Boolean
	 */
	public Boolean getCopyErrToDebugDir()
	{
		return copyErrToDebugDir;
	}

	/**
	 * Returns the copyUsigToDebugDir.
	 * 
	 * @return Boolean
	 */
	public Boolean getCopyUsigToDebugDir()
	{
		return copyUsigToDebugDir;
	}

	/**
	 * Returns the errormsgSender.
	 * 
	 * @return String
	 */
	public String getErrormsgSender()
	{
		return errormsgSender;
	}

	/**
	 * Returns the sign.
	 * 
	 * @return Boolean
	 */
	public Boolean getSign()
	{
		return sign;
	}

	/**
	 * Returns the sendReport.
	 * 
	 * @return Boolean
	 */
	public Boolean getSendReport()
	{
		return sendReport;
	}

	/**
	 * Returns the archiveSignedMails.
	 * 
	 * @return Boolean
	 */
	public Boolean getArchiveSignedMails()
	{
		return archiveSignedMails;
	}
	public String getKeepFileRecordDir()
	{
		return keepFileRecordDir;
	}
	public void setKeepFileRecordDir(String keepFileRecordDir)
	{
		this.keepFileRecordDir = keepFileRecordDir;
	}
	/**
	 * Returns the fileRecordDailyDir.
	 * 
	 * @return Boolean
	 */
	public Boolean getFileRecordDailyDir()
	{
		return fileRecordDailyDir;
	}

	/**
	 * Returns the signCondition.
	 * 
	 * @return String
	 */
	public String getSignCondition()
	{
		return signCondition;
	}
	public Boolean getIncludeSigIntoPdf()
	{
		return includeSigIntoPdf;
	}

	/**
	 * Returns the filenameHeaderName.
	 * 
	 * @return String
	 */
	public String getFilenameHeaderName()
	{
		return filenameHeaderName;
	}
	public Integer getMaxRetry()
	{
		return maxRetry;
	}

	/**
	 * Returns the retryMaxWaitTime.
	 * 
	 * @return Integer
	 */
	public Integer getRetryMaxWaitTime()
	{
		return retryMaxWaitTime;
	}
	public Integer getWarnmailThreshold()
	{
		return warnmailThreshold;
	}
	public Integer getAdminmailThreshold()
	{
		return adminmailThreshold;
	}
	public Integer getSendToTimeout()
	{
		return sendToTimeout;
	}

	/**
	 * Sets the warnmailThreshold.
	 * 
	 * @param warnmailThreshold
	 *            The warnmailThreshold to set
	 */
	public void setWarnmailThreshold( Integer warnmailThreshold )
	{
		this.warnmailThreshold = warnmailThreshold;
	}

	/**
	 * Sets the copyAllToDebugDir.
	 * 
	 * @param copyAllToDebugDir
	 *            The copyAllToDebugDir to set
	 */
	public void setCopyAllToDebugDir( Boolean copyAllToDebugDir )
	{
		this.copyAllToDebugDir = copyAllToDebugDir;
	}

	/**
	 * Sets the copyUsigToDebugDir.
	 * 
	 * @param copyUsigToDebugDir
	 *            The copyUsigToDebugDir to set
	 */
	public void setCopyUsigToDebugDir( Boolean copyUsigToDebugDir )
	{
		this.copyUsigToDebugDir = copyUsigToDebugDir;
	}

	/**
	 * Sets the copyErrToDebugDir.
	 * 
	 * @param copyErrToDebugDir
	 *            The copyErrToDebugDir to set
	 */
	public void setCopyErrToDebugDir( Boolean copyErrToDebugDir )
	{
		this.copyErrToDebugDir = copyErrToDebugDir;
	}

	/**
	 * Sets the errormsgSender.
	 * 
	 * @param errormsgSender
	 *            The errormsgSender to set
	 */
	public void setErrormsgSender( String errormsgSender )
	{
		this.errormsgSender = errormsgSender;
	}

	/**
	 * Sets the sign.
	 * 
	 * @param sign
	 *            The sign to set
	 */
	public void setSign( Boolean sign )
	{
		this.sign = sign;
	}

	/**
	 * Sets the sendReport.
	 * 
	 * @param sendReport
	 *            The sendReport to set
	 */
	public void setSendReport( Boolean sendReport )
	{
		this.sendReport = sendReport;
	}

	/**
	 * Sets the archiveSignedMails.
	 * 
	 * @param archiveSignedMails
	 *            The archiveSignedMails to set
	 */
	public void setArchiveSignedMails( Boolean archiveSignedMails )
	{
		this.archiveSignedMails = archiveSignedMails;
	}

	/**
	 * Sets the fileRecordDailyDir.
	 * 
	 * @param fileRecordDailyDir
	 *            The fileRecordDailyDir to set
	 */
	public void setFileRecordDailyDir( Boolean fileRecordDailyDir )
	{
		this.fileRecordDailyDir = fileRecordDailyDir;
	}

	/**
	 * Sets the signCondition.
	 * 
	 * @param signCondition
	 *            The signCondition to set
	 */
	public void setSignCondition( String signCondition )
	{
		this.signCondition = signCondition;
	}

	/**
	 * Sets the includeSigIntoPdf.
	 * 
	 * @param includeSigIntoPdf
	 *            The includeSigIntoPdf to set
	 */
	public void setIncludeSigIntoPdf( Boolean includeSigIntoPdf )
	{
		this.includeSigIntoPdf = includeSigIntoPdf;
	}

	/**
	 * Sets the filenameHeaderName.
	 * 
	 * @param filenameHeaderName
	 *            The filenameHeaderName to set
	 */
	public void setFilenameHeaderName( String filenameHeaderName )
	{
		this.filenameHeaderName = filenameHeaderName;
	}

	/**
	 * Sets the maxRetry.
	 * 
	 * @param maxRetry
	 *            The maxRetry to set
	 */
	public void setMaxRetry( Integer maxRetry )
	{
		this.maxRetry = maxRetry;
	}

	/**
	 * Sets the retryMaxWaitTime.
	 * 
	 * @param retryMaxWaitTime
	 *            The retryMaxWaitTime to set
	 */
	public void setRetryMaxWaitTime( Integer retryMaxWaitTime )
	{
		this.retryMaxWaitTime = retryMaxWaitTime;
	}
	public void setAdminmailThreshold(Integer adminmailThreshold)
	{
		this.adminmailThreshold = adminmailThreshold;
	}
	public void setSendToTimeout(Integer sendToTimeout)
	{
		this.sendToTimeout = sendToTimeout;
	}
	public Boolean getUseOversigTsServer()
	{
		return useOversigTsServer;
	}
	public void setUseOversigTsServer(Boolean useOversigTsServer)
	{
		this.useOversigTsServer = useOversigTsServer;
	}
	public Boolean getLogPartDetails()
	{
		return logPartDetails;
	}

	/**
	 * The parameter is stored in logPartDetails; the lower-case name matches the "logpartdetails"
	 * attribute.
	 */
	public void setLogPartDetails(Boolean logpartdetails)
	{
		this.logPartDetails = logpartdetails;
	}

}
