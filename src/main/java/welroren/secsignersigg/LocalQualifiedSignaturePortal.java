/*
 * A user group for qualified local signatures in the signature portal, built by passing its name
 * twice, a description and one permission identifier to DefaultUserGroup.
 */
package welroren.secsignersigg;

/**
 * Creates qualified local signatures in the signature portal.
 */
public class LocalQualifiedSignaturePortal extends DefaultUserGroup
{
    public LocalQualifiedSignaturePortal()
    {
        super( "SignaturePortal Local Qualified Signature",
            "SignaturePortal Local Qualified Signature",
            "Creates qualified local signatures in the signature portal",
            "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature" );
    }
}
