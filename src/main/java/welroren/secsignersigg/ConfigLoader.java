/*
 * Loads the application configuration from a properties file whose path is stored statically, then
 * merges in per-connection JDBC properties files taken from the same folder. The main file is read
 * first, and a ServerConfig built from it decides which extra files are needed: one per configured
 * connection ID, one for the portal database, and two for the OCSP databases. setConfigFile must
 * be called before getConfiguration, which re-reads every file on each call. Any extra file that
 * cannot be merged ends the process with exit status 2 instead of throwing.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import welroren.common.PropertyUtil;

public class ConfigLoader {
	/**
	 * Shared by all callers; it stays null until setConfigFile runs, and getConfiguration passes
	 * it on unchecked.
	 */
	private static String configFile;
	private static List<String> pendingMessages = new ArrayList<>();

	/** Sets the properties file that the start names on its command line. */
	public static void setConfigFile(String file) {
		configFile = file;
	}

	private static PropertyUtil loadProperties(String configFile)
	throws IOException{
		Logger.logInfo("Read properties file " + configFile);
		PropertyUtil props;
		try {
			props = new PropertyUtil(configFile);
		}
		catch(IOException ex) {
			Logger.logException(ex);
			// The new exception keeps only the file name and the original message, so the stack
			// trace is logged on the line before.
			throw new IOException("Error reading properties file " + configFile + ": "
				+ ex.getMessage());
		}
		File configFolder = new File(configFile);
		// getParent returns null for a bare file name, and File(null, child) then resolves the
		// JDBC files against the working directory.
		String configFolderPath = configFolder.getParent();
		// Merge the JDBC configuration file of each configured connection ID
		// from the folder of the properties file into the properties.
		// A missing file stops the application.
		ServerConfig appSettings = new ServerConfig(props);
		// The connection IDs come from the main file just read, so its contents decide which extra
		// files are required.
		String[] ltaConnectionIds = appSettings.getLtaConnectionIds();
		// A null array counts as zero IDs, so no per-connection file is loaded; IDs {"a","b"} load
		// "a-jdbc.properties" and "b-jdbc.properties".
		int length = null == ltaConnectionIds ? 0 : ltaConnectionIds.length;
		for(int i = 0; i < length; i++) {
			String ltaConnectionId = ltaConnectionIds[i];
			File jdbcConfigFile =
				new File(configFolderPath, ltaConnectionId + "-jdbc.properties");
			try {
				props.mergePropertyUtil(jdbcConfigFile);
			}
			catch(final Exception ltaJdbcConfigReadEx) {
				Logger.logError("JDBC configuration file " +
					" \"" + jdbcConfigFile.getAbsolutePath() + "\" for connection ID"
					+ " \"" + ltaConnectionId + "\" could not be loaded." +
					" Please ensure that the file exists." +
					" SecPKI will stop. " + ltaJdbcConfigReadEx.getMessage());
				Logger.logException(ltaJdbcConfigReadEx);
				// Exiting here means the method never returns properties that lack a required JDBC
				// file.
				System.exit(2);
			}
		}

		if(appSettings.isSecSignIdPortalConnectionActive()) {
			// We load the JDBC DB connection configuration for the
			// SecSign ID Portal DB:
			String portalDBJdbcPropertiesFile = "portaldb-jdbc.properties";
			String portalDbConnectionId = "portaldb";
			File jdbcConfigFile =
				new File(configFolderPath, portalDBJdbcPropertiesFile );
			try {
				props.mergePropertyUtil(jdbcConfigFile);
			}
			catch(final Exception e) {
				Logger.logError("JDBC configuration file " +
					" \"" + jdbcConfigFile.getAbsolutePath() + "\" for the SecSign ID Portal DB connection ID"
					+ " \"" + portalDbConnectionId + "\" could not be loaded." +
					" Please ensure that the file exists." +
					" SecPKI will stop. " + e.getMessage());
				Logger.logException(e);
				System.exit(2);
			}
		}

		// Both OCSP files are required together; the second is tried only after the first merged.
		if(appSettings.isOcspConnectionsActive()) {
			// We load the JDBC DB connection configuration for the
			// first DA:VE OCSP DB:
			String daveOcspAJdbcPropertiesFile = "daveocspadb-jdbc.properties";
			String daveOcspAdbConnectionId = "daveocspadb";
			File jdbcConfigFile =
				new File(
					configFolderPath,
					daveOcspAJdbcPropertiesFile );
			try {
				props.mergePropertyUtil(jdbcConfigFile);
			}
			catch(final Exception e) {
				Logger.logError(
					"JDBC configuration file  \"" +
					jdbcConfigFile.getAbsolutePath() +
					"\" for the first DA:VE OCSP DB connection ID" +
					" \"" + daveOcspAdbConnectionId + "\"" +
					" could not be loaded." +
					" Please ensure that the file exists." +
					" SecPKI will stop. " + e.getMessage());
				Logger.logException(e);
				System.exit(2);
			}

			// We load the JDBC DB connection configuration for the
			// second DA:VE OCSP DB:
			String daveOcspBJdbcPropertiesFile = "daveocspbdb-jdbc.properties";
			String daveOcspBDbConnectionId = "daveocspbdb";
			File jdbcConfigFileB =
				new File(
					configFolderPath,
					daveOcspBJdbcPropertiesFile );
			try {
				props.mergePropertyUtil(jdbcConfigFileB);
			}
			catch(final Exception e) {
				Logger.logError(
					"JDBC configuration file  \"" +
					jdbcConfigFileB.getAbsolutePath() +
					"\" for the second DA:VE OCSP DB connection ID" +
					" \"" + daveOcspBDbConnectionId + "\"" +
					" could not be loaded. Please ensure that the file exists. SecPKI will stop. " +
					e.getMessage());
				Logger.logException(e);
				System.exit(2);
			}
		}

		return props;
	}

	/**
	 * Each call reads and merges all files again, so nothing is cached between calls.
	 */
	public static PropertyUtil getConfiguration() throws IOException
	{
		return loadProperties(configFile);
	}
}
