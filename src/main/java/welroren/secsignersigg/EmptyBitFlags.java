/*
 * Bit flags backed by a zero-length array, so no bit exists to set.
 */
package welroren.secsignersigg;

public class EmptyBitFlags extends BitFlags
{

  EmptyBitFlags(CertificateRequestBuilder owner)
  {
    super(owner, new byte[0]);
  }

}
