/*
 * Signature portal user group for simple remote signatures; DefaultUserGroup receives the name
 * twice, a description and a single REST method.
 */
package welroren.secsignersigg;

/**
 * Creates simple remote signatures in the signature portal.
 */
public class RemoteSimpleSignaturePortal extends DefaultUserGroup
{
    public RemoteSimpleSignaturePortal()
    {
        super( "SignaturePortal Remote Simple Signature",
            "SignaturePortal Remote Simple Signature",
            "Creates simple remote signatures in the signature portal",
            "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature" );
    }
}
