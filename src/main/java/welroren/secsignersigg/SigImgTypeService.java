package welroren.secsignersigg;

import welroren.bo.SigImgType;

/**
 * Simple Boworker for types of signature images.<p>
 */
public class SigImgTypeService extends BaseDao<SigImgType>
{
	/**
	 * Types 1 and 3 carry image bytes, 2 and 4 carry text. Any other value counts as neither image
	 * nor text.
	 */
	public static final int SIG_IMG_TYPE_IMAGE_ID = 1;
	public static final int SIG_IMG_TYPE_PLACEHOLDER_ID = 2;
	public static final int SIG_IMG_TYPE_FIXED_IMAGE_ID = 3;
	public static final int SIG_IMG_TYPE_FIXED_PLACEHOLDER_ID = 4;

	/**
	 * Checks if is a placeholder type. See <code>SIG_IMG_TYPE_PLACEHOLDER_ID</code> and <code>SIG_IMG_TYPE_FIXED_PLACEHOLDER_ID</code>
	 *
	 * @param sigImgTypeId the signature image type ID
	 * @return true if is a placeholder type, otherwise false
	 */
	public static boolean isTextType(final int sigImgTypeId)
	{
		// True only for 2 and 4.
		return sigImgTypeId == SigImgTypeService.SIG_IMG_TYPE_PLACEHOLDER_ID
			|| sigImgTypeId == SigImgTypeService.SIG_IMG_TYPE_FIXED_PLACEHOLDER_ID;
	}

	/**
	 * Checks if is an image type. See <code>SIG_IMG_TYPE_IMAGE_ID</code> and <code>SIG_IMG_TYPE_FIXED_IMAGE_ID</code>
	 *
	 * @param sigImgTypeId the signature image type ID
	 * @return true if is a image type, otherwise false
	 */
	public static boolean isImageType(final int sigImgTypeId)
	{
		// True only for 1 and 3.
		return sigImgTypeId == SigImgTypeService.SIG_IMG_TYPE_IMAGE_ID
			|| sigImgTypeId == SigImgTypeService.SIG_IMG_TYPE_FIXED_IMAGE_ID;
	}

	public SigImgTypeService(final RequestContext context, final DaoConfig session)
	{
		super(context, session);
	}

	@Override
	protected SigImgType createBo()
	{
		return new SigImgType();
	}
}
