package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * PKI response to a log level request.
 */
public class PKILogLevelResponse extends SecPKIResponse {

	/**
	 * Response to a PKI log level request.
	 */
	private static final long serialVersionUID = 100009L;

	/**
	 * Create a PKILogLevelResponse.
	 */
	public PKILogLevelResponse() {
		super();
	}

	/**
	 * Create a PKILogLevelResponse with a return code and return message.
	 */
	public PKILogLevelResponse(int status, String statusTxt) {
		super(status, statusTxt);
	}

	/**
	 * The levels stored in the database for the server, -1 when none are stored.
	 */
	private int maxLogLevel = -1;
	private int jdbcDebugLevel = -1;

	/**
	 * The levels the server's properties set, negative when a property is not set.
	 */
	private int propertyMaxLogType = -1;
	private int propertyJdbcDebugLevel = -1;

	/**
	 * Whether the server works with the database settings rather than its properties.
	 */
	private boolean databaseSettingsActive;

	public int getMaxLogLevel() {
		return maxLogLevel;
	}

	public int getJdbcDebugLevel() {
		return jdbcDebugLevel;
	}

	public int getPropertyMaxLogType() {
		return propertyMaxLogType;
	}

	public int getPropertyJdbcDebugLevel() {
		return propertyJdbcDebugLevel;
	}

	public boolean isDatabaseSettingsActive() {
		return databaseSettingsActive;
	}

	public void setMaxLogLevel(int maxLogLevel) {
		this.maxLogLevel = maxLogLevel;
	}

	public void setJdbcDebugLevel(int jdbcDebugLevel) {
		this.jdbcDebugLevel = jdbcDebugLevel;
	}

	public void setPropertyMaxLogType(int propertyMaxLogType) {
		this.propertyMaxLogType = propertyMaxLogType;
	}

	public void setPropertyJdbcDebugLevel(int propertyJdbcDebugLevel) {
		this.propertyJdbcDebugLevel = propertyJdbcDebugLevel;
	}

	public void setDatabaseSettingsActive(boolean databaseSettingsActive) {
		this.databaseSettingsActive = databaseSettingsActive;
	}
}
