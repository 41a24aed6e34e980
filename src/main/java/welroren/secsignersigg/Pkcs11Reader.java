/*
 * Loads a vendor PKCS#11 library, picks the signature and authentication slots on its token, and
 * wraps the library's calls. Each wrapper logs a failure and rethrows it as SecSignerException,
 * except the info lookups, which log and return null. findReader loads a base library, then tries
 * vendor libraries chosen by the preference text or, once forced, in a fixed order. Each tried
 * library is marked in the shared CardSearchState so that a later pass skips it. The signature
 * slot chosen at construction drives isConnected, isSecurePin, login and getReaderName; the other
 * session calls take slot or session IDs from the caller.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import welroren.smartcard.pkcs11.Pkcs11;
import welroren.smartcard.pkcs11.Pkcs11Exception;
import welroren.smartcard.pkcs11.Pkcs11KeyInfo;
import welroren.smartcard.pkcs11.Pkcs11TokenInfo;
import welroren.windows.WinTools;

public class Pkcs11Reader extends SmartCardReader {

	/**
	 * Combined in openSession: the serial flag is always set, and the read-write flag is added
	 * when serial is false.
	 */
	public static long RW_SESSION_FLAG    = 2L;
	public static long SERIAL_SESSION_FLAG    = 4L;

	/**
	 * login passes SO_LOGIN_TYPE (0) when so is true and USER_LOGIN_TYPE (1) otherwise.
	 */
	public static long SO_LOGIN_TYPE      = 0;
	public static long USER_LOGIN_TYPE    = 1L;
	public static long CONTEXT_LOGIN_TYPE = 1L;
	public static long LOGIN_TYPE_ALT     = 2L;
	public static long LOGIN_TYPE_EXTRA   = 3L;
	public static long LOGIN_TYPE_FOUR   = 4L;

	public static long ERROR_RETURN_MASK  = -2147483648L;
	public static long DEFAULT_LOGIN_FLAG = 1L;
	public static long FLAGS_MASK         = 4161L;
	public static long STATUS_MASK        = 15L;

	private Pkcs11 pkcs11;
	/**
	 * -1 means not found; isConnected and isSecurePin throw while the signature slot is negative,
	 * and describeSlot then omits the slot and label.
	 */
	private long   signatureSlotId       = -1;
	private long   authenticationSlotId  = -1;
	/**
	 * Tag passed in by the factory branch that built this reader; describeSlot maps it back to a
	 * vendor name.
	 */
	private long   libraryFlavor;

	/**
	 * Returns the first vendor reader whose library loads and whose constructor succeeds. A branch
	 * runs only if its vendor is not yet marked done and either the preference names it or force
	 * is set. With strict false, any miss or failure throws at once; with strict true, the loop
	 * keeps trying the remaining vendors.
	 */
	public static Pkcs11Reader findReader(String readerPreference, boolean strict, CardSearchState searchState, SignerStatusCallback callback, String libName, WinTools winTools) throws SecSignerException
	{
		// A null preference becomes empty, so no vendor name matches and only forced branches can
		// run.
		if (null == readerPreference)
			readerPreference = "";

		Pkcs11Reader pkcs11Reader = null;
		// Runs before any vendor library; if no base library name is given or it fails to load,
		// all PKCS#11 work is marked done and the exception leaves this method.
		loadLibrary(libName, searchState);

		// Only the value "64" selects the 64-bit DLL names; a missing property falls back to the
		// 32-bit names.
		String sysbits = System.getProperty("sun.arch.data.model");

		boolean onwin64 = null != sysbits ? sysbits.equals("64") : false;

		Logger.logInfo("PKCS#11 will try " + searchState.describeMissingPkcs11());
		Logger.logInfo("PKCS#11 " + (onwin64 ? 64 : 32) + " bit");

		Long slotId = null;

		// The third space-separated word is taken as the slot ID, matching describeSlot output:
		// "PKCS#11 CardOS 3 MyCard" splits into four words and gives slot 3.
		String[] preferenceFragments = readerPreference.split(" ");
		if (preferenceFragments.length > 2)
		{
			String preferenceId = preferenceFragments[2];

			try {
				// If the third word is not a number, slotId stays null and the constructor picks
				// slots from the token labels.
				slotId = Long.valueOf(preferenceId);

			} catch (NumberFormatException e) {
				Logger.logWarning("Could not find the PKCS#11 slot ID in '" + readerPreference + "': " + e.getMessage());
			}

			Logger.logInfo("PKCS#11 preferred slot ID " + slotId);
		}

		// A search that is already finished starts forced, so every remaining vendor may be tried
		// without a name match.
		boolean force = searchState.isFinished();
        
        while(!searchState.isAllPkcs11Done()){
            try{
		// Branches are checked top to bottom, so when a preference names two vendors, the earlier
		// branch wins.
		if ((!searchState.isCardOsDone() && (readerPreference.toLowerCase().contains("cardos") || force)) )
            {
                pkcs11Reader = openCardOsReader(slotId, onwin64, searchState, callback);
            }
		else if (!searchState.isSafeNetDone() && (readerPreference.toLowerCase().contains("safenet") || force))
			pkcs11Reader = openSafeNetReader(slotId, searchState, callback);
		else if (!searchState.isAladdinDone() && (readerPreference.toLowerCase().contains("aladdin") || force))
		{
			// Marked before loading, so a library that fails still counts as tried and the next
			// loop pass moves on.
			searchState.markAladdinDone();

			String pkcs11libName = "eTPKCS11.dll";
			Logger.logInfo("Load PKCS#11 library " + pkcs11libName);

			if (null != callback)
				callback.showWarning(0, "PKCS#11 " + " Aladdin eToken");

			Pkcs11 pkcs11 = Pkcs11.createPkcs11(pkcs11libName);
			pkcs11Reader = new Pkcs11Reader(pkcs11, slotId, 18014398509481984L);

			if (null != callback)
				callback.showWarning(1, "PKCS#11 " + " Aladdin eToken");
		}
		else if (!searchState.isSafeSignDone() && (readerPreference.toLowerCase().contains("safesign") || force))
		{
			searchState.markSafeSignDone();

			String pkcs11libName = "aetpkss1.dll";
			Logger.logInfo("Load PKCS#11 library " + pkcs11libName);

			if (null != callback)
				callback.showWarning(0, "PKCS#11 " + " AET SafeSign");

			Pkcs11 pkcs11 = Pkcs11.createPkcs11(pkcs11libName);
			pkcs11Reader = new Pkcs11Reader(pkcs11, slotId, 2251799813685248L);

			if (null != callback)
				callback.showWarning(1, "PKCS#11 " + " AET SafeSign");
		}
		else if (!searchState.isChrMathDone() && (readerPreference.toLowerCase().contains("charismathics") || force))
		{
			// The same bitness test as for CardOS picks between the two DLL names.
			String pkcs11libName = onwin64 ? "cmP1164.dll" : "cmP11.dll";

			searchState.markChrMathDone();

			Logger.logInfo("Load PKCS#11 library " + pkcs11libName);

			if (null != callback)
				callback.showWarning(0, "PKCS#11 " + " Charismathics");

			Pkcs11 pkcs11 = Pkcs11.createPkcs11(pkcs11libName);
			pkcs11Reader = new Pkcs11Reader(pkcs11, slotId, 9007199254740992L);

			if (null != callback)
				callback.showWarning(1, "PKCS#11 " + " Charismathics");
		}
		else if (!searchState.isExtraDone() && (readerPreference.toLowerCase().contains("cryptovision") || force))
		{
			String pkcs11libName = "cvP11.dll";

			searchState.markExtraDone();

			Logger.logInfo("Load PKCS#11 library " + pkcs11libName);

			if (null != callback)
				callback.showWarning(0, "PKCS#11 " + " Cryptovision");

			Pkcs11 pkcs11 = Pkcs11.createPkcs11(pkcs11libName);
			pkcs11Reader = new Pkcs11Reader(pkcs11, slotId, 4503599627370496L);

			if (null != callback)
				callback.showWarning(1, "PKCS#11 " + " Cryptovision");
		}
		else if (!searchState.isId2Done() && (readerPreference.toLowerCase().contains("nexus") || force))
		{
			searchState.markId2Done();
			Logger.logError("Load PKCS#11 library personal");

			if (null != callback)
				callback.showWarning(0, "PKCS#11 " + " Nexus");

			// Fallback chain: the DLL path from the registry, then "SmartP11", then "id2cbox"; if
			// the last load fails, the exception reaches the outer catch.
			Pkcs11 pkcs11;
			try {
				String nexusLibName = findNexusLibraryName(winTools);

				Logger.logInfo("Load PKCS#11 library " + nexusLibName);
				pkcs11 = Pkcs11.createPkcs11(nexusLibName);

			} catch (Exception e) {
				Logger.logError("Load PKCS#11 library SmartP11 failed due to: " + e);

				try {
					pkcs11 = Pkcs11.createPkcs11("SmartP11");
				} catch (Exception e2) {
					Logger.logInfo("Load PKCS#11 library id2cbox failed due to: " + e2);
					pkcs11 = Pkcs11.createPkcs11("id2cbox");
				}
			}
			pkcs11Reader = new Pkcs11Reader(pkcs11, slotId, 562949953421312L);

			if (null != callback)
				callback.showWarning(1, "PKCS#11 " + " Nexus");
		}
		else if (!searchState.isZkaDone() && (readerPreference.toLowerCase().contains("zka") || force))
		{
			String pkcs11libName = "zka_pkcs11.dll";

			searchState.markZkaDone();

			Logger.logInfo("Load PKCS#11 library " + pkcs11libName);

			if (null != callback)
				callback.showWarning(0, "PKCS#11 " + " ZKA");

			Pkcs11 pkcs11 = Pkcs11.createPkcs11(pkcs11libName);
			pkcs11Reader = new Pkcs11Reader(pkcs11, slotId, 1125899906842624L);

			if (null != callback)
				callback.showWarning(1, "PKCS#11 " + " ZKA");
		}
		else
		{
			// try all in a second iteration
			force = true;

			// The preference is shown to the callback only while the search is unfinished and only
			// if a preference was given.
			if (!searchState.isFinished())
			{
				if (!readerPreference.isEmpty() && null != callback)
					callback.showMessage(readerPreference);
			}

			// Not strict means the preferred reader alone is acceptable, so reaching this branch
			// is a failure.
			if (!strict)
				throw new SecSignerException("The prefered reader was not found.");

			// Re-tests the loop condition with force now true, so any vendor not yet done can
			// match on the next pass.
			continue;
		}
		
		// Reached only after a branch built a reader without throwing.
		break;
            }
            catch (Exception e) {
				// A failed library forces the later passes, so the search carries on with the
				// other vendors.
				force = true;

				Logger.logWarning("Reader preference " + readerPreference + " was no success. " + e);
                
				if (!searchState.isFinished())
				{
					if (!readerPreference.isEmpty() && null != callback)
						callback.showMessage(readerPreference);
				}

				// Cancellation ends the search even in strict mode.
				if (isStateCancelled())
					throw new SecSignerException("pkcs11 search canceled");

				if (!strict)
					throw new SecSignerException("The prefered reader was not found.");

			}
            
		}

		// Reached when the loop ends because every vendor is done without a reader.
		if (pkcs11Reader == null)
			throw new SecSignerException("No supported card reader found with any PKCS#11 library");

		return pkcs11Reader;
	}

	/**
	 * Chooses the 32- or 64-bit CardOS DLL, marks CardOS as tried and builds a reader with the
	 * CardOS tag.
	 */
	private static Pkcs11Reader openCardOsReader(Long slotId, boolean onwin64, CardSearchState searchState, SignerStatusCallback callback) throws Pkcs11Exception
	{
		String pkcs11libName = onwin64 ? "cardos11_64.dll" : "cardos11.dll";

		// listTokenLabels passes null state and callback, so both are checked before use.
		if (null != searchState)
			searchState.markCardOsDone();

		Logger.logInfo("Load PKCS#11 library for Card OS: " + pkcs11libName);

		if (null != callback)
			callback.showWarning(0, "PKCS#11 " + " CardOS-PKCS11");

		Pkcs11 pkcs11 = Pkcs11.createPkcs11(pkcs11libName);

		Pkcs11Reader reader = new Pkcs11Reader(pkcs11, slotId, 36028797018963968L);

		if (null != callback)
			callback.showWarning(1, "PKCS#11 " + " CardOS-PKCS11");

		return reader;
	}

	/**
	 * Loads the same DLL as the Aladdin branch, but tags the reader as SafeNet, so describeSlot
	 * names it differently.
	 */
	private static Pkcs11Reader openSafeNetReader(Long slotId, CardSearchState searchState, SignerStatusCallback callback) throws Pkcs11Exception
	{
		String pkcs11libName = "eTPKCS11.dll";

		if (null != searchState)
			searchState.markSafeNetDone();

		Logger.logInfo("Load PKCS#11 library for Safenet: " + pkcs11libName);

		if (null != callback)
			callback.showWarning(0, "PKCS#11 " + " SafeNet-PKCS11");

		Pkcs11 pkcs11 = Pkcs11.createPkcs11(pkcs11libName);
		Pkcs11Reader reader = new Pkcs11Reader(pkcs11, slotId, 72057594037927936L);

		if (null != callback)
			callback.showWarning(1, "PKCS#11 " + " SafeNet-PKCS11");

		return reader;
	}

	/**
	 * Throws with every PKCS#11 step marked done, so findReader's loop does not run after this
	 * fails.
	 */
	private static void loadLibrary(String libName, CardSearchState searchState) throws SecSignerException
	{
		if (null == libName)
		{
			if (null != searchState)
				searchState.markAllPkcs11Done();
			throw new SecSignerException("PKCS#11 will not be tried, since no library name was set.");
		}

		try {
			Logger.logInfo("Load PKCS#11 library: " + libName);
			// System.load expects an absolute path to the native library file.
			System.load(libName);

		} catch (java.lang.UnsatisfiedLinkError e) {
			if (null != searchState)
				searchState.markAllPkcs11Done();
			throw new SecSignerException("Cannot load " + libName + ": " + e);
		}
	}

	/**
	 * With no slot given, scans the slots with a token present and picks slots by label; with a
	 * slot given, uses it only as the signature slot and leaves the authentication slot at -1.
	 */
	private Pkcs11Reader(Pkcs11 pkcs11, Long slotId, long libraryFlavor) throws Pkcs11Exception
	{
		this.pkcs11 = pkcs11;
		this.libraryFlavor = libraryFlavor;

		Logger.logInfo("PKCS#11 selected slot ID = " + slotId);

		if (null == slotId)
		{
			// The true argument limits the list to slots with a token present.
			long[] slotList = pkcs11.cGetSlotList(true);
			Logger.logInfo((slotList == null ? "No" : ("" + slotList.length)) + " PKCS#11 slots found.");

			for (long slot : slotList)
			{
				Pkcs11TokenInfo tokenInfo = pkcs11.getTokenInfo(slot);
				String label = tokenInfo.getLabel();
				Logger.logInfo("PKCS#11 token label: " + label);

				// A sole slot becomes the signature slot whatever its label, and the
				// authentication slot then stays -1. The loop does not break, so the last matching
				// slot wins.
				if (slotList.length == 1 || label.contains("PIN.SIG") || label.contains("ZKA Signaturkarte")
						|| label.contains("Siemens Corporate ID Card") || label.contains("TC Enterprise ID")
						|| label.contains("VW PKI Card (Signature PIN)"))
					signatureSlotId = slot;
				else if (label.contains("PIN.DEC") || label.contains("VW PKI Card (Card PIN)"))
					authenticationSlotId = slot;
			}

			// Missing slots are only logged here; the methods that need the signature slot throw
			// later.
			if (0 > signatureSlotId)
				Logger.logWarning("PKCS#11 signature slot not found");

			if (0 > authenticationSlotId)
				Logger.logWarning("PKCS#11 authentication slot not found");
		}
		else
		{
			signatureSlotId = slotId;

			Pkcs11TokenInfo tokenInfo = pkcs11.getTokenInfo(signatureSlotId);
			String label = tokenInfo.getLabel();
			Logger.logInfo("Selected PKCS#11 token label: " + label);
		}
	}

	/**
	 * Collects token labels from the SafeNet and CardOS libraries after loading the base library;
	 * may return an empty array.
	 */
	public static String[] listTokenLabels(String libraryName) throws SecSignerException
	{
		loadLibrary(libraryName, null);

		String sysbits = System.getProperty("sun.arch.data.model");
		boolean onwin64 = null != sysbits ? sysbits.equals("64") : false;

		Logger.logInfo("Get all token labels on all PKCS#11 drivers with " + (onwin64 ? 64 : 32) + " bit.");

		List<String> labels = new ArrayList<String>();
		Long slotId = null;

		// Throwable is caught, so native link errors from one vendor still let the other be tried.
		try {
			labels.addAll(openSafeNetReader(slotId, null, null).listSlotLabels());

		} catch (Throwable e) {
			Logger.logException(e);
			Logger.logWarning("Could not query the Safenet token labels: " + e);
		}

		try {
			labels.addAll(openCardOsReader(slotId, onwin64, null, null).listSlotLabels());

		} catch (Throwable e) {
			Logger.logException(e);
			Logger.logWarning("Could not query the CardOS token labels: " + e);
		}

		return labels.toArray(new String[0]);
	}

	/**
	 * Labels come from describeSlot, so they have the same "PKCS#11 vendor slot label" form that
	 * findReader parses back out of a preference.
	 */
	public List<String> listSlotLabels() throws Pkcs11Exception
	{
		List<String> labels = new ArrayList<String>();

		long[] slotList = pkcs11.cGetSlotList(true);
		Logger.logInfo((slotList == null ? "No" : ("" + slotList.length)) + " PKCS#11 slots found.");

		for (long slot : slotList)
		{
			String label = describeSlot(slot);
			labels.add(label);

			Logger.logInfo("Found PKCS#11 slot with ID " + slot + ": " + label);
		}

		return labels;
	}

	@Override
	public boolean isConnected() throws SecSignerException
	{
		// Fails instead of returning false when no signature slot was chosen.
		if (0 > signatureSlotId)
			throw new SecSignerException("PKCS#11 signature slot not found. Cannot check if a token is present.");

		try {
			return pkcs11.tokenPresent(signatureSlotId);

		} catch (Exception e) {
			throw new SecSignerException("pkcs11.ci: " + e);
		}
	}

	@Override
	public synchronized void connect()
	{
		// nothing to do in PKCS11
	}

	@Override
	public String getReaderName()
	{
		return describeSlot(signatureSlotId);
	}

	/**
	 * Builds "PKCS#11 " + vendor + slot + " " + token label, for example "PKCS#11 ZKA 2 Label".
	 * The vendor part stays null for an unknown tag.
	 */
	private final String describeSlot(long slot)
	{
		String flavor = null;

		if (libraryFlavor == 2251799813685248L)
			flavor = "AET_SafeSign ";
		else if (libraryFlavor == 9007199254740992L)
			flavor = "Charismathics ";
		else if (libraryFlavor == 4503599627370496L)
			flavor = "Cryptovision ";
		else if (libraryFlavor == 18014398509481984L)
			flavor = "Aladdin_eToken ";
		else if (libraryFlavor == 562949953421312L)
			flavor = "Nexus ";
		else if (libraryFlavor == 1125899906842624L)
			flavor = "ZKA ";
		else if (libraryFlavor == 36028797018963968L)
			flavor = "CardOS ";
		else if (libraryFlavor == 72057594037927936L)
			flavor = "SafeNet ";

		try {
			String s = "PKCS#11 " + flavor;

			// A negative slot (not found) gives only the prefix and vendor, and no token lookup
			// happens.
			if (0 <= slot)
				s += slot + " " + pkcs11.getTokenInfo(slot).getLabel();

			return s;

		} catch (Exception e) {
			Logger.logException(e);
			Logger.logError("pkcs11.getInfo failed: " + e);
			// A failed token lookup falls back to the bare prefix instead of throwing.
			return "PKCS#11 ";
		}
	}

	public void initToken(long slotId, byte[] soPin, byte[] label) throws SecSignerException
	{
		try {
			pkcs11.cInitToken(slotId, soPin, label);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 cInitToken failed: " + e);
		}
	}

	public void initPin(long sessionId, byte[] pin) throws SecSignerException
	{
		try {
			pkcs11.cInitPIN(sessionId, pin);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 cInitPIN failed: " + e);
		}
	}

	public void setPin(long sessionId, byte[] oldPin, byte[] newPin) throws SecSignerException
	{
		try {
			pkcs11.cSetPIN(sessionId, oldPin, newPin);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 cSetPIN failed: " + e);
		}
	}

	@Override
	public byte[] readAtr()
	{
		// this is not supported in PKCS#11
		return null;
	}

	@Override
	public byte[] transmit(byte[] command) throws SecSignerException
	{
		throw new SecSignerException("There is no sendApdu function in PKCS#11");
	}

	public int getMinPinLength(long slotId) throws SecSignerException
	{
		try {
			return pkcs11.cGetTokenMinPinLength(slotId);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 getMinPinLen failed: " + e);
		}
	}

	public int getMaxPinLength(long slotId) throws SecSignerException
	{
		try {
			return pkcs11.cGetTokenMaxPinLength(slotId);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 getMinPinLen failed: " + e);
		}
	}

	public Pkcs11TokenInfo getTokenInfo(long slotId) throws SecSignerException
	{
		try {
			return pkcs11.getTokenInfo(slotId);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 getTokInfo failed: " + e);
		}
	}

	/**
	 * serial=true opens with flags 4; serial=false opens with 4 | 2 = 6.
	 */
	public long openSession(long slotId, boolean serial) throws SecSignerException
	{
		long flags = SERIAL_SESSION_FLAG;

		if (!serial)
			flags |= RW_SESSION_FLAG;

		try {
			return pkcs11.cOpenSession(slotId, flags);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 cOpenSession failed: " + e);
		}
	}

	public void closeSession(long sessionId) throws SecSignerException
	{
		try {
			pkcs11.cCloseSession(sessionId);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 cCloseSession failed: " + e);
		}
	}

	/**
	 * Logs in on an open session; a PIN must be given exactly when the signature slot has no
	 * secure PIN entry.
	 */
	public void login(long sessionId, boolean so, byte[] pin) throws SecSignerException
	{
		boolean secpin = isSecurePin();

		// Rejects a mismatch: a secure-PIN slot with a PIN of "1234", or a plain slot with a null
		// PIN, both throw before the library is called.
		if (secpin != (null == pin))
			throw new SecSignerException("PKCS#11 reader secure PIN " + secpin);

		long loginType = so ? SO_LOGIN_TYPE : USER_LOGIN_TYPE;

		try {
			pkcs11.cLogin(sessionId, loginType, pin);

		} catch (Pkcs11Exception e) {
			Logger.logException(e);
			String msg = e.getMessage();

			// Return code 80 maps to error 602 (canceled) and 160 maps to error 603 (wrong PIN).
			// Any other code gives a generic exception.
			switch (e.getPkcs11ReturnCode())
			{
				case 0x50:
					throw new SecSignerException(602, "Canceled: " + msg);
				case 160:
					throw new SecSignerException(603, "Wrong PIN: " + msg);
				default:
					throw new SecSignerException("PKCS#11 cLogin failed: " + e);
			}

		}

	}

	public void logout(long sessionId) throws SecSignerException
	{
		try {
			pkcs11.cLogout(sessionId);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 cLogout failed: " + e);
		}
	}

	public void createCertObject(long sessionId, byte[] label, byte[] id, byte[] subject,
			byte[] issuer, byte[] serial, byte[] value) throws SecSignerException
	{
		try {
			pkcs11.createCertObject(sessionId, label, id, subject, issuer, serial, value);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 createCertObject failed: " + e);
		}
	}

	/**
	 * Passes keyUsage straight through as the object search key and returns one byte array for
	 * each object found.
	 */
	public byte[][] getCertificates(long sessionId, long keyUsage) throws SecSignerException
	{
		try {
			return pkcs11.findObjects(sessionId, keyUsage);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 getCert failed: " + e);
		}
	}

	public byte[] signWithKey(long sessionId, byte[] value, int keyIdx) throws SecSignerException
	{
		try {
			return pkcs11.signWithKeyIndex(sessionId, value, keyIdx);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 signWithKeyIndex failed: " + e);
		}
	}

	public byte[] sign(long sessionId, long keyHandle, byte[] value, long mechanism) throws SecSignerException
	{
		try {
			return pkcs11.sign(sessionId, keyHandle, value, mechanism);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 sign failed: " + e);
		}
	}

	public byte[] decrypt(long sessionId, byte[] value, int keyIdx) throws SecSignerException
	{
		try {
			return pkcs11.decrypt(sessionId, value, keyIdx);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 decrypt failed: " + e);
		}
	}

	public void generateRandom(long sessionId, byte[] rnum) throws SecSignerException
	{
		try {
			pkcs11.genRandom(sessionId, rnum);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 genRandom failed: " + e);
		}
	}

	/**
	 * Needs a chosen signature slot, as isConnected does.
	 */
	public boolean isSecurePin() throws SecSignerException
	{
		if (0 > signatureSlotId)
			throw new SecSignerException("PKCS#11 signature slot not found. Cannot check for secure PIN entry.");

		try {
			return pkcs11.isSecurePin(signatureSlotId);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 isSecPin failed: " + e);
		}
	}

	/**
	 * Returns the library info string, or null when the query fails.
	 */
	@Override
	public String getCardType()
	{
		try {
			return pkcs11.cGetInfo();

		} catch (Exception e) {
			Logger.logException(e);
			Logger.logError("PKCS#11 getFirmwareVersion failed: " + e);
			return null;
		}
	}

	public String getReaderInfo()
	{
		try {
			return pkcs11.getReaderInfo(signatureSlotId);

		} catch (Exception e) {
			Logger.logException(e);
			Logger.logError("PKCS#11 getReaderInfo failed: " + e);
			return null;
		}
	}

	private final CardInfo[] getMsCryptProvContainers()
	{
		try {
			return pkcs11.getMsCryptProvContainerInfo();

		} catch (Exception e) {
			Logger.logException(e);
			Logger.logError("PKCS#11 getMsCryptProvContainerInfo failed: " + e);
			return null;
		}
	}

	/**
	 * Scans the containers reported by the Windows smart card provider and returns the data of the
	 * first one whose reader name matches, ignoring case. Returns null if none matches or the
	 * query failed.
	 */
	public byte[] getSmartcardGuid(String cardReaderName)
	{
		Objects.requireNonNull(cardReaderName, "cardReaderName is null in getSmartcardGuid()");

		CardInfo[] cardInfos = getMsCryptProvContainers();

		if (null != cardInfos)
		{
			for (CardInfo cardInfo : cardInfos)
			{
				// Null entries in the provider's list are skipped.
				if (null != cardInfo)
				{
					Logger.logInfo("The Microsoft smartcard cryptographic provider reports the container '"
							+ cardInfo.getSecondary() + "' having the smartcard GUID " + HexUtil.toHex(cardInfo.getData())
							+ " at the reader '" + cardInfo.getPrimary() + "'.");

					if (cardReaderName.equalsIgnoreCase(cardInfo.getPrimary()))
						return cardInfo.getData();
				}
			}
		}

		Logger.logInfo("The Windows smartcard cryptographic provider does not know a key container for the card reader '"
				+ cardReaderName + "'.");

		return null;
	}

	public Pkcs11KeyInfo generateKeyPair(long sessionId, byte[] mechanism, int keySize,
			byte[] publicKeyTemplate, byte[] privateKeyTemplate) throws SecSignerException
	{
		try {
			return pkcs11.cGenerateKeyPair(sessionId, mechanism, keySize, publicKeyTemplate, privateKeyTemplate);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 generateKeyPair failed: " + e);
		}
	}

	public long getSignatureSlotId()
	{
		return signatureSlotId;
	}

	public long getAuthenticationSlotId()
	{
		return authenticationSlotId;
	}

	/**
	 * Reads the Personal CSP "Image Path" value from the registry to get the Nexus DLL path;
	 * throws if winTools is missing, the read fails or the value is null.
	 */
	private static String findNexusLibraryName(WinTools winTools) throws SecSignerException
	{
		String subkeyPath = "SOFTWARE\\Microsoft\\Cryptography\\Defaults\\Provider\\Personal CSP";

		if (null == winTools)
			throw new SecSignerException("no winTools, can't look for Nexus personal.dll path");

		long subkey = 0;
		String nexusLibName = null;

		try {
			// HKEY_LOCAL_MACHINE, KEY_QUERY_VALUE
			subkey = winTools.regOpenKeyEx(-2147483646L, subkeyPath, 1L);

			nexusLibName = winTools.regQueryValueEx(subkey, "Image Path");

		} catch (Exception e) {
			throw new SecSignerException("Cannot read Nexus CSP DLL name from registry key "
					+ subkeyPath + ": " + e);

		} finally {
			// Closed in finally only when the open returned a handle, so a failed open is not
			// closed again; a failed close is just logged.
			if (0 != subkey)
			{
				try {
					winTools.regCloseKey(subkey);
					
				} catch (Exception e) {
					Logger.logError("Cannot close Nexus registry key " + subkeyPath + ": " + e);
				}
			}
		}

		if (null == nexusLibName)
			throw new SecSignerException("Missing value \"ImplImagePath\" in Nexus registry key " + subkeyPath);

		return nexusLibName;
	}

}
