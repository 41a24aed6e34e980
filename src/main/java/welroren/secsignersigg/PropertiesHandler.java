package welroren.secsignersigg;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import welroren.common.PropertyUtil;

/**
 * Base of the REST requests that show the sections of the server's properties.
 */
public abstract class PropertiesHandler extends RestRequest
{
	/**
	 * Returns the settings of the loaded settings file by name, each as its "name", its "value" and
	 * whether it is "enabled" (set to a non-empty value); null if no settings file can be read.
	 */
	public static Map<String, Map<String, Object>> getProperties()
	{
		PropertyUtil properties;
		try {
			properties = ConfigLoader.getConfiguration();
		}
		catch (IOException e) {
			// The read failure is only logged. Returning null rather than an empty map lets
			// callers tell an unreadable file from an empty one.
			Logger.logWarning("Cannot read the settings: " + e.getMessage());
			return null;
		}
		Map<String, Map<String, Object>> result = new LinkedHashMap<>();
		// The TreeSet sorts the names, and the LinkedHashMap keeps that order, so the result is
		// alphabetical.
		for (String name : new TreeSet<>(properties.stringPropertyNames())) {
			String value = properties.getProperty(name);
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("name", name);
			item.put("value", value);
			// Both a null and an empty value count as not enabled.
			item.put("enabled", Boolean.valueOf(value != null && !value.isEmpty()));
			result.put(name, item);
		}
		return result;
	}

	/**
	 * Appends the given settings to the loaded settings file, as the setup wizard writes its own, so
	 * that the next reading of the configuration has them.
	 */
	public static void applyPropertyMap(Map<String, String> values) throws IOException
	{
		PropertyUtil changed = new PropertyUtil();
		changed.putAll(values);
		StringWriter out = new StringWriter();
		changed.store(out, null);
		// The file is appended to, not rewritten, so earlier lines stay and a name given again is
		// in the file twice. Reading the configuration again may throw an IOException, which is
		// passed on.
		Files.write(Paths.get(ConfigLoader.getConfiguration().getOriginalFilePath()), out.toString().getBytes(StandardCharsets.UTF_8),
			StandardOpenOption.APPEND);
	}
}
