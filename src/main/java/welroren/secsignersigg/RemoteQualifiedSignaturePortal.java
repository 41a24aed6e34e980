/*
 * Signature portal user group for qualified remote signatures, built from a repeated name, a
 * description and one REST method given to DefaultUserGroup.
 */
package welroren.secsignersigg;

/**
 * Creates qualified remote signatures in the signature portal.
 */
public class RemoteQualifiedSignaturePortal extends DefaultUserGroup
{
    public RemoteQualifiedSignaturePortal()
    {
        super( "SignaturePortal Remote Qualified Signature",
            "SignaturePortal Remote Qualified Signature",
            "Creates qualified remote signatures in the signature portal",
            "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature" );
    }
}
