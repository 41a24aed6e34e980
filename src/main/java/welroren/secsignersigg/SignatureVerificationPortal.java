/*
 * A predefined user group for creating signature verifications in the signature portal, built only
 * from constant strings passed to the parent constructor.
 */
package welroren.secsignersigg;

/**
 * Creates signature verifications in the signature portal.
 */
public class SignatureVerificationPortal extends DefaultUserGroup
{
    public SignatureVerificationPortal()
    {
        super( "SignaturePortal Signature Verification",
            "SignaturePortal Signature Verification",
            "Creates signature verifications in the signature portal",
            "welroren.secsignid.rest.signatureportal.v1.Signature.Verification" );
    }
}
