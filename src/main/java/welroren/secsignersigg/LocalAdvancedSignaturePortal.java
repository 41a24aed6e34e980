/*
 * A user group for advanced local signatures in the signature portal, built by passing its name
 * twice, a description and one permission identifier to DefaultUserGroup.
 */
package welroren.secsignersigg;

/**
 * Creates advanced local signatures in the signature portal.
 */
public class LocalAdvancedSignaturePortal extends DefaultUserGroup
{
    public LocalAdvancedSignaturePortal()
    {
        super( "SignaturePortal Local Advanced Signature",
            "SignaturePortal Local Advanced Signature",
            "Creates advanced local signatures in the signature portal",
            "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature" );
    }
}
