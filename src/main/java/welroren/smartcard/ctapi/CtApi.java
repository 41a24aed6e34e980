package welroren.smartcard.ctapi;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import welroren.extcallprevent.ExternalCallPreventer;

/**
 * These are native CT-API methods to get access 
 * to the API DLL of a card terminal.
 * 
 *
 */
public class CtApi {

	/**
	 * One instance per library parameter string, shared across threads; the synchronized map makes
	 * single get and put calls thread safe, but not the get-then-put pair in createCtApi.
	 */
	private static Map<String, CtApi>ctApiMap = 
			Collections.synchronizedMap(new HashMap<String, CtApi>());
	
	private int libParamIndex;

	/**
	 * Create a instance for a CT-API DLL.
	 * @param libParamIndex
	 * @return A new instance
	 */
	public static CtApi createCtApi(String libParamIndex) {
		// Runs the caller check before any native library is touched.
		new ExternalCallPreventer();
		// Two threads asking for the same new key at once can both miss here and each load the
		// library; the later put replaces the earlier instance.
		CtApi ctApi = ctApiMap.get(libParamIndex);
		if(null == ctApi) {
			ctApi = new CtApi(libParamIndex);
			ctApiMap.put(libParamIndex, ctApi);
		}
		return ctApi;
	}

	/**
	 * CT-API constructor.
	 * @param libParamIndex
	 */
	private CtApi(String libParamIndex) {
		// The native loader turns the parameter string into the numeric index every later native
		// call is routed by.
		this.libParamIndex = initLib(libParamIndex);
	}
	
	/**
	 * The empty default CT-API constructor.
	 */
	protected CtApi() {
		// This constructor leaves libParamIndex at zero, so calls on such an instance go to
		// whatever library the native side keeps under index zero.
		new ExternalCallPreventer();
	}

	private native int initLib(String libParamIndex);
	
	/**
	 * Initialize card reader with given handles.
	 * @param ctn	CT-handle
	 * @param pn	Port Number
	 * @return		Return code
	 */
	private native int init(int libParamIndex, int ctn, int pn);
	/**
	 * Public wrappers only add this instance's library index, so the native side can serve several
	 * loaded DLLs.
	 */
	public int init(int ctn, int pn) {
		return init(libParamIndex, ctn, pn);
	}
	
	/**
	 * Send APDU command to card reader and return answer.
	 * @param ctn				CT-handle
	 * @param cmdNum			Command number
	 * @param class1			APDU class byte
	 * @param class2			APDU instruction byte
	 * @param inputDataBuf		Data buffer
	 * @param inputDataLen		Length of data to send
	 * @param outputDataBuf		Response data buffer
	 * @return					APDU status word length
	 * @throws IOException		In case of communication error
	 */
	private native int data(int libParamIndex, int ctn, byte cmdNum, byte class1,
			int class2, byte[] inputDataBuf, int inputDataLen,
			byte outputDataBuf[]) throws IOException;
	/**
	 * inputDataLen, not the array length, decides how much is sent; outputDataBuf is filled by the
	 * native call and must be large enough for the answer.
	 */
	public int data(int ctn, byte cmdNum, byte class1, int class2, 
			byte[] inputDataBuf,int inputDataLen, byte outputDataBuf[]) throws IOException {
		return data(libParamIndex, ctn, cmdNum, class1, class2, inputDataBuf, inputDataLen, outputDataBuf);
	}
	
	/**
	 * Close card reader.
	 * @param ctn		CT-handle
	 * @return 			Return code
	 * @throws IOException 
	 */
	private native int close(int libParamIndex, int ctn) throws IOException;
	public int close(int ctn) throws IOException {
		return close(libParamIndex, ctn);
	}
	
	private native void unloadLib(int libParamIndex);
	
	private void unloadLib() {
		unloadLib(libParamIndex);
	}
	
	/**
	 * Unloads every library ever created and removes the map entries, so createCtApi
	 * afterwards loads a new instance.
	 */
	public static void unloadAllLibs() {
		new ExternalCallPreventer();
		ctApiMap.values().forEach(CtApi::unloadLib);
		ctApiMap.clear();
	}
}
