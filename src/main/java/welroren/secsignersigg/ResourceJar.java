package welroren.secsignersigg;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
* A class to handle resources stored in ZIP archive.
* <p>
* This class can read and parse ZIP contents provided in byte array.
* </p>
*
* @see	ZipArchive
*/
public final class ResourceJar extends ZipArchive {
	// -------------------------------------------------------------------------
	/**
	* Creates a new ResourceJar container based on resource data.
	*
	* @param	data	the ZIP byte array
	*/
	public ResourceJar(byte[] data) throws IOException {
		super(data);
	}

	// -------------------------------------------------------------------------
	/**
	* Creates a new ResourceJar container based on a ZIP resource.
	* This constructor will try to get the resource from class loader
	* (if one exists) and will try to use it as URL; otherwise the
	* resource is read as a file.
	*
	* @param	resource	the ZIP resource location
	*/
	public ResourceJar(final String resource) throws FileNotFoundException, IOException {
		// The class loader is tried first so that resources inside the application's JARs win over
		// a file of the same relative name.
		boolean fromURL = false;
		
		try {
			// The loader is null for classes from the bootstrap loader, in which case only the
			// file path is used.
			ClassLoader loader = getClass().getClassLoader();
			if (null != loader) {
				URL url = loader.getResource(resource);
				if (null != url) {
					loadFromUrl(url);
					fromURL = true;
				}
			}
		} catch (MalformedURLException murle) {}
		
		// Reached also when the URL was malformed; the file attempt then reports the failure.
		if (!fromURL) {
			loadFromFile(resource);
		}
	}
	
	// -------------------------------------------------------------------------
	/** Loads resource from existing URL. */
	private final void loadFromUrl(final URL url)
		throws IOException {
		URLConnection c = url.openConnection();
		// Caching lets repeated loads of the same JAR resource reuse the connection's cached data.
		c.setUseCaches(true);
		c.setAllowUserInteraction(true);
		setData(StreamUtils.readBytes(c.getInputStream()));
	}
	
	// -------------------------------------------------------------------------
	/** Loads resource from resource name string. */
	private final void loadFromFile(final String resource)
		throws IOException, FileNotFoundException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(resource);
		} catch (FileNotFoundException fnfe) {
			Logger.logExceptionWithMessage(fnfe, "Resource not found: "+ resource);
			throw fnfe;
		}
		// Set only for file-based loading; it stays null when the archive came from a URL or a
		// byte array.
		resourceName	= resource;
		setData(StreamUtils.readBytes(in));
	}

	// -------------------------------------------------------------------------
	/**
	* Obtains the contents of a ZIP entry if one exists.
	* 
	* @param	name	the name of the entry
	* @return	the contents or null if not found
	*/
	public byte[] getEntryBytes(String name) {
		return super.getBytes(name);
	}
	
	// -------------------------------------------------------------------------
	/**
	* Obtains the contents of a required ZIP entry. If this entry is not found,
	* an exception is thrown.
	* 
	* @param	name	the name of the entry
	* @return	the non-null contents
	* @throws	IOException if no such entry was found
	*/
	public byte[] getRequiredEntry(final String name) throws IOException {
		byte[] map = getEntryBytes(name);
						
		if (null == map) {
			throw new IOException("JAR does not contain " + name);
		}
				
		return map;
	}
	
	// -------------------------------------------------------------------------
	/** 
	* Returns a list of classes from package.
	* 
	* @param	in	the name of the package
	* @return	class names in a HashMap - key is set to the
	* 			upper-cased name, value to the class name as found
	*/
	public Map<String, String> listClasses(String in) {
		// Adding the trailing slash stops "pkg" from also matching entries under "pkgExtra/".
		final String name = StringUtil.appendIfMissing(in, "/");
		final Map<String, String> available = new HashMap<String, String>();
		for (String key : entries.keySet()) {
			if (key.startsWith(name)) {
				// get file name from path
				int lastSlashIdx = key.lastIndexOf('/');
				if (lastSlashIdx < 0) {
					// should not happen...
					lastSlashIdx = 0;
				}
				// The substring keeps the leading slash, hence the start index 1 below; e.g.
				// "a/b/Foo.class" gives "/Foo.class" and then "Foo".
				String fileName = key.substring(lastSlashIdx);
				
				// check class files
				final int foundClassEnding = fileName.indexOf(".class");
				// indexOf finds the first ".class", so "Foo.classic.txt" also yields "Foo"; 0 is
				// excluded since the name starts with the slash.
				if (foundClassEnding > 0) {
					final String clazzName = fileName.substring(1, foundClassEnding);
					// Keys are upper-cased for case-insensitive lookup; classes differing only in
					// case overwrite each other.
					available.put(clazzName.toUpperCase(), clazzName);
				}
			}
		}
		
		return available;
	}
	
	// -------------------------------------------------------------------------
	/** 
	* Returns a full list of resource names at specified directory level. 
	* Given package path need not to be ending slash.
	* 
	* @param	in	the name of the package
	* @return	the entries on this level, named without the package path
	*/
	public DocumentContent[] listEntries(String in) {
		final String name = StringUtil.appendIfMissing(in, "/");
		// Skip is the prefix length, so rest is the entry name relative to the package, e.g.
		// "res/" and "res/a.txt" give "a.txt".
		final int skip = name.length();
		final List<DocumentContent> available = new LinkedList<DocumentContent>();
		
		// filter entries by package path prefix and collect entries from there
		for (Map.Entry<String, DocumentContent> entry : this.entries.entrySet()) {
			String key = entry.getKey();
			
			if (key.startsWith(name)) {
				final String rest = key.substring(skip);

				// only on our level
				if (rest.indexOf('/') < 0) {
					DocumentContent value = entry.getValue();
					// we want to purge the entry path
					available.add(
						new DocumentContent(
							value.getContent(),
							value.getDate(),
							value.getTitle(),
							rest,
							value.getType(), null));
				}
			}
		}
		
		return available.toArray(new DocumentContent[0]);
	}

	// -------------------------------------------------------------------------
	/**
	* Gets an attribute value from the JAR manifest.
	*
	* @param	cls			a class in the JAR where the MANIFEST can be found
	* @param	attribute	the attribute to look for
	* @return	the attribute value if found
	*/
	public static Object getManifestAttribute(final Class<?> cls, final String attribute) {
		if (null == cls || null == attribute) {
			return null;
		}

		// For a class loaded from a JAR this URL has the form "jar:file:...!/pkg/Cls.class".
		URL url = cls.getResource(cls.getSimpleName() + ".class");
		
		if (null == url) {
			// Failures before reading the manifest return a descriptive string instead of null, so
			// callers cannot tell a message from an attribute value by type.
			return "no url for " + cls.getSimpleName() + ".class";
		}
		
		String classPathStr = url.toString();
		
		// this may not work if run outside of a jar
		if (!(classPathStr.startsWith("jar"))) {
			return "class not in a jar";
		}
		
		try {
			// get the MANIFEST
			final String mfUrlStr = classPathStr.substring(0, classPathStr.lastIndexOf('!') + 1)
			                        + "/" + "META-INF" + "/" + "MANIFEST.MF";
			
			Manifest mf = new Manifest(new URL(mfUrlStr).openStream());
			Attributes attrs = mf.getMainAttributes();
			return attrs.getValue(attribute);
		} catch (Exception e) {
			Logger.logExceptionWithMessage(e, "Cannot get access to manifest"
							             + " attributes for attribute '" + attribute + "'");
			return null;
		}
	}

	// -------------------------------------------------------------------------
	private String resourceName;

	// -------------------------------------------------------------------------
	/**
	* Obtains an entry as document content named after the resource.
	*
	* @param	name	the name of the entry
	* @return	the content or null if not found
	*/
	public DocumentContent loadResource(String name) {
		DocumentContent c = entries.get(name);
		if (null == c) {
			return null;
		}
		return new DocumentContent(c.getContent(), c.getDate(), c.getTitle(), name, c.getType(), null);
	}

	/**
	* Obtains the entries that exist among the given names; missing ones are skipped.
	*/
	public DocumentContent[] loadResources(String... names) {
		final List<DocumentContent> found = new LinkedList<DocumentContent>();
		for (String name : names) {
			DocumentContent c = loadResource(name);
			if (null != c) {
				found.add(c);
			}
		}
		return found.toArray(new DocumentContent[0]);
	}

	/**
	* @return true if the archive holds no resources, so the default layout applies
	*/
	public boolean isDefaultLayout() {
		return entries.isEmpty();
	}
}
