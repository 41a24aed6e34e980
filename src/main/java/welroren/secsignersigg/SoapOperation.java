package welroren.secsignersigg;

/**
 * A SOAP operation of the SecSigner service: its name, its parameters and the class of its
 * result, from which the WSDL and the response envelope are built.
 */
public class SoapOperation {
	private final String name;
	private final SoapParameter[] parameters;
	private final Class<?> resultClass;

	public SoapOperation(String name, SoapParameter[] parameters, Class<?> resultClass) {
		this.name = name;
		this.parameters = parameters;
		this.resultClass = resultClass;
	}

	/**
	 * @return the name of the operation and of its request element, e.g. "sign"
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the stem of the WSDL type and message names: the name starting with a capital
	 *         letter, e.g. "Sign" for "SignReq", "SignRes" and "SignResult"
	 */
	public String getTypeName() {
		// The name must not be empty, because charAt(0) then throws. Only the first character
		// changes, so "verifyHash" gives "VerifyHash".
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	public SoapParameter[] getParameters() {
		// Returns the array itself, so changes a caller makes reach this operation.
		return parameters;
	}

	public Class<?> getResultClass() {
		return resultClass;
	}
}
