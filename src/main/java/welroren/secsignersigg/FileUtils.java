package welroren.secsignersigg;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

/**
 * Application specific file utilities that do not really fit into generic utilities.
 */
public class FileUtils extends FileUtil {

	/**
	 * Write binary content to a file.
	 * 
	 * @param fname
	 *            File name
	 * @param content
	 *            Binary content
	 * @throws IOException
	 *             In case the file could not be written.
	 */
	public static final String writeFile(String fname, byte[] content) throws IOException {
		return(writeFile(fname, content, null));
	}
	
	/**
	 * Write binary content to a file.
	 * 
	 * @param fname
	 *            File name
	 * @param content
	 *            Binary content
	 * @throws IOException
	 *             In case the file could not be written.
	 */
	public static final String writeFile(String fname, byte[] content, Component parent) throws IOException {
		return(writeFile(new File(fname), content, parent));
	}

	/**
	 * Write binary content to a file.
	 * 
	 * @param file
	 *            File
	 * @param content
	 *            Binary content
	 * @throws IOException
	 *             In case the content could not be written to the file.
	 */
	public static final String writeFile(File file, byte[] content) throws IOException {
		return(writeFile(file, content, null));
	}

	/**
	 * Write binary content to a file.
	 * 
	 * @param file
	 *            File
	 * @param content
	 *            Binary content
	 * @throws IOException
	 *             In case the content could not be written to the file.
	 */
	public static final String writeFile(File file, byte[] content, Component parent) throws IOException, FileNotFoundException {
		if(null == file) {
			throw new IOException("Could not write data to file: No file (name) provided.");
		}
		if(null == content) {
			throw new IOException("Could not write file '" + file.getAbsolutePath() + "': No content provided.");
		}
		File saveFile = file;
		// The save dialog appears only with a parent component and an existing file; otherwise an
		// existing file is overwritten without asking.
		if(null != parent && file.exists()) {
			final JFileChooser fc = new JFileChooser();
			// Let the user confirm or choose another file when overwriting
			String fileName = StringUtil.replaceAllOf(saveFile.getName(), "\n", " ");
			fc.setDialogTitle(CertificateMessages.formatMessage(90000064, fileName));
			fc.setDialogType(JFileChooser.SAVE_DIALOG);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setSelectedFile(saveFile);
			int returnVal = fc.showSaveDialog(parent);
			if(returnVal != JFileChooser.APPROVE_OPTION) {
				// Cancelling is reported as an IOException so callers cannot mistake it for a
				// successful write.
				throw new IOException("Write to file " + file.getAbsolutePath() + " canceled by user.");
			}
			// The user may pick a different file; that chosen name is what gets written and
			// returned.
			saveFile = fc.getSelectedFile();
		}
		FileOutputStream fos = new FileOutputStream(saveFile);
		fos.write(content);
		fos.flush();
		fos.close();
		// The trace shows the original file path even when the user chose a different target.
		Logger.logTrace("Wrote file '" + file.getAbsolutePath() + "' with " + content.length + " bytes.");
		return(saveFile.getName());
	}

	/**
	 * Write a list of byte[] elements Base64 encoded to a file. The file is rewritten if it
	 * already exists.
	 * 
	 * @param fname
	 *            File name
	 * @param lines
	 *            Lines of binary content array
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	public static boolean writeLines(String fname, byte[][] lines) {
		// A null or empty array counts as success and writes nothing, so an existing file is left
		// untouched.
		if(lines == null) return (true);
		if(lines.length > 0) {
			File file = new File(fname);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file.getAbsolutePath());
				for(byte[] line : lines) {
					if(null != line) {
						// A null entry is written as an empty line, which readLines turns back
						// into null.
						fos.write(Base64Codec.encode(line, false));
					}
					// CRLF is written after every entry, including the last.
					fos.write("\r\n".getBytes(StandardCharsets.UTF_8));
				}
				fos.flush();
			} catch(Exception e) {
				Logger.logError("Could not write to file '" + file.getAbsolutePath() + "': " + e);
				return (false);
			} finally {
				if(null != fos) {
					try {
						fos.close();
					} catch(Exception e) {
						Logger.logError("Could close file '" + file.getAbsolutePath() + "': " + e);
						// Returning from finally replaces the true result when closing fails.
						return (false);
					}
				}
			}
			return (true);
		} else {
			return (true);
		}
	}

	/**
	 * Read Base64 encoded line(s) from a file. Empty lines are returned as
	 * <code>null</code> entries in the array. Comment lines are not filtered out.
	 * 
	 * @param fname
	 *            File name.
	 * @return Array of decoded values
	 */
	public static byte[][] readLines(String fname) {
		return (readLines(new File(fname)));
	}

	/**
	 * Read Base64 encoded line(s) from a file. Empty lines are returned as
	 * <code>null</code> entries in the array. Comment lines are not filtered out.
	 * 
	 * @param file
	 *            File.
	 * @return Array of decoded values
	 */
	public static byte[][] readLines(File file) {
		String[] arr = readTextLines(file);
		// Null from readTextLines is passed on unchanged, and an empty file also gives null rather
		// than an empty array.
		if(arr == null) {
			return ((byte[][])null);
		}
		int len = arr.length;
		byte[][] strings = (byte[][])null;
		if(len > 0) {
			strings = new byte[len][];
			for(int line = 0; line < len; line++) {
				strings[line] = Base64Codec.decode(arr[line]);
				// Lines that decode to zero bytes become null, so an empty entry and an empty line
				// cannot be told apart.
				if(strings[line].length == 0) {
					strings[line] = null;
				}
			}
		}
		return (strings);
	}
	
	/**
	 * Read a resource (local file as resource within the code base) 
	 * @param resourceName Name of the resource
	 * @return File content as bytes or <code>null</code> if it could not be read
	 */
	public static byte[] readResource(String resourceName) {
		// The name is checked up front so a null fails fast with a clear message instead of deep
		// inside the class loader.
		Objects.requireNonNull(resourceName, "Resource name to read from code base is null.");
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if(null == classLoader) {
			Logger.logWarning("Context class loader is null when trying to read \"" + resourceName + "\" from the code base.");
			return(null);
		}
		ByteArrayOutputStream baos = null;
		InputStream is = null;
		try {
			baos = new ByteArrayOutputStream();
			is = classLoader.getResourceAsStream(resourceName);
			if(is == null) {
				Logger.logWarning("Resource " + resourceName + " not found by the class loader.");
				return(null);
			}
			StreamUtils.copyStream(is, baos);
			return(baos.toByteArray());
		} catch(IOException e) {
			Logger.logError("Could not load resource " + resourceName + " from the class loader: " + e.getMessage());
			Logger.logException(e);
			return(null);
		}
		finally {
			if(null != baos) {
				try {
					baos.close();
				} catch(IOException e) {
					Logger.logWarning("Could not close BAOS after loading resource " + resourceName + " from the class loader: " + e.getMessage());
				}
			}
			if(null != is) {
				try {
					is.close();
				} catch(IOException e) {
					Logger.logError("Could not close resource input stream after loading resource " + resourceName + " from the class loader: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Search the installation directory of a product.
	 * 
	 * @param fname
	 *            Relative name of a file within the product installation
	 *            directory
	 * @param installPath
	 *            As indicated in the system configuration file. Used if the
	 *            file is not found in the class path and not null
	 * @return Product installation directory computed from the jar file
	 *         available in the Java class path
	 * @throws IOException
	 *             If the installation directory could not be found
	 */
	public final File findInstallDir(String fname, String installPath) throws IOException {
		String clazzpath = System.getProperty("java.class.path");
		String delim = File.pathSeparator;
		if(null == delim) delim = ";";
		StringTokenizer tokz = new StringTokenizer(clazzpath, delim);
		while(tokz.hasMoreTokens()) {
			String path = tokz.nextToken();
			// Matches by suffix only, so "x.jar" also matches "myx.jar"; the first matching class
			// path entry wins.
			if(path.endsWith(fname)) {
				File file = new File(path);
				// Makes the path absolute so getParentFile works for a bare relative entry such as
				// "app.jar".
				file = new File(file.getAbsolutePath());
				return (file.getParentFile());
			}
		}
		// The configured install path is used only when the class path has no match and the file
		// really exists there.
		if(null != installPath) {
			File installDir = new File(installPath);
			File check = new File(installDir, fname);
			if(check.exists()) {
				Logger.logInfo("Found " + check.getAbsolutePath() + " in the installation path.");
				return(installDir);
			}
		}
		
		// Check if we're running in OSGi environment
		try {
			// Each step is looked up by reflection, so outside that environment the lookup fails,
			// is logged as a warning, and the method falls through to the final IOException.
			ClassLoader clazzLoader = this.getClass().getClassLoader();
			// if this doesn't throw an exception, we're in OSGi-Eclipse
			Method gcm = clazzLoader.getClass().getMethod("getClasspathManager");
			Object cpmanager = gcm.invoke(clazzLoader);
			if(cpmanager != null) {
				// Use some java "reflection" to find
				// the real path of the bundle
				Method ghcpe = cpmanager.getClass().getMethod("getHostClasspathEntries");
				Object[] bcp = (Object[])ghcpe.invoke(cpmanager);
				if(bcp != null && bcp.length >= 1) {
					// Method to getBundleFile();
					gcm = bcp[0].getClass().getMethod("getBundleFile");
					// Method to getBaseFile();
					Method gbase = gcm.getReturnType().getMethod("getBaseFile");
					for(Object obj : bcp) {
						// Invoke bcp[i].getBundleFile()
						Object bundlefile = gcm.invoke(obj);
						if(bundlefile == null) {
							throw new IOException("OSGI bundle file is null");
						}
						// Invoke bundlefile.getBaseFile()
						File check = (File)gbase.invoke(bundlefile);
						// Unlike the class path search, this match is an exact file name compare
						// that ignores case.
						if(check.getName().equalsIgnoreCase(fname)) {
							return(check.getParentFile());
						}
					}
				} else {
					throw new IOException("OSGI class path entries are null");
				}
			} else {
				throw new IOException("OSGI class path manager is null");
			}
		} catch(Exception e) {
			Logger.logWarning("Search for '" + fname + "' in possible OSGi class path failed: " + e.getMessage());
		}
		
		throw new IOException("Unable to find '" + fname + "' in classpath '" + clazzpath);
	}

	/**
	 * Read a file that is located in the installation directory of a product.
	 * Some magic is necessary in order to guess the location of the file, but
	 * as the location will be in the systems installation directory, it can be
	 * communicated to the user.
	 * 
	 * @param fname
	 *            Relative name of a file within the product installation
	 *            directory
	 * @param installPath
	 *            Installation path as indicated in the configuration file
	 * @return File contents
	 * @throws IOException
	 *             If the installation file's path cannot be identified
	 * @throws FileNotFoundException
	 *             If the installation file cannot be found in the expected
	 *             path
	 */
	public final byte[] readFile(String fname, String installPath) throws IOException, FileNotFoundException {
		File installDir = findInstallDir(fname, installPath);
		File installFile = new File(installDir, fname);
		// The input stream is closed once its content has been copied.
		FileInputStream fis = new FileInputStream(installFile);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamUtils.copyStream(fis, baos);
			return (baos.toByteArray());
		} finally {
			fis.close();
		}
	}

	/**
	 * Move a file. Implemented as rename or copy/delete if rename does not work
	 * (e.g. across partitions)
	 * 
	 * @param source
	 *            Source file
	 * @param target
	 *            Target for file
	 * @throws FileNotFoundException
	 *             If the source file does not exist any more at the time of
	 *             copying
	 * @throws IOException
	 *             If copying could not finally move the file
	 */
	public static final void moveFile(File source, File target) throws FileNotFoundException, IOException {
		if(null != source && null != target) {
			// Moving a file onto itself does nothing, which also keeps the copy fallback from
			// wiping the file.
			if(source.getAbsolutePath().equals(target.getAbsolutePath()) == false) {
				if(source.exists()) {
					// A missing source is silently ignored; renameTo can fail across file systems,
					// hence the copy and delete.
					if(source.renameTo(target) == false) {
						Logger.logTrace("Could not rename " + source.getAbsolutePath() + " to " + target.getAbsolutePath() + ". Copying the file instead and removing it.");
						copyFile(source, target);
						if(false == source.delete()) {
							throw new IOException("Could not delete " + source.getAbsolutePath() + " after copying it as a replacement of move.");
						}
					}
				}
			}
		}
	}

	/**
	 * Copy a file.
	 * 
	 * @param source
	 *            File source
	 * @param target
	 *            File target
	 * @return Number of bytes copied
	 * @throws FileNotFoundException
	 *             If the source file is not available any more
	 * @throws IOException
	 *             If it could not be copied due to an io-error
	 */
	public static int copyFile(File source, File target) throws FileNotFoundException, IOException {
		int read = -1;
		int total = 0;
		FileInputStream fis = new FileInputStream(source);
		FileOutputStream fos = new FileOutputStream(target);
		byte[] buf = new byte[4096];
		// The loop stops on a read of 0 or on end of file, -1. The int total overflows for files
		// over 2 GB.
		while((read = fis.read(buf)) > 0) {
			fos.write(buf, 0, read);
			total += read;
		}
		// The streams are closed only on success; an exception leaves both open.
		fos.close();
		fis.close();
		return (total);
	}

	/**
	 * Determine the sum of the sizes of file in a directory.
	 * 
	 * @param dir
	 *            The directory to inspect
	 * @param filter
	 *            A filter to only consider files with matching extensions (or
	 *            <code>null</code> if all files shall be counted)
	 * @return Total size of the files
	 */
	public static long totalSize(File dir, String filter) {
		if(!dir.exists()) {
			return (0);
		}
		// A missing path or a plain file counts as size 0.
		if(!dir.isDirectory()) {
			return (0);
		}
		File[] list = dir.listFiles();
		int listLen = (null == list) ? 0 : list.length;
		boolean filterFiles = null != filter;
		long size = 0;
		for(int fileIdx = 0; fileIdx < listLen; fileIdx++) {
			if(filterFiles == true) {
				// Only count files matching the filter
				if(EnvPathUtils.hasExtensionInList(list[fileIdx].getName(), filter) == false) {
					continue;
				}
			}
			// Subdirectories count with File.length, which gives no total of their contents.
			size += list[fileIdx].length();
		}
		return (size);
	}

	
	/**
	 * Count files in a directory, possibly restricted by a filter on their names.
	 * 
	 * @param dir
	 *            The directory to inspect
	 * @param filter
	 *            A filter to only consider files with matching extensions (or
	 *            <code>null</code> if all files shall be counted)
	 * @return Number of files
	 */
	public static int countFiles(File dir, String filter) {
		if(!dir.exists()) {
			return (0);
		}
		if(!dir.isDirectory()) {
			return (0);
		}
		File[] list = dir.listFiles();
		int listLen = (null == list) ? 0 : list.length;
		boolean filterFiles = null != filter;
		if(false == filterFiles) {
			// Without a filter, directories are counted along with files.
			return(listLen);
		}
		int fileNum = 0;
		for(int fileIdx = 0; fileIdx < listLen; fileIdx++) {
			if(EnvPathUtils.hasExtensionInList(list[fileIdx].getName(), filter) == false) {
				continue;
			}
			fileNum += 1;
		}
		return (fileNum);
	}

	/**
	 * Move all files from one directory to another (and all subdirectories).
	 * 
	 * @param srcDir
	 *            Source directory
	 * @param dstDir
	 *            Target directory
	 * @return <code>true</code> if all files could be moved, <code>false</code> otherwise
	 */
	public static boolean moveFiles(File srcDir, File dstDir) {
		if(null == srcDir) {
			Logger.logInfo("Cannot move files: No source directory given.");
			return(false);
		}
		if(!srcDir.exists()) {
			Logger.logInfo("Cannot move files: " + srcDir.getAbsolutePath() + " does not exist.");
			return(false);
		}
		if(!srcDir.isDirectory()) {
			Logger.logInfo("Cannot move files: " + srcDir.getAbsolutePath() + " is not a directory.");
			return(false);
		}
		if(null == dstDir) {
			Logger.logInfo("Cannot move files: No target directory given.");
			return(false);
		}
		if(!dstDir.exists()) {
			// The result of mkdirs is ignored; the check below catches a failed creation.
			dstDir.mkdirs();
		}
		if(!dstDir.exists()) {
			Logger.logInfo("Cannot move files: " + dstDir.getAbsolutePath() + " does not exist.");
			return(false);
		}
		if(!dstDir.isDirectory()) {
			Logger.logInfo("Cannot move files: " + dstDir.getAbsolutePath() + " is not a directory.");
			return(false);
		}
		File[] list = srcDir.listFiles();
		int listLen = (null == list) ? 0 : list.length;
		for(int fileIdx = 0; fileIdx < listLen; fileIdx++) {
			File file = list[fileIdx];
			File target = new File(dstDir, file.getName());
			if(file.isDirectory() == true) {
				// Recursion stops at the first failed subdirectory, leaving a partly moved tree.
				if(moveFiles(file, target) == false) {
					return(false);
				}
			} else {
				// A file that fails to move stops the method with false; emptied source
				// directories stay in place.
				if(file.renameTo(target) == false) {
					Logger.logInfo("Cannot move files: " + file.getAbsolutePath() + " could not be moved to " + target.getAbsolutePath() + ".");
					return(false);
				}
			}
		}
		return(true);
	}

	/**
	 * Append binary content to a file.
	 * 
	 * @param file
	 *            File
	 * @param content
	 *            Binary content
	 * @throws IOException
	 *             In case the file could not be appended to the file.
	 */
	public static void appendFile(File file, byte[] content) throws IOException, FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(file, true);
		fos.write(content);
		fos.close();
	}

	/**
	 * Get a Java resource file. Load it from a file URL, the class path or
	 * relative to the given base URL. No Java properties are resolved within a
	 * resource.
	 * 
	 * @param url
	 *            The base URL (or <code>null</code>)
	 * @param fname
	 *            The relative path to a file.
	 * @return The file content as raw data
	 * @throws IOException
	 *             If the file could not be found in any expected location.
	 * @throws MalformedURLException
	 *             If the file URL is not a valid URL any more.
	 */
	public DocumentContent loadDocument(URL url, String fname) throws IOException {
		return loadDocument(url, fname, true, true);
	}

	/**
	 * Get a Java resource file. Load it from a file URL, the class path or
	 * relative to the given base URL. No Java properties are resolved within a
	 * resource.
	 * 
	 * @param url
	 *            The base URL (or <code>null</code>)
	 * @param fname
	 *            The relative path to a file.
	 * @param acceptFail
	 *            Currently not evaluated.
	 * @return The file content as raw data
	 * @throws IOException
	 *             If the file could not be found in any expected location.
	 * @throws MalformedURLException
	 *             If the file URL is not a valid URL any more.
	 */
	public DocumentContent loadDocument(URL url, String fname, boolean acceptFail) throws IOException {
		return(loadDocument(url, fname, acceptFail, true));
	}

	/**
	 * Get a Java resource file. Load it from a file URL, the class path or
	 * relative to the given base URL. No Java properties are resolved within a
	 * resource.
	 * 
	 * @param url
	 *            The base URL (or <code>null</code>)
	 * @param fname
	 *            The relative path to a file.
	 * @param acceptFail
	 *            Currently not evaluated. 
	 * @param searchClasspath
	 *            If <code>true</code>, the file is also searched in the class path 
	 * @return The file content as raw data
	 * @throws IOException
	 *             If the file could not be found in any expected location.
	 * @throws MalformedURLException
	 *             If the file URL is not a valid URL any more.
	 */
	public DocumentContent loadDocument(URL url, String fname, boolean acceptFail, boolean searchClasspath) throws IOException, MalformedURLException {
		if(null == fname) {
			throw new IOException("Cannot read URL: No file name provided.");
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String content = null, fileId = null;
		InputStream is = null;
		URL context = null;
		try {
			// Check if the local file handler shall load the file
			Url fileUrl = new Url(fname);
			String protocol = fileUrl.getScheme();
			if("file".equalsIgnoreCase(protocol)) {
				String path = fileUrl.getPath();
				Logger.logInfo("Load file from file URL. Path=" + path);
				is = new FileInputStream(path);
			}
		} catch(Exception e) {
			// Not a known URL, not a file like protocol
		}

		// Each lookup runs only when the ones before found nothing: own class loader, then context
		// class loader, then a URLClassLoader entry.
		if(searchClasspath && null == is) {
			ClassLoader classLoader = this.getClass().getClassLoader();
			try {
				is = classLoader.getResourceAsStream(fname);
				if(is != null) {
					Logger.logInfo("Load file from class path as resource " + fname);
				}
			} catch(Exception e) {
				Logger.logError("Loading " + fname + " from class loader as resource failed: " + e.getMessage());
				Logger.logException(e);
			}
		}
		
		if(searchClasspath && null == is) {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			if(null != classLoader) {
				try {
					is = classLoader.getResourceAsStream(fname);
					if(is != null) {
						Logger.logInfo("Load file from context class loader as resource " + fname);
					}
				} catch(Exception e) {
					Logger.logError("Loading " + fname + " from context class loader as resource failed: " + e.getMessage());
					Logger.logException(e);
				}
			} else {
				Logger.logWarning("Context class loader is null when trying to read file \"" + fname + "\" from the code base.");
			}
		}
		
		if(searchClasspath && null == is) {
			// Or if this class loader can provide the file? Then find the context
			ClassLoader thisClassLoader = this.getClass().getClassLoader();
			if(thisClassLoader instanceof URLClassLoader) {
				URL[] classLoaderUrls = ((URLClassLoader)thisClassLoader).getURLs();
				for(int i=0; i < classLoaderUrls.length; i++) {
					// A class loader URL ending in "/" plus fname becomes the base for the URL
					// fetch below rather than being read directly.
					if(classLoaderUrls[i].getPath().endsWith('/' + fname)) {
						context = classLoaderUrls[i];
						Logger.logInfo("Loading " + fname + " from URLClassLoader");
						break;
					}
				}
			}
		}

		// Then try to read the file from the URL relative to the base URL
		if(null == is) {
			if(null == context) {
				// Builds the URL from the base URL; with a null base fname must itself be an
				// absolute URL or a MalformedURLException follows.
				context = new URL(url, fname);
			}
			
			Logger.logInfo("Load file from URL: " + context.toExternalForm());

			try {
				// An HTTP result is returned as is and skips the stream copy below; fetch errors
				// become an IOException.
				return HttpUtils.fetch(context.toExternalForm(), true, null, 1, Integer.MAX_VALUE, false);
			} catch (SecSignerException e) {
				Logger.logException(e);
				throw new IOException("File could not be loaded from URL " + context.toExternalForm() + ": " + e.getMessage());
			}
		}

		StreamUtils.copyStream(is, baos);
		// The stream is closed only on success; a copy error leaves it open.
		is.close();
		baos.close();
		
		// fileId and content are always null here, so the document has no title and no name.
		return new DocumentContent(baos.toByteArray(), fileId, content);
	}
	
	/**
	 * Detect the type of the data.
	 * @param b Document content
	 * @param fileName File name with an extension
	 * @param mediaType Currently not evaluated
	 * @return Type (SecSignerConstants.SIGNDATATYPE_...)
	 */
	public static Integer detectDataType(byte[] b, String fileName, String mediaType) {
		// Order matters: the text-based checks run before the binary signatures, and plain text is
		// tried only when nothing else matched.
		if(StringUtil.isXml(b, fileName)) {
			return(SecSignerConstants.SIGNDATATYPE_XML);
		}
		if(StringUtil.isHtml(b, fileName)) {
			return(SecSignerConstants.SIGNDATATYPE_HTML);
		}
		if(StringUtil.isRtf(b, fileName)) {
			return(SecSignerConstants.SIGNDATATYPE_RTF);
		}
		if(StringUtil.isPdf(b)) {
			return(SecSignerConstants.SIGNDATATYPE_PDF);
		}
		if(StringUtil.isZip(b)) {
			return(SecSignerConstants.SIGNDATATYPE_ZIP);
		}
		if(ImageUtils.isImage(b)) {
			return(SecSignerConstants.SIGNDATATYPE_IMAGE);
		}
		if(StringUtil.isTextBytes(b, fileName)) {
			return(SecSignerConstants.SIGNDATATYPE_PLAINTEXT);
		}
		return(SecSignerConstants.SIGNDATATYPE_BINARY);
	}
}
