package welroren.common;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;

import welroren.secsignersigg.Logger;
import welroren.secsignersigg.StringUtil;

/**
 * A Properties extension that allows loading properties from files and streams, and accessing values in various formats.
 * 
 * The keys keep the order in which they were stored.
 * 
 */
public class PropertyUtil extends Properties {

	private static final long serialVersionUID = -4875053833533239601L;

	// synchronized list of keys in insertion order
	private List<String> orderedKeys = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Set only by the path constructor. The other constructors leave it and originalFilePath null,
	 * and mergePropertyUtil leaves them unchanged.
	 */
	private byte[] originalContent;
	private String originalFilePath;
	private String fileName;

	/**
	 * Creates an empty property list with no default values.
	 */
	public PropertyUtil() {
	}

	/**
	 * Copy constructor for a Properties object.
	 * 
	 * @param properties
	 *            the properties object to copy.
	 */
	public PropertyUtil(Properties properties) {
		Objects.requireNonNull(properties, "Properties parameter is null.");
		// stringPropertyNames includes the defaults of the source, so they become plain entries
		// here. Entries whose key or value is not a String are skipped.
		for (String key : properties.stringPropertyNames()) {
			put(key, properties.getProperty(key));
		}
	}

	
	/**
	 * Creates a PropertyUtil object from a file path.
	 * 
	 * @param absoluteFilePath
	 *            the path of properties file.
	 */
	public PropertyUtil(String absoluteFilePath) throws IOException, FileNotFoundException {
		File file = new File(absoluteFilePath);
		FileInputStream fis = new FileInputStream(file);
		byte data[] = new byte[(int) file.length()];
		fis.read(data); // read whole file
		fis.close();

		fileName = file.getName();
		originalFilePath = file.getAbsolutePath();
		originalContent = data; // store content for later

		InputStream inStrm = new ByteArrayInputStream(originalContent);
		// The file is decoded as UTF-8. The stream constructor and mergePropertyUtil use
		// load(InputStream), which decodes ISO 8859-1.
		load(new BufferedReader(new InputStreamReader(inStrm, StandardCharsets.UTF_8)));
		inStrm.close();
	}

	public PropertyUtil(InputStream inputStream) throws IOException {
		load(inputStream);
		// Keys from the stream are stored first. The files listed under clientproperties,
		// separated by ';' or ',', are then added.
		String clientConfigFilesKey = getProperty("clientproperties");
		if (null != clientConfigFilesKey) {
			Logger.logInfo("Client properties are given: " + clientConfigFilesKey);
			String[] configFiles = StringUtil.splitOnAnyChar(clientConfigFilesKey, new char[] { ';', ',' });
			int len = configFiles == null ? 0 : configFiles.length;
			for (int i = 0; i < len; i++) {
				String clientProperties = StringUtil.trimSpaces(configFiles[i]);
				Logger.logInfo("Loading client properties from " + clientProperties);
				// Opened with the path constructor, so a clientproperties key inside a client file
				// is not followed further.
				PropertyUtil propertyUtil = new PropertyUtil(clientProperties);
		
				// join clients properties, ensure unique keys
				for (Map.Entry<Object, Object> entry : propertyUtil.entrySet()) {
					Object key = entry.getKey();
					Object val = entry.getValue();
					// A key already present keeps its value. A different value throws IOException,
					// while a value equal ignoring case is only logged. Example: A=yes and A=YES
					// pass, A=yes and A=no fail.
					if (containsKey(key)) {
						// get reads the raw stored value, without the trimming and priority lookup
						// of getProperty.
						String oldVal = (String) get(key);
						if (!oldVal.equalsIgnoreCase((String) val)) {
							throw new IOException("Key " + key
									+ " is set in several configuration files with different values (" + oldVal + " and "
									+ val + ").");
						} else {
							Logger.logInfo("Key " + key + " is set as " + val
									+ " in several configuration files.");
						}
					} else {
						put(key, val);
					}
				}
			}
		}
	}

	/**
	 * Merges the properties loaded from the given file into this object.
	 * 
	 * @param propertyFile
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void mergePropertyUtil(File propertyFile) throws IOException, FileNotFoundException {
		// Loaded values replace existing ones with the same key, with no conflict check, unlike
		// the client files of the stream constructor.
		InputStream inputStream = new FileInputStream(propertyFile);
		load(inputStream);
		inputStream.close();
	}
	
	private Properties priorityProperties;
	
	/**
	 * Sets the properties that are used to overide the values in this object.
	 * @param priorityProperties
	 */
	public void setPriorityProperties(Properties priorityProperties)
	{
		this.priorityProperties  = priorityProperties;
	}
	
	/**
	 * Gets a property as integer value. The given default value is used if the property is not set.
	 * 
	 * @param key
	 *            the property key
	 * @param defaultValue
	 *            the default value
	 * @return the value as integer
	 */
	public int getPropertyInt(String key, int defaultValue) {
		// The value is trimmed by getProperty first, so " 5" parses as 5. An unparsable value logs
		// a warning and yields the default.
		String val = getProperty(key);
		if (null != val) {
			try {
				defaultValue = Integer.parseInt(val);
			} catch (Exception ex) {
				Logger.logWarning("Invalid int value \"" + val + "\" at property \"" + key + "\".");
			}
		}
		return defaultValue;
	}

	/**
	 * Gets a property as integer value. The given default value is used if any of the properties is not set.
	 * 
	 * @param keys
	 *            the property keys that are checked in given order
	 * @param defaultValue
	 *            the default value
	 * @return the value as integer
	 */
	public int getPropertyInt(String[] keys, int defaultValue) {
		int result = defaultValue;
		for (String key : keys) {
			// Integer.MIN_VALUE marks an unset or unparsable key. A stored -2147483648 therefore
			// also counts as unset, and the next key is tried.
			result = getPropertyInt(key, Integer.MIN_VALUE);
			if (result != Integer.MIN_VALUE) {
				return result;
			}
		}
		return defaultValue;
	}

	/**
	 * Gets a property as float value. The given default value is used if the property is not set.
	 * 
	 * @param key
	 *            the property key
	 * @param defaultValue
	 *            the default value
	 * @return the value as float
	 */
	public float getPropertyFloat(String key, float defaultValue) {
		String val = getProperty(key);
		if (null != val) {
			try {
				defaultValue = Float.parseFloat(val);
			} catch (Exception ex) {
				Logger.logWarning("Invalid float value \"" + val + "\" at property \"" + key + "\".");
			}
		}
		return defaultValue;
	}

	/**
	 * Gets a property as Color value. Color values are structured like this: r,g,b as int values separated by commas (e.g.:
	 * 20,31,15).
	 * 
	 * @param key
	 *            the property key
	 * 
	 * @return the value as color, or null if it is not set
	 */
	public Color getPropertyColor(String key) {
		return getPropertyColor(key, (Color) null);
	}

	/**
	 * Gets a property as color value. Color values are structured like this: r,g,b as int values separated by commas (e.g.:
	 * 20,31,15).
	 * 
	 * @param key
	 *            the property key
	 * @param defaultVal
	 *            the default value
	 * @return the value as color, or value of default if it is not set
	 */
	public Color getPropertyColor(String key, Color defaultVal) {
		Color result = defaultVal;
		String val = getProperty(key);
		if (null != val) {
			// Example: "20,31,15" gives Color(20,31,15). Fewer than three parts, a non-integer or
			// a part outside 0..255 silently yields defaultVal, and parts after the third are
			// ignored.
			StringTokenizer tokens = new StringTokenizer(val, ",");
			try {
				String r_s = StringUtil.trimSpaces(tokens.nextToken());
				String g_s = StringUtil.trimSpaces(tokens.nextToken());
				String b_s = StringUtil.trimSpaces(tokens.nextToken());
				result = new Color(Integer.parseInt(r_s), Integer.parseInt(g_s), Integer.parseInt(b_s));
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * Gets a property as file extension value. File extensions can be defined by '*.extension' in the properties file. All
	 * asterisks ('*') are removed from the result.
	 * 
	 * @param key
	 *            the property key
	 * @param defaultFileExtension
	 *            the default value
	 * @return the file extension as string
	 */
	public String getPropertyFilenameExt(String key, String defaultFileExtension) {
		String result = getProperty(key, defaultFileExtension);
		// Example: "*.pdf" becomes ".pdf".
		return StringUtil.replaceAllOf(result, "*", "");
	}

	/**
	 * getProperty checks the priority properties first, then the values of this object. The result is trimmed.
	 */
	@Override
	public String getProperty(String key) {
		// A priority value wins even when it is blank; it is then trimmed to an empty string.
		String property = null == priorityProperties ? null : priorityProperties.getProperty(key);
		if (null != property) {
			Logger.logTrace("Property '" + key + "' overwritten by given property parameter.");
		}
		else {
			property = super.getProperty(key);
		}
		
		// squeeze leading and ending spaces
		if (null != property) {
			property = property.trim();
		}
		return property;
	}

	/**
	 * Overwritten to ensure all string properties are trimmed.
	 */
	@Override
	public String getProperty(String key, String defaultValue) {
		// Routed through the array form so that the priority lookup and trimming apply. The
		// default itself is returned untrimmed.
		return getProperty(new String[] { key }, defaultValue);
	}

	/**
	 * Gets the first property value found in the checked keys, or the given default value, if none of the keys have a value. It
	 * is possible to select a group of keys with one value where no further check is needed, but the first value used.
	 * 
	 * @param keys
	 *            the keys that are checked in the given order
	 * @param defaultValue
	 *            the default value
	 * @return the property value, or the default, if none is set
	 */
	public String getProperty(String[] keys, String defaultValue) {
		String result = defaultValue;
		for (String key : keys) {
			result = getProperty(key);
			// The first key with a value wins, even an empty one. An empty keys array yields the
			// default.
			if (result != null) {
				return result;
			}
		}
		return defaultValue;
	}


	/**
	 * Overrides Hashtable.put. Property keys keep their order when stored (original order is kept).
	 */
	@Override
	public synchronized Object put(Object key, Object value) {
		// contains checks the key object while the list stores String.valueOf(key); for String
		// keys both agree. Putting an existing key again keeps its first position.
		if (!orderedKeys.contains(key)) {
			orderedKeys.add(String.valueOf(key));
		}
		return super.put(key, value);
	}

	/**
	 * Overrides Hashtable.keys. Property keys keep their order when stored (original order is kept).
	 */
	@Override
	public synchronized Enumeration keys() {
		return Collections.enumeration(orderedKeys);
	}

	/**
	 * Overrides Hashtable.remove. Removes the key in the list of ordered keys.
	 */
	@Override
	public synchronized Object remove(Object key) {
		orderedKeys.remove(key);
		return super.remove(key);
	}

	/**
	 * Returns the original content of properties (if they have been loaded from a file). The field holding this content is
	 * only initialized in the constructor taking a file path.
	 * 
	 * @return the original properties file as byte array or null
	 */
	public byte[] getOrginalPropertiesFileContent() {
		return originalContent;
	}

	/**
	 * getter originalFilePath
	 * 
	 * @return path of original file
	 */
	public String getOriginalFilePath() {
		return originalFilePath;
	}

}
