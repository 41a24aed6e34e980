/*
 * Sets up the user group for the signature portal's automatic signature positions, handing
 * DefaultUserGroup fixed labels, a description and the names of five REST methods.
 */
package welroren.secsignersigg;

/**
 * Manages the automatic signature positions of the signature portal.
 */
public class AutoSigPosAdmin extends DefaultUserGroup
{
    /**
     * Takes no arguments, so every instance carries the same group data.
     */
    public AutoSigPosAdmin()
    {
        // The first two arguments are the same text; the last five name the list, details, create,
        // update and delete methods of SPAutoSigPos.
        super( "SignaturePortal AutoSigPos Administrator",
            "SignaturePortal AutoSigPos Administrator",
            "Manages the automatic signature positions",
            "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList",
            "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails",
            "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos",
            "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos",
            "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos" );
    }
}
