/*
 * A user group for local digital seals in the signature portal, built by passing its name twice, a
 * description and one permission identifier to DefaultUserGroup.
 */
package welroren.secsignersigg;

/**
 * Creates local digital seals in the signature portal.
 */
public class LocalDigitalSealSignaturePortal extends DefaultUserGroup
{
    public LocalDigitalSealSignaturePortal()
    {
        super( "SignaturePortal Local Digital Seal",
            "SignaturePortal Local Digital Seal",
            "Creates local digital seals in the signature portal",
            "welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature" );
    }
}
