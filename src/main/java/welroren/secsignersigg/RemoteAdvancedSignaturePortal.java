/*
 * Signature portal user group whose name, repeated name and description go to DefaultUserGroup
 * with a single REST method, advanced remote signing.
 */
package welroren.secsignersigg;

/**
 * Creates advanced remote signatures in the signature portal.
 */
public class RemoteAdvancedSignaturePortal extends DefaultUserGroup
{
    public RemoteAdvancedSignaturePortal()
    {
        super( "SignaturePortal Remote Advanced Signature",
            "SignaturePortal Remote Advanced Signature",
            "Creates advanced remote signatures in the signature portal",
            "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature" );
    }
}
