package welroren.secsignersigg;

/**
 * A parameter of a SOAP operation: the Java type of its value and the name of its element.
 */
public class SoapParameter {
	private final Class<?> type;
	private final String name;

	/**
	 * Type and name are fixed once built; neither is checked for null.
	 */
	public SoapParameter(Class<?> type, String name) {
		this.type = type;
		this.name = name;
	}

	public Class<?> getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
