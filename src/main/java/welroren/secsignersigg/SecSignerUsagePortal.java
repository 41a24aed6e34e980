package welroren.secsignersigg;

/**
 * Creates signatures with the desktop signer in the signature portal.
 */
public class SecSignerUsagePortal extends DefaultUserGroup
{
    public SecSignerUsagePortal()
    {
        // The last argument is a data process name in the same dotted form that hasDataProcess
        // checks.
        super( "SignaturePortal SecSigner",
            "SignaturePortal SecSigner",
            "Creates signatures with the desktop signer in the signature portal",
            "welroren.secsignid.rest.signatureportal.v1.SecSigner.Signature" );
    }
}
