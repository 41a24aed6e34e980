package welroren.secsignersigg;

/**
 * Creates signatures of every type in the signature portal.
 */
public class GeneralSignaturePortal extends DefaultUserGroup
{
    public GeneralSignaturePortal()
    {
        // Name and title are the same text; unlike groups built from three strings, a fourth
        // string names a REST method.
        super( "SignaturePortal General Signature",
            "SignaturePortal General Signature",
            "Creates signatures of every type in the signature portal",
            "welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature" );
    }
}
