/*
 * Single-method lookup that returns a CertStatus for given signature bytes.
 */
package welroren.secsignersigg;

public interface RevocationSource
{
	  public CertStatus fetch(byte[] signature);
}
