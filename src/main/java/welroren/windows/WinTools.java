package welroren.windows;

import java.io.IOException;

import welroren.extcallprevent.ExternalCallPreventer;

/**
 * A class to support some functions which only are available on Windows platforms.
 * All methods of this class are implemented in native code in a DLL.
 *
 */
public class WinTools {

	/**
	 * Shared by all instances, so the DLL is loaded at most once per class loader. It is not
	 * synchronized, so two threads constructing at once may both call System.load.
	 */
	private static boolean dllLoaded = false;

	/**
	 * Create an instance of this class
	 *
	 * @param dllName Name and path of the DLL file
	 * @throws IOException Thrown if the DLL cannot be loaded or found.
	 */
	public WinTools(String dllName) throws IOException {
		// Runs before the DLL check, so it is executed for every instance, even when the library
		// is already loaded.
		new ExternalCallPreventer();
		if(!dllLoaded) {
			try {
				// System.load needs an absolute path to the library file. A bare library name is
				// not resolved through the library path here.
				System.load(dllName);
				// Set only after a successful load, so a failed attempt is retried on the next
				// construction.
				dllLoaded = true;
			} catch(ThreadDeath deadSignal) {
				// ThreadDeath is rethrown unchanged so that a thread being stopped is not turned
				// into an IOException.
				throw deadSignal;
			} catch(Throwable t) {
				// Every other failure, including UnsatisfiedLinkError and SecurityException, is
				// reported as an IOException that carries the original text.
				throw new IOException("Cannot load DLL: " + t);
			}
		}
	}


	/** Predefined value for HKEY_CLASSES_ROOT */
	public static final long HKEY_CLASSES_ROOT = -2147483648L;
	/** Predefined value for HKEY_CURRENT_USER */
	public static final long HKEY_CURRENT_USER = -2147483647L;
	/** Predefined value for HKEY_LOCAL_MACHINE */
	public static final long HKEY_LOCAL_MACHINE = -2147483646L;
	/** Predefined value for HKEY_USERS */
	public static final long HKEY_USERS = -2147483645L;
	/** Predefined value for HKEY_PERFORMANCE_DATA */
	public static final long HKEY_PERFORMANCE_DATA = -2147483644L;
	/** Predefined value for HKEY_CURRENT_CONFIG */
	public static final long HKEY_CURRENT_CONFIG = -2147483643L;
	/** Predefined value for HKEY_DYN_DATA */
	public static final long HKEY_DYN_DATA = -2147483642L;

	/** Flag for the registry access mask */
	public static final long KEY_QUERY_VALUE = 0x0001L;
	/** Flag for the registry access mask */
	public static final long KEY_SET_VALUE = 0x0002L;
	/** Flag for the registry access mask */
	public static final long KEY_CREATE_SUB_KEY = 0x0004L;
	/** Flag for the registry access mask */
	public static final long KEY_ENUMERATE_SUB_KEYS = 0x0008L;
	/** Flag for the registry access mask */
	public static final long KEY_NOTIFY = 0x0010L;
	/** Flag for the registry access mask */
	public static final long KEY_CREATE_LINK = 0x0020L;

	/**
	 * Open a registry key
	 *
	 * @param parentKey Handle of a predefined value or of an already opened key
	 * @param subKey name of the sub-key which shall be opened
	 * @param accessMask Access flags like <code>KEY_QUERY_VALUE</code>, <code>KEY_SET_VALUE</code>
	 *       which can be added
	 * @return Handle of the opened key or 0 if not found
	 * @throws IOException Thrown if an error occurs
	 */
	public native long regOpenKeyEx(long parentKey, String subKey, long accessMask)
		throws IOException;

	/**
	 * Close an opened registry key
	 *
	 * @param key Handle of the key which shall be closed
	 * @throws IOException Thrown if an error occurs
	 */
	public native void regCloseKey(long key) throws IOException;

	/**
	 * Read a value from a registry key
	 *
	 * @param key Handle of the registry key which contains the value
	 * @param userSubKey Sub-key under <code>key</code> that contains the value, or
	 *       <code>null</code> if the value is located in <code>key</code>
	 * @return the found value
	 * @throws IOException Thrown if an error occurs
	 */
	public native String regQueryValueEx(long key, String userSubKey) throws IOException;


	/**
	 * Create or open a registry key
	 *
	 * @param parentKey Handle of a predefined value or of an already opened key
	 * @param subKey name of the sub-key which shall be created or opened
	 * @param comment comment that is added to a new created key
	 * @param accessMask Access flags like <code>KEY_QUERY_VALUE</code>, <code>KEY_SET_VALUE</code>
	 *       which can be added
	 * @return Handle of the created or opened key
	 * @throws IOException Thrown if an error occurs
	 */
	public native long regCreateKeyEx(long parentKey, String subKey, String comment,
		long accessMask) throws IOException;

	/**
	 * Write a value into a registry key
	 *
	 * @param key Handle of a predefined value or of an already opened key
	 * @param valueName name of the value which shall be written
	 * @param data new value that shall be written into the registry
	 * @throws IOException Thrown if an error occurs
	 */
	public native void regSetValueEx(long key, String valueName, String data)
		throws IOException;

	/**
	 * Enumerate sub-keys of a registry key
	 *
	 * @param key Handle of the registry key
	 * @param index 0-based number of the sub-key which shall be returned
	 * @return Name of the sub-key or <code>null</code> if not found
	 * @throws IOException Thrown if an error occurs
	 */
	public native String regEnumKeyEx(long key, long index) throws IOException;

	/**
	 * Delete a registry key
	 *
	 * @param parentKey Handle of a predefined value or of an already opened key
	 * @param subKey name of the sub-key which shall be deleted
	 * @throws IOException Thrown if an error occurs
	 */
	public native void regDeleteKey(long parentKey, String subKey) throws IOException;


	/**
	 * Read an environment variable of the current Windows process.
	 *
	 * @param name Name of the variable
	 * @return value of the variable or <code>null</code> if it does not exist.
	 */
	public native String getEnv(String name);
}
