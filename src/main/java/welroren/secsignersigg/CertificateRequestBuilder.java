/*
 * Builds a request template tagged 0x7F4C. Its value is the OID node's encoding followed by a 0x53
 * node holding the flags of the AccessRights object created in the constructor.
 */
package welroren.secsignersigg;

/**
 * Builds a 0x7F4C template containing an OID and the access flags (tag 0x53).
 */
public class CertificateRequestBuilder {
    private BitFlags keyProvider;
    private boolean useAlternate = false;

    public CertificateRequestBuilder() {
        keyProvider = new AccessRights(this);
    }

    public byte[] buildRequest() {
        String keyServerOid = useAlternate
                ? ObjectIdentifier.ALTERNATE_REQUEST_OID
                : ObjectIdentifier.DEFAULT_REQUEST_OID;

        ObjectIdentifier serviceId = ObjectIdentifier.fromString(keyServerOid);
        TlvNode oid = new TlvNode(serviceId.getEncoded());

        TlvNode keyFlags = new TlvNode(0x53, keyProvider.getFlags());

        // The root starts with an empty value, and the OID and flags encodings are appended in
        // that order.
        TlvNode root = new TlvNode(0x7f4c, new byte[0]);
        root.appendValue(oid.encode());
        root.appendValue(keyFlags.encode());

        return root.encode();
    }
}
