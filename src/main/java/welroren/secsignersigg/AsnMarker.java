package welroren.secsignersigg;

/**
 * Marker for ASN.1 objects whose encoding is constructed (sequences, sets, LDAP filters).
 * An implicitly tagged object with such content keeps the constructed flag in its tag.
 */
public interface AsnMarker {
}
