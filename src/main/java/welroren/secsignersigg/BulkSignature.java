/*
 * Defines a fixed user group for bulk signing in the signature portal by passing two identical
 * names, a description and a dotted identifier to DefaultUserGroup.
 */
package welroren.secsignersigg;

/**
 * Creates bulk signatures in the signature portal.
 */
public class BulkSignature extends DefaultUserGroup
{
    public BulkSignature()
    {
        super( "SignaturePortal Bulk Signature",
            "SignaturePortal Bulk Signature",
            "Creates bulk signatures in the signature portal",
            "welroren.secsignid.rest.signatureportal.v1.Bulk.Signature" );
    }
}
