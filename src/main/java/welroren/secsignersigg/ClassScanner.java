package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

/**
 * Finds class names in a package by scanning classpath directories and JAR files.
 */
public class ClassScanner {

	/**
	 * List all classes in a package
	 * 
	 * @param pkg name of package to scan
	 * @return a set of class names
	 * @throws SecResultException
	 */
	public static Set<String> listClassNames(String pkg) throws SecResultException {
		// Merges directory and JAR results into one set, so a class found in both places is listed
		// once.
		try {
			Set<String> sn = new HashSet<>();

			sn.addAll(listDirectoryClasses(pkg));
			sn.addAll(listJarClasses(pkg));

			return sn;

		} catch (SecResultException x) {
			Logger.logException(x);
			throw new SecResultException("Error while listing classes in package " + pkg + " Reason: "
					+ x.getLocalizedMessage(), x);
		}
	}

	/**
	 * Get all classes from a package residing in a JAR on the system
	 * classpath.
	 * 
	 * @param pkg name of package to scan
	 * @return a collection of class names
	 * @throws SecResultException 
	 */
	private static Collection<String> listJarClasses(String pkg) throws SecResultException {

		try {
			// Only entries of java.class.path are read, so JARs loaded by other class loaders are
			// not seen.
			String classpath[] = System.getProperty("java.class.path").split(File.pathSeparator);
			Set<String> sn = new HashSet<>();

			// JAR entry names use '/' separators, so "a.b" becomes "a/b".
			String pkgSlashes = pkg.replace(".", "/");

			for (String cpEntry : classpath) {
				// Only entries ending in ".jar" are opened; directories are handled by
				// listDirectoryClasses.
				if (cpEntry.endsWith(".jar")) {
					// try-with-resources closes each JAR even if the stream throws.
					try (JarFile jarFile = new JarFile(cpEntry)) {
						// The length check keeps substring in range. For example, "a.b" with entry
						// "a/b/C.class" yields "C", giving "a.b.C".
						sn.addAll(jarFile.stream().
								filter((f) -> f.getName().startsWith(pkgSlashes + "/") && f.getName().indexOf('/', pkgSlashes.length() + 1) < 0).
								filter((f) -> f.getName().endsWith(".class")).
								filter((f) -> f.getName().length() > pkgSlashes.length()).
								map((f) -> f.getName().substring(pkgSlashes.length()+1,f.getName().lastIndexOf('.'))).
								map((c) -> pkg+"."+c).
								collect(Collectors
										.toCollection(HashSet::new))
								);
					}
				}
			}

			return sn;
		} catch (IOException x) {
			throw new SecResultException("Error while trying to find classes in system classpath", x);
		}
	}

	/**
	 * Gets all classes from a package which reside in a directory on the
	 * system classpath.
	 * 
	 * @param pkg name of package to scan
	 * @return a collection of class names
	 */
	private static Collection<String> listDirectoryClasses(String pkg) {

		try {
			Set<String> sn = new HashSet<>();

			String pkgSlashes = pkg.replace(".", "/");
			// Looks the package up as a resource path through the context class loader, which may
			// return several locations.
			Enumeration<URL> e = Thread.currentThread().getContextClassLoader().getResources(pkgSlashes);
			while (e.hasMoreElements()) {
				URL resource = e.nextElement();
				// JAR resources are skipped here because listJarClasses covers them.
				if (resource.getProtocol().equals("jar")) {
					continue;
				}

				// Every visible class file counts, and its name is cut at the last dot to drop the
				// extension.
				sn.addAll(Arrays.stream(new File(resource.toURI()).listFiles()).
						filter((f) -> f.isFile() && !f.isHidden() && f.getName().endsWith(".class")).
						map((f) -> f.getName().substring(0, f.getName().lastIndexOf('.'))).
						map((c) -> pkg+"."+c).
						collect(Collectors
								.toCollection(HashSet::new))
						);

			}

			return sn;

		} catch (IOException | URISyntaxException x) {
			// Wrapped unchecked, so callers' SecResultException handlers do not catch it.
			throw new RuntimeException("Error while trying to find classes via context classloader", x);
		}

	}

	/**
	 * Get a set of classes from a package which reside in a directory or JAR
	 * and have a specific annotation.
	 * 
	 * @param pkg name of package to scan
	 * @param anno the annotation to search for 
	 * @return a set of Class objects that have the requested annotation
	 * @throws SecResultException
	 */
	public static <A extends Annotation,T> Set<Class<T>> listAnnotatedClasses(String pkg, Class<A> anno) throws SecResultException {
		// Returns only classes in pkg that carry anno, as raw classes cast to the caller's T.
		try {
			Logger.logTrace("List classes in package "+pkg+" for with annotation "+anno);
			Set<Class<T>> classes = new HashSet<>();
			
			Set<String> sn = listClassNames(pkg);

			for (String c : sn) {
				// Class.forName loads and initializes each class, so static initializers run
				// during the scan.
				Class<T> ct = (Class<T>) Class.forName(c);
				
				if (ct.isAnnotationPresent(anno)) {
					classes.add(ct);
				}
			}

			return classes;	
		} catch (ClassNotFoundException x) {
			Logger.logException(x);
			throw new SecResultException(
					"Error while listing classes with annotation "+anno+" in package " + pkg + " Reason: "
							+ x.getLocalizedMessage(), x);
		}
	}
}
