/*
 * Declares a signature portal user group whose only listed method is the timestamp signature
 * method.
 */
package welroren.secsignersigg;

/**
 * Creates timestamps in the signature portal.
 */
public class TimestampSignaturePortal extends DefaultUserGroup
{
    public TimestampSignaturePortal()
    {
        super( "SignaturePortal Timestamp",
            "SignaturePortal Timestamp",
            "Creates timestamps in the signature portal",
            "welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature" );
    }
}
