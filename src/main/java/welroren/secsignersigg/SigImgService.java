package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.OrgSchedule;
import welroren.bo.SigImg;
import welroren.user.bo.ActiveUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserReminder;
import welroren.workflow.bo.WorkflowConf;

/**
 * Business logic for signature images: lookups, deletes and inserts keyed by user, type and fixed
 * flag, plus the reminder task for users without a fixed signature image.
 */
public class SigImgService extends BaseDao<SigImg>
{
	/**
	 * Instantiates a new SigImg service.
	 *
	 * @param context the context
	 * @param session the session
	 */
	public SigImgService(final RequestContext context, final DaoConfig session)
	{
		super(context, session);
	}

	/**
	 * Supplies the empty business object the generic base class works with.
	 */
	@Override
	protected SigImg createBo()
	{
		return new SigImg();
	}

	/**
	 * Gets all signature images of user.
	 *
	 * @param userIdId the user ID
	 * @param connection the database connection
	 * @return the signature images of user if any
	 * @throws SecSignerException on any thrown exception
	 * @throws SQLException on any thrown database exception
	 */
	public List<SigImg> getSignatureImagesByUser(final Long userIdId, final Connection connection)
			throws SecSignerException, SQLException
	{
		// A null user would leave the pattern without a user condition, so the lookup would not be
		// limited to one user.
		if (userIdId == null) {
			throw new SecSignerException("Cannot get signature images for user. UserIdId is null.");
		}

		// Only the fields set on this pattern act as match conditions; here that is the user
		// alone, so every type and fixed state is returned.
		final SigImg sigImg = new SigImg();
		sigImg.setUserIdId(userIdId);

		return findByExample(sigImg, connection);
	}

	/**
	 * Gets all signature images of user and type.
	 *
	 * @param userIdId the user ID
	 * @param sigImgTypeId the signature image type ID
	 * @param connection the database connection
	 * @return the signature images of user and type if any
	 * @throws SecSignerException on any thrown exception
	 * @throws SQLException on any thrown database exception
	 */
	public List<SigImg> getSignatureImagesByUserAndType(final Long userIdId, final Integer sigImgTypeId, final Connection connection)
			throws SecSignerException, SQLException
	{
		if (userIdId == null) {
			throw new SecSignerException("Cannot get signature images for user of type. UserIdId is null.");
		}
		if (sigImgTypeId == null) {
			throw new SecSignerException("Cannot get signature images for user of type. SigImgTypeId is null.");
		}

		// Both user and type are set, so only images of that user with exactly this type match.
		final SigImg sigImg = new SigImg();
		sigImg.setUserIdId(userIdId);
		sigImg.setSigImgTypeId(sigImgTypeId);

		return findByExample(sigImg, connection);
	}

	/**
	 * Check if user has any set the fixed signature image.
	 *
	 * @param userIdId the user ID
	 * @param connection the database connection
	 * @return true if any of the <code>SigImage</code> objects belonging to user are fixed, otherwise false
	 * @throws SecSignerException on any thrown exception
	 * @throws SQLException on any thrown database exception
	 */
	public boolean hasFixedSignatureImage(final Long userIdId, final Connection connection)
			throws SecSignerException, SQLException
	{
		if (userIdId == null) {
			throw new SecSignerException("Cannot check if the user has a set fixed signature image. UserIdId is null.");
		}

		final SigImg sigImg = new SigImg();
		sigImg.setUserIdId(userIdId);
		// Counts only rows flagged fixed; the type of the image does not matter here.
		sigImg.setFixed(Boolean.TRUE);

		return countBo(sigImg, connection) > 0;
	}

	/**
	 * Gets a newest image signature of user.
	 *
	 * @param userIdId the user ID
	 * @param connection the database connection
	 * @return the newest image signature of user if any
	 * @throws SecSignerException on any thrown exception
	 * @throws SQLException on any thrown database exception
	 */
	public SigImg getNewestByUser(final Long userIdId, final Connection connection) throws SecSignerException, SQLException
	{
		if (userIdId == null) {
			throw new SecSignerException("Cannot get newest signature image for user. UserIdId is null.");
		}

		final SigImg sigImg = new SigImg();
		sigImg.setUserIdId(userIdId);
		// Restricts the lookup to type 1, so placeholder text signatures and the other types are
		// never returned as "newest".
		sigImg.setSigImgTypeId(1); // image type
		// Sorting descending by creation date puts the newest first, so element 0 is the answer.
		sigImg.setOrderBy("dateCreated DESC");

		final List<SigImg> images = findByExample(sigImg, connection);

		// No image of type 1 for this user gives null rather than an exception.
		if (images.isEmpty()) {
			return null;
		}

		return images.get(0);
	}

	/**
	 * Get signature image object by ID.
	 *
	 * @param sigImgId the signature image ID
	 * @param connection the database connection
	 * @return the signature image object
	 * @throws SecSignerException on any thrown exception
	 * @throws SQLException on any thrown database exception
	 */
	public SigImg getSignatureImage(final Long sigImgId, final Connection connection) throws SecSignerException, SQLException
	{
		if (sigImgId == null) {
			throw new SecSignerException("Cannot get signature image. SigImgId is null.");
		}

		return getById(sigImgId, connection);
	}

	/**
	 * Delete signature image by ID.
	 *
	 * @param sigImgId the signature image ID
	 * @param connection the database connection
	 * @throws SecSignerException on any thrown exception
	 * @throws SQLException on any thrown database exception
	 */
	public void deleteSignatureImage(final Long sigImgId, final Connection connection) throws SecSignerException, SQLException
	{
		// Without an ID the pattern would carry no condition, and the delete could match every
		// row.
		if (sigImgId == null) {
			throw new SecSignerException("Cannot delete signature image. SigImgId is null.");
		}

		final SigImg sigImg = new SigImg();
		sigImg.setId(sigImgId);

		final long m = delete(sigImg, connection);

		// The delete must hit exactly one row; none means the ID is unknown.
		if (m == 0) {
			throw new SecSignerException("Signature image with ID '" + sigImgId + "' not found.");
		}
		// More than one deleted row means the ID was not unique, and this is reported as an error
		// after the rows are already gone.
		if (m > 1) {
			throw new SecSignerException("Deleted " + m + " signature images with ID '" + sigImgId + "'. Must be exactly 1!");
		}
	}

	/**
	 * Delete all signature images of user.
	 *
	 * @param userIdId the user ID
	 * @param connection the database connection
	 * @return the count of deleted signature images
	 * @throws SecSignerException on any thrown exception
	 * @throws SQLException on any thrown database exception
	 */
	public long deleteByUser(final Long userIdId, final Connection connection) throws SecSignerException, SQLException
	{
		// A null user would leave the delete pattern without a condition, so it is rejected first.
		if (userIdId == null) {
			throw new SecSignerException("Cannot delete signature images of a user. UserIdId is null.");
		}

		final SigImg sigImg = new SigImg();
		sigImg.setUserIdId(userIdId);

		// Deleting zero rows is not an error here; the count is returned to the caller.
		final long m = delete(sigImg, connection);

		Logger.logDebug("Deleted " + m + " signature images of user with ID '" + userIdId + "'.");

		return m;
	}

	/**
	 * Delete all signature images of user and type.
	 *
	 * @param userIdId the user ID
	 * @param sigImgTypeId the signature image type ID
	 * @param connection the database connection
	 * @throws SecSignerException on any thrown exception
	 * @throws SQLException on any thrown database exception
	 */
	public void deleteByUserAndType(final Long userIdId, final Integer sigImgTypeId, final Connection connection)
			throws SecSignerException, SQLException
	{
		// Both values are checked because a missing one would widen the delete to all of the
		// user's images or all images of the type.
		if (userIdId == null) {
			throw new SecSignerException("Cannot delete signature images of a user with a certain type. UserIdId is null.");
		}
		if (sigImgTypeId == null) {
			throw new SecSignerException("Cannot delete signature images of a user with a certain type. SigImgTypeId is null.");
		}

		final SigImg sigImg = new SigImg();
		sigImg.setUserIdId(userIdId);
		sigImg.setSigImgTypeId(sigImgTypeId);

		final long m = delete(sigImg, connection);

		Logger.logDebug("Deleted " + m + " signature images with type '" + sigImgTypeId + "' of user with ID '" + userIdId + "'.");
	}

	/**
	 * Add new signature image for user. It's set as <code>not fixed</code>
	 * <p>
	 * Signature image type is fixed as image type (signImgTypeId = 1).<br>
	 * Use {@link #addSignatureDetailed(Long, byte[], String, int, boolean, Long, Connection)} for more control.
	 *
	 * @param userIdId the user ID
	 * @param sigImg the signature image data
	 * @param modifiedBy the modifying user ID
	 * @param connection the database connection
	 * @return signature image object
	 * @throws SecSignerException on any thrown exception
	 * @throws SQLException on any thrown database exception
	 */
	public SigImg addSignature(final Long userIdId, final byte[] sigImg, final Long modifiedBy, final Connection connection)
			throws SecSignerException, SQLException
	{
		// Always an unfixed, image-type signature without text.
		return addSignatureDetailed(userIdId, sigImg, null, SigImgTypeService.SIG_IMG_TYPE_IMAGE_ID, false, modifiedBy, connection);
	}

	/**
	 * Add new signature for user.
	 * <p>
	 * Signature can be <u>either</u> an image ({@link SigImgTypeService#SIG_IMG_TYPE_IMAGE_ID},
	 * {@link SigImgTypeService#SIG_IMG_TYPE_FIXED_IMAGE_ID}) <b>OR</b> a text string ({@link SigImgTypeService#SIG_IMG_TYPE_PLACEHOLDER_ID},
	 * {@link SigImgTypeService#SIG_IMG_TYPE_FIXED_PLACEHOLDER_ID}).
	 * <p>
	 * Depending on the signature type, either the signature image data or the signature text must be defined.
	 * <p>
	 * The method returns the created signature. The signature is persisted into database.
	 *
	 * @param userIdId the user ID
	 * @param sigImg the signature image data
	 * @param sigText the signature text
	 * @param sigImgTypeId the signature image type ID
	 * @param isFixed fixed signature
	 * @param modifiedBy the modified by user FK
	 * @param connection the database connection
	 * @return the signature image
	 * @throws SecSignerException on any thrown exception
	 * @throws SQLException on any thrown database exception
	 */
	public SigImg addSignatureDetailed(final Long userIdId, final byte[] sigImg, final String sigText, final int sigImgTypeId,
			final boolean isFixed, final Long modifiedBy, final Connection connection)
			throws SecSignerException, SQLException
	{
		// Validates the payload against the type: image types need bytes, text types need a
		// non-empty text. A type that is neither image nor text passes without either check.
		if (userIdId == null) {
			throw new SecSignerException("Cannot add signature for user. Useridid is null.");
		}

		if (SigImgTypeService.isImageType(sigImgTypeId)) {
			if (sigImg == null) {
				throw new SecSignerException("Cannot add signature for user. Signature image data is null.");
			}
		}
		else if (SigImgTypeService.isTextType(sigImgTypeId)) {
			if (StringUtil.isNullOrEmpty(sigText)) {
				throw new SecSignerException("Cannot add signature for user. Signature text is null.");
			}
		}

		final SigImg newSig = new SigImg();
		newSig.setUserIdId(userIdId);
		newSig.setSigImgTypeId(sigImgTypeId);
		// The timestamp is taken at insert time from the server clock.
		newSig.setDateCreated(new Date());
		newSig.setFixed(isFixed);
		newSig.setModifiedBy(modifiedBy);

		// Only the field matching the type is stored; for any non-image type the text is stored,
		// even when it is null.
		if (SigImgTypeService.isImageType(sigImgTypeId)) {
			newSig.setSigImg(sigImg);
		}
		else {
			newSig.setSigText(sigText);
		}

		try {
			insert(newSig, connection);
		}
		catch (final BoException m) {
			throw new SecSignerException("Cannot add signature image for user: " + m.getMessage(), m);
		}

		return newSig;
	}

	/**
	 * Reports whether the licence allows the fixed-signature reminder task, and logs at info level
	 * when it does not.
	 */
	public boolean isFixedReminderEnabled()
	{
		final boolean ret = context.getLicence().isFixedReminderEnabled();

		if (!ret) {
			Logger.logInfo("Missing users fixed signature image reminder thread not started, because it is disabled in the licence.");
		}

		return ret;
	}

	/**
	 * Sends reminders of missing users fixed signature images.
	 *
	 * @param schedule the org schedule for this task
	 * @param connection the database connection
	 * @throws SecSignerException on any thrown exception
	 * @throws SQLException on any thrown database exception
	 * @throws BoException on any database exception
	 */
	public void sendMissingFixedSignatureReminders(final OrgSchedule schedule, final Connection connection)
			throws SecSignerException, SQLException, BoException
	{
		// Runs in this order: load the org's workflow config, check the four settings, find the
		// users, then send at most one reminder per user per run.
		final Long orgId = schedule.getOrgId();
		final WorkflowConfService workflowConfService = new WorkflowConfService(context, session);
		final WorkflowConf config = workflowConfService.getConfigWithOverrides(orgId, connection);

		// Any disabled or non-positive setting ends the run quietly with a debug log only.
		if (config == null) {
			Logger.logDebug("Cannot check for missing users fixed signatures images is disabled. WorkflowConfig is null.");
			return;
		}

		if (!config.getBooleanSetting("fixed_signature_image_enabled")) {
			Logger.logDebug("Checking for missing users fixed signatures images is disabled in the workflow settings.");
			return;
		}

		if (config.getIntSetting("fixed_signature_images_activated_from_days") < 1) {
			Logger.logDebug("The users shall not be checked on missing users fixed signatures images.");
			return;
		}

		if (config.getIntSetting("fixed_signature_images_activated_from_days_reminder") < 1) {
			Logger.logDebug("The users shall not be reminded on missing users fixed signatures images.");
			return;
		}

		// Example: with an activation setting of 14, setDate is 14 days before now, and only users
		// whose status changed relative to that date are checked.
		final Date setDate = DateUtils.daysFromNow(-1 * config.getIntSetting("fixed_signature_images_activated_from_days"));

		final ActiveUserDao activeUserDao = new ActiveUserDao(context, session);
		final ActiveUser activeUserPattern = new ActiveUser();
		activeUserPattern.setOrgId(orgId);
		// Condition code 9 is applied to statusChangeDate against setDate.
		try {
			activeUserPattern.addCondition("statusChangeDate", 9, setDate);
		} catch (DatabaseException e) {
			Logger.logException(e);
			throw new ServiceException("Cannot set the status change condition to find users without fixed signature image: " + e.getMessage(), e);
		}
		// sub query on users that have a fixed signature image
		final SigImg subQueryImg = new SigImg();
		subQueryImg.setUserIdId(1L);
		final SigImg subQueryImgModel = new SigImg();
		subQueryImgModel.remove(subQueryImg);
		subQueryImgModel.setTableNameForNestedSelect("SigImg");
		subQueryImgModel.setUpdateNullAttributes(new String[] { "SigImg" });
		subQueryImgModel.setFixed(Boolean.TRUE);
		try {
			activeUserPattern.addCondition("userIdId", 13, subQueryImgModel);
		} catch (DatabaseException e) {
			Logger.logException(e);
			throw new ServiceException("Cannot set the fixed signature image condition to find users without it: " + e.getMessage(), e);
		}

		final List<ActiveUser> activeUserList = activeUserDao.findByExample(activeUserPattern, connection);

		if (!activeUserList.isEmpty()) {
			final IdProfileDao idProfileDao = new IdProfileDao(context, session);
			// A user reminded within the last day is skipped, so reminders go out at most about
			// once a day.
			final Date reminderMaxDate = DateUtils.daysFromNow(-1);
			// Upper bound on how many reminders one user gets in total.
			final int reminderCount = config.getIntSetting("fixed_signature_images_activated_from_days_reminder");
			final UserReminderDao userReminderDao = new UserReminderDao(context, session);

			for (final ActiveUser activeUser : activeUserList) {
				final Long userId = activeUser.getUserIdId();

				// Reminder kind 1 is used both for lookup and increment, which keeps these
				// counters apart from other reminder kinds.
				final UserReminder lastReminder = userReminderDao.findReminder(userId, 1, connection);

				// A user with no reminder record yet is always reminded.
				if (lastReminder != null) {
					if (lastReminder.getReminderCount() != null && lastReminder.getReminderCount().intValue() >= reminderCount) {
						continue;
					}
					if (lastReminder.getLastReminderDate() != null && lastReminder.getLastReminderDate().after(reminderMaxDate)) {
						continue;
					}
				}

				final IdProfile profile = idProfileDao.findByUserIdId(userId, connection);

				// The mail is sent before the counter is incremented; if sending throws, the loop
				// ends and the counter stays unchanged for this user.
				sendReminderMail(profile, orgId, connection);

				userReminderDao.incrementReminderCount(userId, 1, connection);
			}
		}
	}

	private final void sendReminderMail(final IdProfile profile, final Long orgId, final Connection connection) throws SecSignerException
	{
		// The placeholders in the mail pattern are replaced with the profile's first and last
		// name.
		final Map<String, String> replace = new HashMap<>();
		replace.put("%FIRSTNAME%", profile.getFirstName());
		replace.put("%LASTNAME%", profile.getLastName());

		try {
			// Uses mail pattern 63 for the org, in the profile's language. Every failure, checked
			// or not, is rethrown as SecSignerException.
			EmailPatternUtils.create(63, orgId)
					.addParameters(replace)
					.addRecipient(BlFactory.getInstance(UserIdService.class).findUserId(profile.getUserIdId(), connection))
					.send(profile.getLanguage(), connection);
		}
		catch (final Exception m) {
			throw new SecSignerException(m.getMessage(), m);
		}
	}

	/**
	 * Flattens an image into a map for output. The image keys are always present and hold null
	 * when there is no image data, so consumers can rely on the key set.
	 */
	public static Map<String, Object> toMap(final SigImg sigimg) {
		Map<String, Object> sigImgData = new HashMap<>();

		if (sigimg.getSigImg() != null) {
			// The raw bytes are stored under this key as they are, and the mime type is detected
			// from the same bytes.
			sigImgData.put("sigimagebase64", sigimg.getSigImg());
			sigImgData.put("sigimagemimetype", ImageFormatDetector.getMimeType(sigimg.getSigImg()));
		}
		else {
			sigImgData.put("sigimagebase64", null);
			sigImgData.put("sigimagemimetype", null);
		}
		sigImgData.put("sigimagetext", sigimg.getSigText());
		sigImgData.put("sigimagetypeid", sigimg.getSigImgTypeId());
		sigImgData.put("datecreated", sigimg.getDateCreated());
		sigImgData.put("modifiedby", sigimg.getModifiedBy());
		sigImgData.put("fixed", sigimg.getFixed());
		sigImgData.put("id", sigimg.getId());

		return sigImgData;
	}
}
