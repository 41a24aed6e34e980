/*
 * A DefaultUserGroup whose only code is a constructor passing two identical names, a description
 * and a dotted REST key to the superclass.
 */
package welroren.secsignersigg;

/**
 * Creates simple local signatures in the signature portal.
 */
public class LocalSimpleSignaturePortal extends DefaultUserGroup
{
    public LocalSimpleSignaturePortal()
    {
        super( "SignaturePortal Local Simple Signature",
            "SignaturePortal Local Simple Signature",
            "Creates simple local signatures in the signature portal",
            "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature" );
    }
}
