/*
 * Serves REST requests that read, add and delete signature images, reaching the owner through a
 * SecSign ID, a numeric user ID or an email address in the path, or reaching one image by its own
 * ID. doGet, doPost and doDelete each choose a branch by which of the SecSignId, User and EMail
 * path parameters is present. They reject a path that carries two of them and resolve the target
 * before calling a private helper. Helpers check the caller through the inherited
 * permissionChecker before using SigImgService, and each add or delete then records a profile
 * change. GET and POST store their map in the inherited result field; DELETE does not assign it.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigImg;
import welroren.mobile.bo.SecSignID;

public class SignatureImageResource extends BaseRestResource
{
    @Override
    protected Set<Integer> allowedMethods()
    {
        return methodsGetPostDelete;
    }

    @Override
    protected void doGet(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException
    {
        // Optional type filter read before branching; when the path has no SigImgType it stays
        // null and the listing covers every type. The single-image branch at the end ignores it.
        Integer sigImgType = getPathParamInt("SigImgType");

        if (hasPathParam("SecSignId"))
        {
            // SecSignId must be the only lookup key; pairing it with User or EMail is refused with
            // 400 before any lookup runs.
            if (hasPathParam("User", "EMail"))
            {
                throw new SecResultException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            String secSignId = getPathParam("SecSignId");

            // A present but empty SecSign ID is reported as a wrong parameter count, not as a
            // lookup miss.
            if (!StringUtil.isNotEmpty(secSignId))
            {
                throw wrongParameterCount();
            }

            result = getSignatureImageListBySecSignId(secSignId, sigImgType, context, connection);
        }
        else if (hasPathParam("User"))
        {
            if (hasPathParam("SecSignId", "EMail"))
            {
                throw new SecResultException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            // The user ID is taken as given here; the org and permission checks happen inside
            // listSignatureImages.
            Long usersId = getPathParamLong("User");

            if (usersId == null)
            {
                throw wrongParameterCount();
            }

            result = listSignatureImages(usersId, sigImgType, context, connection);
        }
        else if (hasPathParam("EMail"))
        {
            if (hasPathParam("SecSignId", "User"))
            {
                throw new SecResultException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            String email = getPathParam("EMail");

            if (!StringUtil.isNotEmpty(email))
            {
                throw wrongParameterCount();
            }

            // The email is mapped to a SecSign ID first, so this branch then shares the SecSignId
            // code path; no match gives null and the 404 below, several matches give 409 inside
            // the lookup.
            String secSignId = findSecSignIdByEmail(email, context, connection);

            if (!StringUtil.isNotEmpty(secSignId))
            {
                throw new SecResultException("Did not find a SecSign ID for email address '" + email + "'",
                                             404);
            }

            result = getSignatureImageListBySecSignId(secSignId, sigImgType, context, connection);
        }
        else
        {
            // With no lookup key, the path must hold exactly one parameter, read as the image ID.
            // A SigImgType next to it makes the count two and fails.
            if (getPathParamCount() != 1)
            {
                throw wrongParameterCount();
            }

            result = getSignatureImageDetails(getPathParamLong("SPSignatureImage"), context, connection);
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException
    {
        // POST has no single-image branch: a new image always needs an owner, so a path without a
        // lookup key falls through to the wrong-count error.
        if (hasPathParam("SecSignId"))
        {
            if (hasPathParam("User", "EMail"))
            {
                throw new SecResultException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            String secSignId = getPathParam("SecSignId");

            if (!StringUtil.isNotEmpty(secSignId))
            {
                throw wrongParameterCount();
            }

            result = addSignatureImageBySecSignId(secSignId, context, connection);
        }
        else if (hasPathParam("User"))
        {
            if (hasPathParam("SecSignId", "EMail"))
            {
                throw new SecResultException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            Long usersId = getPathParamLong("User");

            if (usersId == null)
            {
                throw wrongParameterCount();
            }

            // The user ID is resolved to its SecSignID object because addSignatureImage reads the
            // user ID from it for its permission checks.
            result = addSignatureImageForUser(usersId, context, connection);
        }
        else if (hasPathParam("EMail"))
        {
            if (hasPathParam("SecSignId", "User"))
            {
                throw new SecResultException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            String email = getPathParam("EMail");

            if (!StringUtil.isNotEmpty(email))
            {
                throw wrongParameterCount();
            }

            String secSignId = findSecSignIdByEmail(email, context, connection);

            if (!StringUtil.isNotEmpty(secSignId))
            {
                throw new SecResultException("Did not find a SecSign ID for email address '" + email + "'",
                                             404);
            }

            result = addSignatureImageBySecSignId(secSignId, context, connection);
        }
        else
        {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doDelete(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException
    {
        // Here the type narrows a bulk delete: with it, only that user's images of that type go;
        // without it, all of them go.
        Integer sigImgType = getPathParamInt("SigImgType");

        if (hasPathParam("SecSignId"))
        {
            if (hasPathParam("User", "EMail"))
            {
                throw new SecResultException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            String secSignId = getPathParam("SecSignId");

            if (!StringUtil.isNotEmpty(secSignId))
            {
                throw wrongParameterCount();
            }

            // The full SecSignID is loaded because deleteSignatureImages checks the caller against
            // its user name, not a user ID.
            deleteSignatureImages(loadSecSignId(secSignId, context, connection), sigImgType, context, connection);
        }
        else if (hasPathParam("User"))
        {
            if (hasPathParam("SecSignId", "EMail"))
            {
                throw new SecResultException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            Long usersId = getPathParamLong("User");

            if (usersId == null)
            {
                throw wrongParameterCount();
            }

            // A numeric user ID is turned into its SecSignID for the same user-name check used by
            // the other bulk branches.
            deleteSignatureImages(findSecSignIdByUserId(usersId, context, connection), sigImgType, context, connection);
        }
        else if (hasPathParam("EMail"))
        {
            if (hasPathParam("SecSignId", "User"))
            {
                throw new SecResultException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            String email = getPathParam("EMail");

            if (!StringUtil.isNotEmpty(email))
            {
                throw wrongParameterCount();
            }

            String secSignId = findSecSignIdByEmail(email, context, connection);

            if (!StringUtil.isNotEmpty(secSignId))
            {
                throw new SecResultException("Did not find a SecSign ID for email address '" + email + "'",
                                             404);
            }

            deleteSignatureImages(loadSecSignId(secSignId, context, connection), sigImgType, context, connection);
        }
        else
        {
            if (getPathParamCount() != 1)
            {
                throw wrongParameterCount();
            }

            // Single-image delete; loadSigImg inside it enforces the org check, and the fixed flag
            // of that image decides which permission is needed.
            deleteSignatureImage(getPathParamLong("SPSignatureImage"), context, connection);
        }
    }

    @Override
    public StringBuilder createHtml() 
    {
        // No HTML view exists for this resource; the response comes only from the result map.
        return null;
    }

    /**
     * Resolves an email to one SecSign user name within the caller's org. For example, no match
     * returns null and the caller answers 404. Two matches throw 409 with "Found 2 SecSignID user
     * for email address …". Exactly one match returns that name.
     */
    private String findSecSignIdByEmail(String email, RequestContext context, Connection connection) throws SQLException,
        SecSignerException, SecResultException
    {
        SecSignIdUseSearch search = new SecSignIdUseSearch(context, getIdentityProvider());

        List<String> userNames = search.findUserNamesByEmail(email, true, getOrgId(), connection);

        // An empty result is not an error here; callers turn the null into their own 404.
        if (userNames.isEmpty())
        {
            return null;
        }

        // an email address must resolve to exactly one SecSign ID
        if (CollectionUtils.size(userNames) > 1)
        {
            throw new SecResultException("Found " + CollectionUtils.size(userNames) +
                                         " SecSignID user for email address '" + email + "'.", 409,
                                         email);
        }

        return userNames.get(0);
    }

    /**
     * Loads one image and refuses it unless its owner is in the caller's org. A null ID and an
     * unknown ID both give notFound, so the service is never queried with null. Per-user
     * permission checks are left to the callers.
     */
    private final SigImg loadSigImg(Long sigImgId, SigImgService sigImgService, RequestContext context, Connection connection)
        throws SecSignerException, SQLException, SecResultException
    {
        if (sigImgId == null)
        {
            throw notFound("SigImg", sigImgId);
        }

        SigImg sigImg = sigImgService.getSignatureImage(sigImgId, connection);

        if (sigImg == null)
        {
            throw notFound("SigImg", sigImgId);
        }

        // The org is taken from the owner's SecSignID, because the image itself carries only the
        // owner's user ID.
        SecSignID secsignId = findSecSignIdByUserId(sigImg.getUserIdId(), context, connection);

        if (!SoapUtils.equalsNonNull(secsignId.getOrgId(), getOrgId()))
        {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get signature image details " +
                                         "of a user in another org.", 403);
        }

        return sigImg;
    }

    /**
     * Returns one image as a map after loadSigImg's org check. The caller must own the image or
     * hold the details permission.
     */
    private final Map<String, Object> getSignatureImageDetails(Long sigImgId, RequestContext context, Connection connection)
        throws SecSignerException, SQLException, SecResultException
    {
        SigImgService sigImgService = new SigImgService(context, getIdentityProvider());

        SigImg sigImg = loadSigImg(sigImgId, sigImgService, context, connection);

        if (!permissionChecker.isCurrentUser(sigImg.getUserIdId()) &&
            !permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",
                                        context, connection))
        {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete signature image.",
                                         403);
        }

        return SigImgService.toMap(sigImg);
    }

    /**
     * Turns the SecSign ID into its user ID so that the listing and its permission check are
     * shared with the User path.
     */
    private final Map<String, Object> getSignatureImageListBySecSignId(String secSignId, Integer sigImgType, RequestContext context,
                                                                      Connection connection) throws SecSignerException, SQLException,
        SecResultException
    {
        return listSignatureImages(loadSecSignId(secSignId, context, connection).getUserIdId(), sigImgType, context, connection);
    }

    /**
     * The caller may list images when the caller is that user or holds either of two list
     * permissions; one is enough. No org check is made here.
     */
    private final Map<String, Object> listSignatureImages(Long usersId, Integer sigImgType, RequestContext context, Connection connection)
                                                    throws SecSignerException, SQLException, SecResultException
    {
        if (!permissionChecker.isCurrentUser(usersId) &&
            !permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUsersSignatureImages", context, connection) &&
            !permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList", context,  connection))
        {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get signature image list.",
                                         403);
        }

        SigImgService sigImgService = new SigImgService(context, getIdentityProvider());

        List<SigImg> sigImgs;
        // A null type lists all of the user's images; a given type restricts the query to that
        // type.
        if (sigImgType != null)
        {
            sigImgs = sigImgService.getSignatureImagesByUserAndType(usersId, sigImgType, connection);
        }
        else
        {
            sigImgs = sigImgService.getSignatureImagesByUser(usersId, connection);
        }

        // Each image is converted with SigImgService.toMap and gathered into one map by
        // BaseDao.toMapById.
        return BaseDao.toMapById(sigImgs, SigImgService::toMap);
    }

    private final Map<String, Object> addSignatureImageBySecSignId(String secSignId, RequestContext context, Connection connection)
                                        throws SecResultException, SecSignerException, SQLException
    {
        return addSignatureImage(loadSecSignId(secSignId, context, connection), context, connection);
    }

    private final Map<String, Object> addSignatureImageForUser(Long usersId, RequestContext context, Connection connection)
                                        throws SecResultException, SecSignerException, SQLException
    {
        return addSignatureImage(findSecSignIdByUserId(usersId, context, connection), context, connection);
    }

    /**
     * Creates one signature entry, either an image or a text, for the given SecSign user. The
     * request must carry sigimgtypeid, and the type must agree with the content sent. Optional
     * deleteexisting first removes every image of that user, and a profile change is recorded for
     * the delete and for the add.
     */
    private final Map<String, Object> addSignatureImage(SecSignID secSignId, RequestContext context, Connection connection)
                                        throws SecResultException, SecSignerException, SQLException
    {
        // The mere presence of the fixed parameter, even as "fixed=false", demands the fixed-image
        // permission, and owning the account is then not enough. Without it, the owner or a holder
        // of the update permission may add.
        if (hasParameter("fixed"))
        {
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
                                            context, connection))
            {
                throw new SecResultException("User '" + permissionChecker.getUserName() +
                                             "' is not allowed to update a fixed signature image.", 403);
            }
        }
        else
        {
            if (!permissionChecker.isCurrentUser(secSignId.getUserIdId()) &&
                !permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
                                           context, connection))
            {
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update signature image.",
                                             403);
            }
        }

        Logger.logInfo("Add signature image for user with ID '" + secSignId + "'.");

        // Stays null when neither a data URI nor a file part is sent, which is what a text-only
        // entry needs.
        byte[] sigImage = null;

        // the image is either sent base64 encoded as form value or as uploaded file part
        if (hasParameter("signatureimg"))
        {
            // A base64 data URI in the form takes precedence over an uploaded file; the decoded
            // bytes must pass the image type check or be SVG.
            sigImage = ImageUtils.fromDataUri(getFirstParamValue("signatureimg"));

            if (!ImageUtils.isImageOfType(sigImage, 1, 3) && !StringUtil.isSvg(sigImage, null))
            {
                throw new SecResultException("Uploaded base64 signature image is of an unsupported type.", 400);
            }
        }
        else
        {
            // Only the part named exactly sig_file is used; when it is missing, sigImage stays
            // null.
            DocumentContent sigImgContent = getRequest().getFilesByPrefix("sig_file").get("sig_file");

            if (sigImgContent != null)
            {
                // The upload is written and scanned before its bytes are type-checked or stored.
                writeAndScanUploads(Collections.singletonList(sigImgContent), context, connection);

                if (!ImageUtils.isImageOfType(sigImgContent.getContent(), 1, 3) &&
                    !StringUtil.isSvg(sigImgContent.getContent(), null))
                {
                    throw new SecResultException("Uploaded signature image is of an unsupported type.", 400);
                }

                sigImage = sigImgContent.getContent();
            }
        }

        String sigText = getFirstParamValue("sigtext");

        // Image and text exclude each other; sending both is a 400 whichever type is given.
        if (StringUtil.isNotEmpty(sigText) && (sigImage != null))
        {
            throw new SecResultException("Cannot set both, signature image and signature annotation signature text.",
                                         400);
        }

        if (hasParameter("sigimgtypeid"))
        {
            // A non-numeric sigimgtypeid makes parseInt throw NumberFormatException, which this
            // method does not catch.
            int sigImgType = Integer.parseInt(getFirstParamValue("sigimgtypeid"));

            // The type must match the content: a text type with an empty sigtext fails here, an
            // image type without image bytes fails below. A type that is neither passes both
            // checks.
            if (SigImgTypeService.isTextType(sigImgType) && StringUtil.isNullOrEmpty(sigText))
            {
                throw new SecResultException("Cannot add signature text. The signature text is null or empty but " +
                                                "the signature image type is set to '" + sigImgType + "'.", 400);
            }
            if (SigImgTypeService.isImageType(sigImgType) && sigImage == null)
            {
                throw new SecResultException("Cannot add signature image. The signature image is null but " +
                                                "the signature image type is set to '" + sigImgType + "'.", 400);
            }

            Long createdById = getSessionUserIdId();
            // parseBoolean gives true only for "true" in any letter case; an absent value gives
            // false, so a plain add makes a non-fixed image.
            boolean fixed = Boolean.parseBoolean(getFirstParamValue("fixed"));
            boolean deleteExisting = Boolean.parseBoolean(getFirstParamValue("deleteexisting"));

            SigImgService sigImgService = new SigImgService(context, getIdentityProvider());
            ProfileChangeManager profileChangeManager = new ProfileChangeManager(context, getIdentityProvider());

            // deleteexisting removes all of the user's images of every type, not just those of the
            // new type. When fixed was not sent and one of them is fixed, the delete-fixed
            // permission is also needed; with fixed sent, the fixed-update permission checked
            // above already applies.
            if (deleteExisting)
            {
                if (!hasParameter("fixed") &&
                    containsFixedSignatureImage(sigImgService.getSignatureImagesByUser(secSignId.getUserIdId(), connection)) &&
                    !permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage",
                                                context, connection))
                {
                    throw new SecResultException("User '" + permissionChecker.getUserName() +
                                                 "' is not allowed to delete a fixed signature image.", 403);
                }
                sigImgService.deleteByUser(secSignId.getUserIdId(), connection);
                // The delete is recorded with code 3, the value each delete path writes, before
                // the add is recorded below with code 2.
                profileChangeManager.addProfileChange(secSignId.getUserIdId(), Long.valueOf(3L), null, null, createdById, null,
                                                     connection);
            }

            // Both sigImage and sigText are passed, and one of them is null or empty after the
            // checks above.
            SigImg signatureImage = sigImgService.addSignatureDetailed(secSignId.getUserIdId(), sigImage, sigText, sigImgType,
                                                                      fixed, createdById, connection);
            profileChangeManager.addProfileChange(secSignId.getUserIdId(), Long.valueOf(2L), null, null, createdById, null,
                                                connection);

            return SigImgService.toMap(signatureImage);
        }
        else
        {
            throw new SecResultException("Cannot add signature image or signature annotation signature text. " +
                                         "The signature image type is not given.", 400);
        }
    }

    /**
     * Deletes one image by ID after loadSigImg has checked the org. A fixed image needs the
     * delete-fixed permission even for its owner; a normal one needs ownership or the delete
     * permission.
     */
    private final void deleteSignatureImage(Long sigImgId, RequestContext context, Connection connection) throws SecResultException, SecSignerException, SQLException
    {
        SigImgService sigImgService = new SigImgService(context, getIdentityProvider());

        SigImg sigImg = loadSigImg(sigImgId, sigImgService, context, connection);

        if (SoapUtils.isExactlyTrue(sigImg.getFixed()))
        {
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage",
                                            context, connection))
            {
                throw new SecResultException("User '" + permissionChecker.getUserName() +
                                             "' is not allowed to delete a fixed signature image.", 403);
            }
        }
        else
        {
            if (!permissionChecker.isCurrentUser(sigImg.getUserIdId()) &&
                !permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
                                           context, connection))
            {
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete signature image.",
                                             403);
            }

        }

        Logger.logInfo("Delete signature image with ID '" + sigImgId + "'.");

        sigImgService.deleteSignatureImage(sigImgId, connection);

        ProfileChangeManager profileChangeManager = new ProfileChangeManager(context, getIdentityProvider());
        // The change is logged against the image owner, with the session user as the one who made
        // it.
        profileChangeManager.addProfileChange(sigImg.getUserIdId(), Long.valueOf(3L), null, null, getSessionUserIdId(), null, connection);
    }

    /**
     * Deletes all of a user's images, or only those of one type, then records one profile change.
     */
    private final void deleteSignatureImages(SecSignID secSignId, Integer sigImgType, RequestContext context, Connection connection)
        throws SecResultException, SecSignerException, SQLException
    {
        // This check compares user names, while the single-image paths compare user IDs. It does
        // not check the org the way loadSigImg does. Fixed images still need the fixed
        // permission.
        if (!permissionChecker.isCurrentUserName(secSignId.getUserName()) &&
            !permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage", context, connection))
        {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete signature image.",
                                         403);
        }

        Logger.logInfo("Delete signature images of SecSignID '" + secSignId + "'");

        SigImgService sigImgService = new SigImgService(context, getIdentityProvider());

        // The same user and type filter as the delete below, so the fixed check sees exactly the
        // images that will be removed. For example, deleting type 2 while only a type-1 image is
        // fixed needs no fixed permission.
        List<SigImg> existingSigImgs = (sigImgType == null)
            ? sigImgService.getSignatureImagesByUser(secSignId.getUserIdId(), connection)
            : sigImgService.getSignatureImagesByUserAndType(secSignId.getUserIdId(), sigImgType, connection);

        if (containsFixedSignatureImage(existingSigImgs) &&
            !permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage",
                                        context, connection))
        {
            throw new SecResultException("User '" + permissionChecker.getUserName() +
                                         "' is not allowed to delete a fixed signature image.", 403);
        }

        // An empty match still runs the delete call and still records a profile change.
        if (sigImgType == null)
        {
            sigImgService.deleteByUser(secSignId.getUserIdId(), connection);
        }
        else
        {
            sigImgService.deleteByUserAndType(secSignId.getUserIdId(), sigImgType, connection);
        }

        ProfileChangeManager profileChangeManager = new ProfileChangeManager(context, getIdentityProvider());
        profileChangeManager.addProfileChange(secSignId.getUserIdId(), Long.valueOf(3L), null, null, getSessionUserIdId(), null, connection);
    }

    /**
     * Returns true at the first image whose fixed flag passes SoapUtils.isExactlyTrue; an empty
     * list gives false.
     */
    private static boolean containsFixedSignatureImage(List<SigImg> sigImgs)
    {
        for (SigImg sigImg : sigImgs)
        {
            if (SoapUtils.isExactlyTrue(sigImg.getFixed()))
            {
                return true;
            }
        }
        return false;
    }
}
