package welroren.secsignersigg;

/**
 * Marker interface.
 */
public interface ASN1Convertible
{
	/* empty for marker interface */
}
