package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the subject directory attributes extension as a list of Strings of the form
 * <code>Attribute Object ID</code> = <code>AttributeValue</code>.
 */
public class SubjectDirectoryAttributes extends CertificateExtension
{
  /** List of attributes in string format. */
  List<String> attributes = new ArrayList<String>();

  /**
   * Create a simple <code>SubjectDirectoryAttributes</code> instance.
   *
   * @param oid      The Object identifier of this certificate extension.
   * @param critical Is this certificate extension critical.
   * @param value    The raw value of the certificate extension.
   */
  public SubjectDirectoryAttributes(final ObjectIdentifier oid, final boolean critical, final Asn1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    Sequence directoryAttributes = (Sequence) value;
    for (int pos = 0; pos < directoryAttributes.size(); ++pos)
    {
      Sequence attributeAndValue = (Sequence) directoryAttributes.getElement(pos);
      ObjectIdentifier oid1 = (ObjectIdentifier) attributeAndValue.getElement(0);
      // Element 0 is the attribute OID, element 1 holds the attribute value.
      Asn1Object oid2 = attributeAndValue.getElement(1);

      attributes.add(oid1.toString() + " = " + oid2.toString());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toIndentedString(String indentation, boolean indentFirstLine)
  {
    String subIndent = indentation + "    ";
    StringBuilder sb = new StringBuilder();

    if (indentFirstLine)
    {
      sb.append(indentation);
    }

    sb.append("{\n");

    // Attributes are printed in encoding order, one per line.
    for (String attribute : attributes)
    {
      sb.append(subIndent);
      sb.append(attribute + '\n');
    }

    sb.append(indentation + '}');

    return sb.toString();
  }

}
