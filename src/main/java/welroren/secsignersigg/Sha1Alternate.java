package welroren.secsignersigg;

/**
 * A hash that is computed as SHA-1, but returns a different signature object identifier.
 */
public final class Sha1Alternate extends DigestCalculator{
	/**
	 * Creates a new instance of this digest.
	 * @return A new instance.
	 */
	@Override
	public HashAlgorithm copy(){
		return new Sha1Alternate();
	}
	
	/**
	 * Returns the signature object identifier.
	 * @return The signature object identifier
	 */
	@Override
	public ObjectIdentifier getSignatureOid(){
		// Only the signature identifier differs. The digest value, its length and the other
		// identifiers are inherited unchanged.
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_14_3_2_29);
	}
}
