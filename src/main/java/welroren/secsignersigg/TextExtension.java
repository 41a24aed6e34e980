/*
 * Keeps an extension whose value is shown as plain text.
 */
package welroren.secsignersigg;

/**
 * X.509 certificate extension with arbitrary text.
 */
public class TextExtension extends CertificateExtension
{
	/** The text. */
	private String text;
	
	/** Constructor. */
	public TextExtension(ObjectIdentifier oid, boolean critical, Asn1Object value)
	{
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		// The text is captured once, so it reflects the value at construction.
		this.text = value.toString();
	}
	
	@Override
	public String toIndentedString(String firstIndent, boolean indentFirst)
	{
		StringBuilder builder = new StringBuilder();
		if (indentFirst)
			builder.append(firstIndent);
		builder.append(text);
		return builder.toString();
	}
}
