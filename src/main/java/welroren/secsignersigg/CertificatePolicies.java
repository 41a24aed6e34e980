package welroren.secsignersigg;

import java.text.ParseException;

public class CertificatePolicies extends CertificateExtension
{

  private Sequence policies;
  private boolean hasAnyPolicy;

  /**
   * Create a new certificate policies instance from ASN.1 data.
   *
   * @param oid      The object identifier to be attached to the extension
   * @param critical Is the extension critical or not
   * @param value    The ASN.1 representation of the extension
   */
  public CertificatePolicies(final ObjectIdentifier oid, final boolean critical, final Asn1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    // CertificatePolicies ::= Sequence of PolicyInformation
    //
    policies = (Sequence) value;
    for (int pos = 0; pos < policies.size(); ++pos)
    {
      Sequence policyInfo = (Sequence) policies.getElement(pos);

      // PolicyInformation ::= Sequence
      // {
      // policyIdentifier CertPolicyId,
      // policyQualifiers Sequence OF
      // PolicyQualifierInfo
      // OPTIONAL
      // }
      //

      ObjectIdentifier pid = (ObjectIdentifier) policyInfo.getElement(0);
      // The flag is OR-ed across all policies, so a single anyPolicy entry anywhere sets it.
      hasAnyPolicy |= pid.matchesDer(ObjectIdentifier.ANY_POLICY);

      if (policyInfo.size() > 1)
      {
        Sequence policyQualifiers = (Sequence) policyInfo.getElement(1);

        // PolicyQualifierInfo ::= Sequence
        // {
        // policyQualifierId PolicyQualifierId,
        // qualifier ANY
        // }
        //
        for (int qi = 0; qi < policyQualifiers.size(); ++qi)
        {
          // Each qualifier must be a sequence, or construction fails with ClassCastException.
          Sequence policyQualifierInfo = (Sequence) policyQualifiers.getElement(qi);

          policyQualifierInfo.getElement(0);
        }
      }
    }
  }

  public boolean isAnyPolicy()
  {
    return hasAnyPolicy;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toIndentedString(String indentation, boolean indentFirstLine)
      throws ParseException
  {
    return policies.toIndentedString(indentation, indentFirstLine);
  }

}
