/*
 * Signature portal user group for remote digital seals: DefaultUserGroup gets the name twice, a
 * description and exactly one REST method.
 */
package welroren.secsignersigg;

/**
 * Creates remote digital seals in the signature portal.
 */
public class RemoteDigitalSealSignaturePortal extends DefaultUserGroup
{
    public RemoteDigitalSealSignaturePortal()
    {
        super( "SignaturePortal Remote Digital Seal",
            "SignaturePortal Remote Digital Seal",
            "Creates remote digital seals in the signature portal",
            "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature" );
    }
}
