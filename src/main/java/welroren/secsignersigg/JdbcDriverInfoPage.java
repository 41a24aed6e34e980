/*
 * Installer page that fills a template with the stored properties and with JDBC driver details for
 * each database. fillPlaceholders turns each property into %name% and %Enabled_name% keys.
 * addJdbcDriverInfo then adds one %jdbc-driver-info-<db>% key for each of mysql, sqlserver, oracle
 * and postgresql, and all keys are replaced in one pass. Driver details come from the jar files in
 * lib/<db> under the working directory and from a supported-versions text file in the same folder.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JdbcDriverInfoPage extends TemplatePage
{

	public JdbcDriverInfoPage(InstallerRequestHandler request, String jsonFileName)
	{
		super(request, jsonFileName, null);
	}

	@Override
	protected void fillPlaceholders(StringBuilder buffer)
	{
		Map<?, Map<String, Object>> propertiesAsJSON = PropertiesHandler.getProperties();
		Map<String, String> newPropertiesToReplace = new HashMap<String, String>();
		// Null properties leave only the driver keys in the map.
		if(propertiesAsJSON != null)
		{
			for(Map<String, Object> item : propertiesAsJSON.values())
			{
				String name = (String)item.get("name");
				newPropertiesToReplace.put("%" + name + "%", String.valueOf(item.get("value")));
				newPropertiesToReplace.put("%Enabled_" + name + "%", String.valueOf(item.get("enabled")));
			}
		}
		addJdbcDriverInfo(newPropertiesToReplace);
		StringUtil.replaceKeysWithFlag(buffer, newPropertiesToReplace, false);
	}

	private static void addJdbcDriverInfo(Map<String, String> newPropertiesToReplace)
	{
		String[] dbs = new String[]{"mysql", "sqlserver", "oracle", "postgresql"};
		// The lib folder is resolved against the user.dir working directory.
		String libPath = System.getProperty("user.dir") + "/lib/";
		for(String dbname : dbs)
		{
			String dbDriverKeyPrefix = dbname;
			File dbDriverFile = new File(libPath + dbname);
			// A missing folder is logged but not fatal. listFiles then returns null, so the jar
			// list stays empty, and the text file read below fails and is logged as well.
			if(!dbDriverFile.exists())
			{
				Logger.logError(
					"Can't read jdbc driver files for " + dbname + ". Path does not exist: " + libPath + dbname);
			}
			// OK, now list all the jars:
			File[] jarFiles = dbDriverFile.listFiles(new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					return name.endsWith(".jar");
				}
			});
			List<String> jarNames = new ArrayList<String>(0);
			if(jarFiles != null)
			{
				jarNames = new ArrayList<String>(jarFiles.length);
				for(File f : jarFiles)
				{
					jarNames.add(f.getName());
				}
			}
			// read database info
			String driverinfo = "";
			String serverinfo = "";
			Map<String, String> pettierJarVersionInfo = new HashMap<String, String>();
			try
			{
				// Lines starting with the two fixed prefixes are kept whole as driver and server
				// info, with the last match winning. Any other non-empty line that starts with a
				// jar name gives that jar's version as the trimmed rest; for example, "driver.jar
				// v2" gives v2 for driver.jar.
				List<String> jarTxtLines = Files.readAllLines(Paths.get(
					libPath + dbname + "/" + "database-and-java-versions-supported.txt"));
				for(String line : jarTxtLines)
				{
					if(line.startsWith("JDBC driver supports Database versions"))
					{
						driverinfo = line;
					}
					else if(line.startsWith("SecSign-ID-Server supports Database"))
					{
						serverinfo = line;
					}
					else if(!line.isEmpty())
					{
						for(String jarFileName : jarNames)
						{
							if(line.startsWith(jarFileName))
							{
								String version = line.substring(jarFileName.length()).trim();
								if(!version.isEmpty())
								{
									pettierJarVersionInfo.put(jarFileName, version);
								}
							}
						}
					}
				}
			}
			catch(IOException e)
			{
				Logger.logError("Can't read jdatabase-and-java-versions-supported.txt for " + dbname + ":" + e);
			}
			// Builds a literal like {"jars":[['a.jar','v2'],['b.jar'],], "driverinfo":'...',
			// "serverinfo":'...'}. A jar without a version gets a one-element array, every jar
			// entry is followed by a comma, and strings use single quotes.
			String json = "{\"jars\":[";
			for(String jarFileName : jarNames)
			{
				json += "['" + jarFileName + "'" +
					((pettierJarVersionInfo.containsKey(jarFileName)) ?
						(",'" + pettierJarVersionInfo.get(jarFileName) + "'") :
						("")) +
					"],";
			}
			json += "]";
			json += ", \"driverinfo\":'" + driverinfo + "'";
			json += ", \"serverinfo\":'" + serverinfo + "'";
			json += "}";
			newPropertiesToReplace.put("%jdbc-driver-info-" + dbDriverKeyPrefix + "%", json);
		}
	}
}
