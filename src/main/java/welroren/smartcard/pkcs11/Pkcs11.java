package welroren.smartcard.pkcs11;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import welroren.extcallprevent.ExternalCallPreventer;
import welroren.secsignersigg.CardInfo;
import welroren.secsignersigg.Logger;

/**
 * These are native PKCS#11 methods.
 * 
 *
 */
public class Pkcs11 {
	
	/**
	 * One instance per library string for the life of the process, shared across threads; each map
	 * call is synchronized, the lookup and insert together are not.
	 */
	private static Map<String, Pkcs11>pkcs11Map = 
			Collections.synchronizedMap(new HashMap<String, Pkcs11>());
	
	private int libParamIndex;

	/**
	 * Delegate to the Ctor to protect the Ctor with unchecked exceptions.
	 * @param libParamIndex	PKCS#11 library path name
	 * @return				A new PKCS#11 instance
	 * @throws Pkcs11Exception
	 */
	public static Pkcs11 createPkcs11(String libParamIndex) throws Pkcs11Exception {
		// As in createCtApi, the caller check runs here for every request, including when an
		// existing instance is returned.
		new ExternalCallPreventer();
		Pkcs11 pkcs11 = pkcs11Map.get(libParamIndex);
		if(null == pkcs11) {
			// Logged only on the first request for a library, as later requests reuse the cached
			// instance.
			Logger.logInfo("PKCS#11 cInitialize at " + libParamIndex);
			pkcs11 = new Pkcs11(libParamIndex);
			// A failed constructor throws before this put, so a library that failed to initialize
			// is retried on the next call.
			pkcs11Map.put(libParamIndex, pkcs11);
		}
		return pkcs11;
	}

	/**
	 * This private Ctor is called from createPkcs11.
	 * @param libParamIndex	Vendor lib
	 * @throws Pkcs11Exception 
	 */
	private Pkcs11(String libParamIndex) throws Pkcs11Exception {
		// The caller check runs before the native library is initialized.
		new ExternalCallPreventer();
		try {
			// The native call returns the index used to address this library in all later native
			// calls.
			this.libParamIndex = cInitialize(libParamIndex);
		} catch(Pkcs11Exception p11Exception) {
			// Only return code 401 is tolerated; the index then keeps its default of zero, so this
			// instance addresses whatever the native side holds at index zero.
			if(401 == p11Exception.getPkcs11ReturnCode()) {
				// In this case do nothing because PKCS#11 was already initialized.
				System.out.println("PKCS#11 ignored: " + p11Exception);
			} else {
				// Any other failure propagates and the instance is never cached.
				throw p11Exception;
			}
		}
	}

	/**
	 * Initialize PKCS#11 for given vendor if necessary.
	 * @param libParamIndex
	 * @return
	 * @throws Pkcs11Exception
	 */
	private native int cInitialize(String libParamIndex) throws Pkcs11Exception;

	/**
	 * Finalize usage of all PKCS#11 resources.
	 * @throws Pkcs11Exception
	 */
	public void cFinalize() throws Pkcs11Exception {
		// Finalizes the native library but leaves this instance in the map, so createPkcs11 keeps
		// returning it afterwards.
		cFinalize(libParamIndex);
	}

	/**
	 * Finalize usage of all PKCS#11 resources of the given vendor.
	 * @param libParamIndex
	 * @throws Pkcs11Exception
	 */
	private native void cFinalize(int libParamIndex) throws Pkcs11Exception;

	/**
	 * Get information about the available PKCS#11 library.
	 * @return Information about the loaded PKCS#11 library
	 * @throws Pkcs11Exception
	 */
	public String cGetInfo() throws Pkcs11Exception {
		return cGetInfo(libParamIndex);
	}

	/**
	 * Get information about the available PKCS#11 library.
	 * @param libParamIndex
	 * @return Information about a PKCS#11 library
	 * @throws Pkcs11Exception
	 */
	private native String cGetInfo(int libParamIndex) throws Pkcs11Exception;
	
	/**
	 * Get information about reader with given slot Id.
	 * @param slotId
	 * @return Information about the reader
	 * @throws Pkcs11Exception
	 */
	public String getReaderInfo(long slotId) throws Pkcs11Exception {
		return getReaderInfo(libParamIndex, slotId);
	}
	
	/**
	 * Get information about reader of given vendor
	 * @param libParamIndex
	 * @param slotId
	 * @return Information about the reader
	 * @throws Pkcs11Exception
	 */
	private native String getReaderInfo(int libParamIndex, long slotId) throws Pkcs11Exception;

	/**
	 * Initialize token at given slot.
	 * @param slotId
	 * @param soPin
	 * @param label
	 * @throws Pkcs11Exception
	 */
	public void cInitToken(long slotId, byte[] soPin, byte[] label) throws Pkcs11Exception {
		// Every public method below only adds this instance's library index to the native call, so
		// one process can drive several vendor libraries side by side.
		cInitToken(libParamIndex, slotId, soPin, label);
	}

	/**
	 * On the slot of the given vendor.
	 * @param libParamIndex
	 * @param slotId
	 * @param soPin
	 * @param label
	 * @throws Pkcs11Exception
	 */
	private native void cInitToken(int libParamIndex, long slotId,
			byte[] soPin, byte[] label) throws Pkcs11Exception;

	/**
	 * Initialize PIN onto the token at given slot.
	 * @param slotId
	 * @param pin
	 * @throws Pkcs11Exception
	 */
	public void cInitPIN(long slotId, byte[] pin) throws Pkcs11Exception {
		cInitPIN(libParamIndex, slotId, pin);
	}

	/**
	 * Initialize PIN onto the token of given at given slot.
	 * @param libParamIndex
	 * @param slotId
	 * @param pin
	 * @throws Pkcs11Exception
	 */
	private native void cInitPIN(int libParamIndex, long slotId, byte[] pin)
			throws Pkcs11Exception;

	/**
	 * Set PIN onto the token at given slot.
	 * @param slotId
	 * @param oldPin
	 * @param newPin
	 * @throws Pkcs11Exception
	 */
	public void cSetPIN(long slotId, byte[] oldPin, byte[] newPin) throws Pkcs11Exception {
		cSetPIN(libParamIndex, slotId, oldPin, newPin);
	}

	/**
	 * Set PIN onto the token of given at given slot.
	 * @param libParamIndex
	 * @param slotId
	 * @param oldPin
	 * @param newPin
	 * @throws Pkcs11Exception
	 */
	private native void cSetPIN(int libParamIndex, long slotId, byte[] oldPin, byte[] newPin)
			throws Pkcs11Exception;

	/**
	 * Return slot identifiers.
	 * @param tokenPresent
	 * @return List of slot identifiers
	 * @throws Pkcs11Exception
	 */
	public long[] cGetSlotList(boolean tokenPresent) throws Pkcs11Exception {
		// With tokenPresent true the native call is asked for slots that hold a token only.
		return cGetSlotList(libParamIndex, tokenPresent);
	}

	/**
	 * Return slot identifiers with settings of given vendor.
	 * @param libParamIndex
	 * @param tokenPresent
	 * @return List of slot identifiers
	 * @throws Pkcs11Exception
	 */
	private native long[] cGetSlotList(int libParamIndex, boolean tokenPresent)
			throws Pkcs11Exception;

	/**
	 * Get specific information for a slot of the available PKCS#11 library.
	 * @param slotId
	 * @return Information about the token at given slot
	 * @throws Pkcs11Exception
	 */
	public Pkcs11TokenInfo getTokenInfo(long slotId) throws Pkcs11Exception {
		return getTokenInfo(libParamIndex, slotId);
	}

	/**
	 * Get specific information for a slot of the given vendor.
	 * @param libParamIndex
	 * @param slotId
	 * @return Information about the token at given slot
	 * @throws Pkcs11Exception
	 */
	private native Pkcs11TokenInfo getTokenInfo(int libParamIndex, long slotId)
			throws Pkcs11Exception;

	/**
	 * Get the minimum PIN length of the token in a slot with given ID.
	 * @param slotId
	 * @return Length of PIN to login
	 * @throws Pkcs11Exception
	 */
	public int cGetTokenMinPinLength(long slotId) throws Pkcs11Exception {
		return cGetTokenMinPinLength(libParamIndex, slotId);
	}

	/**
	 * Get the minimum PIN length of the token in a slot of a given vendor.
	 * @param libParamIndex
	 * @param slotId
	 * @return Length of PIN to login
	 * @throws Pkcs11Exception
	 */
	private native int cGetTokenMinPinLength(int libParamIndex, long slotId)
			throws Pkcs11Exception;

	/**
	 * Get the maximum PIN length of the token in a slot with by given ID.
	 * @param slotId
	 * @return Length of PIN to login
	 * @throws Pkcs11Exception
	 */
	public int cGetTokenMaxPinLength(long slotId) throws Pkcs11Exception {
		return cGetTokenMaxPinLength(libParamIndex, slotId);
	}

	/**
	 * Get the maximum PIN length of the token in a slot of given vendor.
	 * @param libParamIndex
	 * @param slotId
	 * @return Length of PIN to login
	 * @throws Pkcs11Exception
	 */
	private native int cGetTokenMaxPinLength(int libParamIndex, long slotId)
			throws Pkcs11Exception;

	/**
	 * Does a token exists at the given slot?
	 * @param slotId
	 * @return Is there a token?
	 * @throws Pkcs11Exception
	 */
	public boolean tokenPresent(long slotId) throws Pkcs11Exception {
		return tokenPresent(libParamIndex, slotId);
	}

	/**
	 * Does a token exist at the given slot of given vendor?
	 * @param libParamIndex
	 * @param slotId
	 * @return Is there a token?
	 * @throws Pkcs11Exception
	 */
	private native boolean tokenPresent(int libParamIndex, long slotId)
			throws Pkcs11Exception;

	/**
	 * open a session with the token at a given slot.
	 * @param slotId
	 * @param flags
	 * @return Session handle
	 * @throws Pkcs11Exception
	 */
	public long cOpenSession(long slotId, long flags) throws Pkcs11Exception {
		// The returned handle is what cLogin, findObjects, sign, decrypt and cCloseSession expect
		// as their session argument.
		return cOpenSession(libParamIndex, slotId, flags);
	}

	/**
	 * Open a session with the token at a given slot of given vendor.
	 * @param libParamIndex
	 * @param slotId
	 * @param flags
	 * @return Session handle
	 * @throws Pkcs11Exception
	 */
	private native long cOpenSession(int libParamIndex, long slotId, long flags)
			throws Pkcs11Exception;

	/**
	 * Close the session with a session handle.
	 * @param session
	 * @throws Pkcs11Exception
	 */
	public void cCloseSession(long session) throws Pkcs11Exception {
		cCloseSession(libParamIndex, session);
	}

	/**
	 * Close the session with a token of given vendor.
	 * @param libParamIndex
	 * @param session
	 * @throws Pkcs11Exception
	 */
	private native void cCloseSession(int libParamIndex, long session)
			throws Pkcs11Exception;

	/**
	 * Login user with PIN.
	 * @param sessionHandle
	 * @param userType
	 * @param pinBytes
	 * @throws Pkcs11Exception
	 */
	public void cLogin(long sessionHandle, long userType, byte[] pinBytes)
			throws Pkcs11Exception {
		// Needs a handle from cOpenSession of this same instance, as handles are per library.
		cLogin(libParamIndex, sessionHandle, userType, pinBytes);
	}

	/**
	 * Login user with PIN with given vendor.
	 * @param libParamIndex
	 * @param sessionHandle
	 * @param userType
	 * @param pinBytes
	 * @throws Pkcs11Exception
	 */
	private native void cLogin(int libParamIndex, long sessionHandle,
			long userType, byte[] pinBytes) throws Pkcs11Exception;

	/**
	 * Logout user from token.
	 * @param session
	 * @throws Pkcs11Exception
	 */
	public void cLogout(long session) throws Pkcs11Exception {
		cLogout(libParamIndex, session);
	}

	/**
	 * Logout user from token of given vendor.
	 * @param libParamIndex
	 * @param session
	 * @throws Pkcs11Exception
	 */
	private native void cLogout(int libParamIndex, long session)
			throws Pkcs11Exception;

	/**
	 * Create certificate object.
	 * @param sessionHandle
	 * @param label
	 * @param id
	 * @param certBytes
	 * @param subject
	 * @param issuer
	 * @param serialNumber
	 * @throws Pkcs11Exception
	 */
	public void createCertObject(long sessionHandle, byte[] label, byte[] id, byte[] certBytes,
			byte[] subject, byte[] issuer, byte[] serialNumber) throws Pkcs11Exception
	{
		// All byte arrays are handed to the native call unchanged; encoding them is up to the
		// caller.
		createCertObject(libParamIndex, sessionHandle, label, id, certBytes, subject, issuer, serialNumber);
	}

	/**
	 * Create certificate object within vendors token.
	 * @param libParamIndex
	 * @param sessionHandle
	 * @param label
	 * @param id
	 * @param certificate
	 * @param subject
	 * @param issuer
	 * @param serialNumber
	 * @throws Pkcs11Exception
	 */
	private native void createCertObject(int libParamIndex, long sessionHandle,
			byte[] label, byte[] id, byte[] certificate, byte[] subject,
			byte[] issuer, byte[] serialNumber) throws Pkcs11Exception;

	/**
	 * Find all objects of given object class with given session handle.
	 * @param sessionHandle
	 * @param objectClass
	 * @return List of object IDs in byte array
	 * @throws Pkcs11Exception
	 */
	public byte[][] findObjects(long sessionHandle, long objectClass)
			throws Pkcs11Exception {
		// Each inner array is one object id found for the given object class.
		return findObjects(libParamIndex, sessionHandle, objectClass);
	}

	/**
	 * Find all objects of given object class with given session handle and given vendor.
	 * @param libParamIndex
	 * @param sessionHandle
	 * @param objectClass
	 * @return List of object IDs in byte array
	 * @throws Pkcs11Exception
	 */
	private native byte[][] findObjects(int libParamIndex, long sessionHandle,
			long objectClass) throws Pkcs11Exception;

	/**
	 * Sign data with a private key, identified by a certificate.
	 * @param session				Session handle
	 * @param md					Message digest
	 * @param certIndex				Index to find the private key
	 * @return signed digest 		Digest to sign
	 * @throws Pkcs11Exception
	 */
	public byte[] signWithKeyIndex(long session, byte[] md, int certIndex
			) throws Pkcs11Exception {
		// The key is chosen by certIndex, not by handle; sign takes an explicit key handle and
		// mechanism instead.
		return signWithKeyIndex(libParamIndex, session, md, certIndex);
	}

	/**
	 * Sign data with a private key, identified by a given vendors certificate.
	 * @param libParamIndex
	 * @param session				Session handle
	 * @param md					Message digest
	 * @param certIndex				Index to find the private key
	 * @return signed digest 		Digest to sign
	 * @throws Pkcs11Exception
	 */
	private native byte[] signWithKeyIndex(int libParamIndex,
			long session, byte[] md, int certIndex) throws Pkcs11Exception;

	/**
	 * Sign data with a private key, identified by a certificate.
	 * @param session				Session handle
	 * @param keyHandle				Key handle to find the private key
	 * @param md					Message digest
	 * @param mechanism				Mechanism to sign
	 * @return signed digest 		Digest to sign
	 * @throws Pkcs11Exception
	 */
	public byte[] sign(long session, long keyHandle, byte[]md, 
			long mechanism) throws Pkcs11Exception {
		return sign(libParamIndex, session, keyHandle, md, mechanism);
	}

	/**
	 * Sign data with a private key, identified by a given vendors certificate.
	 * @param libParamIndex
	 * @param session				Session handle
	 * @param keyHandle				Key handle to find the private key
	 * @param md					Message digest
	 * @param mechanism Mechanism to sign
	 * @return signed digest		Digest to sign
	 * @throws Pkcs11Exception
	 */
	private native byte[] sign(int libParamIndex, long session, long keyHandle,
			byte[] md, long mechanism) throws Pkcs11Exception;

	/**
	 * Decrypt data with a private key, identified by a certificate.
	 * @param session 				Session handle
	 * @param md 					Message digest
	 * @param certIndex				Index to find the private key
	 * @return Decrypted message
	 * @throws Pkcs11Exception
	 */
	public byte[] decrypt(long session, byte[] md, int certIndex
			) throws Pkcs11Exception {
		return decrypt(libParamIndex, session, md, certIndex);
	}

	/**
	 * Decrypt data with a private key, identified by a given vendors certificate.
	 * @param libParamIndex
	 * @param session 	 Session handle
	 * @param md 		 Message digest
	 * @param certIndex	 Index to find the private key
	 * @return Decrypted message
	 * @throws Pkcs11Exception
	 */
	private native byte[] decrypt(int libParamIndex, long session, byte[] md
			, int certIndex) throws Pkcs11Exception;
	
	/**
	 * Generate a random value.
	 * @param session      Session handle
	 * @param randomValue  An empty buffer to store the random value
	 * @throws Pkcs11Exception
	 */
	public void genRandom(long session, byte[] randomValue) 
			throws Pkcs11Exception {
		// The caller sizes randomValue; its length decides how many random bytes are requested and
		// it is filled in place.
		genRandom(libParamIndex, session, randomValue);
	}
	
	/**
	 * Generate a random value.
	 * @param libParamIndex
	 * @param session      Session handle
	 * @param randomValue  An empty buffer to store the random value
	 * @throws Pkcs11Exception
	 */
	private native void genRandom(int libParamIndex, long session, byte[] randomValue) 
			throws Pkcs11Exception;
	
	/**
	 * Check if the modules PIM provides a secure PIN and has SO PIN set.
	 * @param slotId Id of the slot containing the module
	 * @return true in case of a secure PIN
	 * @throws Pkcs11Exception
	 */
	public boolean isSecurePin(long slotId) throws Pkcs11Exception {
		return isSecurePin(libParamIndex, slotId);
	}
	
	/**
	 * Check if the modules PIM provides a secure PIN.
	 * @param libParamIndex
	 * @param slotId Id of the slot containing the module
	 * @return true in case of a secure PIN
	 * @throws Pkcs11Exception
	 */
	private native boolean isSecurePin(int libParamIndex, long slotId) throws Pkcs11Exception;
	
	/**
	 * Generate a new key pair.
	 * @param session		Session handle
	 * @param keyAlg		Keys algorithm (must be RSA for now)
	 * @param keyLength		Keys length in bits
	 * @param pubExponent	Exponent of public key
	 * @param keyLabel		Keys label names a matching certificate
	 * @return				Key and CSR information
	 * @throws Pkcs11Exception
	 */
	public Pkcs11KeyInfo cGenerateKeyPair(long session, byte []keyAlg,
			int keyLength, byte []pubExponent, byte []keyLabel) 
					throws Pkcs11Exception {
		// Pkcs11KeyInfo carries the result; P11KeyGenRes is a separate holder not built here.
		return cGenerateKeyPair(libParamIndex, session, keyAlg, keyLength, pubExponent, keyLabel);
	}
	
	// private native method of C_GenerateKeyPair
	/**
	 * Generate a new key pair at given library.
	 * @param libParamIndex
	 * @param session	Session handle
	 * @param keyAlg	Keys algorithm
	 * @param keyLength	Keys length in bits
	 * @param pubExponent Exponent of public key
	 * @param keyLabel	Keys label names a matching certificate
	 * @return			Key and CSR information
	 * @throws Pkcs11Exception
	 */
	private native Pkcs11KeyInfo cGenerateKeyPair(int libParamIndex, long session,
			byte []keyAlg, int keyLength, byte []pubExponent, byte []keyLabel) 
					throws Pkcs11Exception;
	
	/**
	 * Makes a sreader handle as handle of one of his methods available as it would
	 * be WinSCLib.
	 * @param slotId The slot ID of the smartcard reader
	 * @param ioctlMask Mask to select the smartcard reader method
	 * @param data APDU data or module name
	 * @return APDU answer
	 * @throws Pkcs11Exception
	 */
	public byte[] etcDeviceIoctl(long slotId, long ioctlMask, byte[] data) throws Pkcs11Exception{
		// The ioctlMask selects the reader function, and data is either an APDU or a module name
		// depending on it.
		return etcDeviceIoctl(libParamIndex, slotId, ioctlMask, data);
	}
	
	private native byte[] etcDeviceIoctl(int libParamIndex, long slotId, long ioctlMask, byte[] data)throws Pkcs11Exception;
	
	/**
	 * Unlike the other methods this native call takes no library index.
	 */
	public native CardInfo [] getMsCryptProvContainerInfo() throws Pkcs11Exception;
	
	private native void unloadLib(int libParamIndex);
	
	private void unloadLib() {
		unloadLib(libParamIndex);
	}
	
	/**
	 * Unloads every cached library and removes the map entries, so createPkcs11 afterwards creates
	 * new instances; no caller check runs here.
	 */
	public static void unloadAllLibs() {
		pkcs11Map.values().forEach(Pkcs11::unloadLib);
		pkcs11Map.clear();
	}
}
