/*
 * Declares a user group that may list, read, update and delete the users' signature annotation
 * images, and fetch the users' signature images.
 */
package welroren.secsignersigg;

/**
 * Edits the signature images of the users.
 */
public class UserSignatureImageEditor extends DefaultUserGroup
{
    public UserSignatureImageEditor()
    {
        // No create method is listed; apart from the delete call, updateUserSignatureAnnotImage is
        // the only call here that writes.
        super( "User Signature Image Editor",
            "User Signature Image Editor",
            "Edits the signature images of the users",
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUsersSignatureImages" );
    }
}
