package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.forms.bo.FormInstance;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflEmailHistory;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApproval;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

/**
 * The workflow mailer sends the workflow emails to signers, external signers,
 * workflow starters, workflow managers, workflow observers and closure
 * addresses. Each sent email is stored in the email history.
 */
public class WorkflowMailer
	{
	/**
	 * Configuration of the workflows.
	 */
	private final WorkflowConf workflowConf;

	/**
	 * Collects all user ID IDs that could not be resolved to a user ID.
	 */
	private Set<Long> unknownUserIds;

	/**
	 * Collected emails per kind of email which are already informed.
	 */
	private Map<String, Set<String>> informedEmailsByKey;

	private Long tenantId;

	private ServerSession appContext;

	/**
	 * Create a new mailer.
	 *
	 * @param   workflowConf   Configuration of the workflows.
	 * @param   appContext     The application context registered in the
	 *                         request contexts of the mail threads.
	 */
	public WorkflowMailer(WorkflowConf workflowConf, ServerSession appContext)
		{
		this.workflowConf = workflowConf;

		unknownUserIds = new HashSet<>();
		informedEmailsByKey = new HashMap<>();

		this.appContext = appContext;

		this.tenantId = workflowConf.getOrgId();
		}

	/**
	 * Sends an email about a started workflow to the current workflow step signer
	 * unless the signer option informSignerAtEnd is set and false.
	 *
	 * @param   signer       The signer in current step of the workflow portfolio.
	 * @param   portfolio    The workflow portfolio.
	 * @param   requestContext   The request context.
	 * @param   connection   The database connection.
	 *
	 * @throws  ServiceException If any error in the workflow occurs.
	 * @throws  RestException If any email related error occurs.
	 * @throws  SQLException If a database error occurs.
	 */
	public void informSigner(WflPfStepSigner signer, WorkflPortfolio portfolio,
	                         RequestContext requestContext, Connection connection)
		throws ServiceException, RestException, SQLException
		{
		// Only an explicit false suppresses the email. A null option still informs the signer.
		if (SoapUtils.isExactlyFalse(signer.getInformSignerAtEnd()))
			{
			Logger.info("Do not inform signer " + signer + " about signing. "
			      + "Workflow step signer option informSignerAtEnd is set and false.");
			return;
			}

		BasicTask task = new BasicTask(signer, portfolio);
		sendSignerNotification(task, requestContext, connection);
		}

	/**
	 * Sends an email about the task of a notification to the workflow step
	 * signer or to all users the signer stands for.
	 *
	 * @param   task         A notification task. Must not be null.
	 * @param   requestContext   The request context.
	 * @param   connection   The database connection.
	 *
	 * @throws  ServiceException If any error in the workflow occurs.
	 * @throws  RestException If any email related error occurs.
	 * @throws  SQLException If a database error occurs.
	 */
	private final void sendSignerNotification(BasicTask task,
	                                          RequestContext requestContext,
	                                          Connection connection)
		throws ServiceException, RestException, SQLException
		{
		WflPfStepSigner signer = (WflPfStepSigner) task.getSigner();
		WorkflPortfolio portfolio = task.getPortfolio();

		Logger.info("About to inform signer " + signer + " via mail");

		// External or user workflow step signer?
		SignerType signerTypeChecker = new SignerType(signer);

		// No email for this signer type -> do nothing
		if (signerTypeChecker.isPlaceholder())
			return;

		// SecSign IDs to inform, keyed by their names
		Map<String, SecSignID> userIdIds = new HashMap<>();

		if (signerTypeChecker.isExternal())
			{
			// a) External signer
			if (task.isDelegation())
				{
				informExternalAboutDelegation(signer,
				                              portfolio,
				                              task.getStepHolder(),
				                              requestContext,
				                              connection);
				}
			else if (task.isReminder())
				{
				// Reminding external signer that signature is needed
				remindExternalSigner(signer,
				                     portfolio,
				                     requestContext,
				                     connection);
				}
			else if (task.isEdited() && portfolio.getSignDocumentSelection() != null)
				{
				// When specific documents were selected for signing, an edited workflow makes the
				// external signer get the normal signing email, but only if the step has documents
				// for signers. Otherwise nothing is sent.
				if (hasInformedSigner(connection, signer.getWorkflPfStepId()))
					{
					informExternalAboutSigning(signer, portfolio,
					                           requestContext, connection);
					}
				}
			else if (task.isEdited())
				{
				// Inform external signer about changed workflow
				PlaceholderBuilder pb = new ExternalEmailPlaceholders();
				pb.setTitle(signer.getExtUserName());
				pb.setEmailAddress(signer.getEmailAddress());
				informAboutEditedWorkflow(pb, null, portfolio, signer, requestContext,
				                          connection);
				}
			else
				{
				// New task. Notify signer
				informExternalAboutSigning(signer,
				                           portfolio,
				                           requestContext,
				                           connection);
				}
			}
		// b) Anonymous signer or group
		else if (signerTypeChecker.isRemoteUser() || signerTypeChecker.isGroup() || signerTypeChecker.isRemoteGroup())
			{
			// b.1 Email address given
			String email = signer.getContactEmailAddr();
			// A non-empty override address wins over group resolution. The notification goes to
			// that one address, and the method returns before the collected IDs are processed.
			if (!StringUtil.isNullOrEmpty(email))
				{
				PlaceholderBuilder pb = null;
				if (signerTypeChecker.isRemoteUser())
					{
					pb = new BasicPlaceholderBuilder();
					}
				else
					{
					pb = new ExtendedPlaceholderBuilder();
					}
				pb.setTitle(signer.getContactEmailAddr());
				EmailIdProfile profile = new EmailIdProfile(email);
				pb.setEmailAddress(getEmailAddress(signer.getContactEmailAddr(), profile));
				sendSignerNotificationToUser(task, signer.getContactEmailAddr(), pb, profile, requestContext, connection);
				return;
				}
			// b.2 User group
			else if (signer.getUserGroupId() != null)
				{
				UserGroupDao groupDao = new UserGroupDao(requestContext, null);
				Long[] ids = groupDao.findUserIdValues(signer.getUserGroupId(), connection);
				if (ids != null)
					{
					for (Long id : ids)
						{
						SecSignID secsignId = getSecSignIdByUserId(id, requestContext, connection);
						if (secsignId == null)
							{
							Logger.info("Did not find a secsign id for useridid " + id);
							continue;
							}

						// Keying by SecSign ID name removes group members that resolve to the same
						// ID.
						userIdIds.put(secsignId.getName(), secsignId);
						}
					}
				}
			// b.3 Generic group
			else if (signer.getExtUserGroup() != null && signer.getGenericUserGroupId() == null)
				{
				Logger.warn("Not yet implemented: WorkflStepSigner::getExtUserGroup is set, but WorkflStepSigner::getGenericUserGroupId isn't");
				}
			else if (signer.getGenericUserGroupId() != null)
				{
				DirectoryUserGroup group = asService(() -> DirectoryServiceManager.create(appContext, workflowConf.getOrgId())
					.enableServicesOfType(DirectoryServiceType.LDAP, 14)
					.enableServiceType(DirectoryServiceType.AZUREAD)
					.getGenericUserGroup(signer.getGenericUserGroupId(), connection, true));
				for (DirectoryUser user : asService(() -> group.getMembers(connection)))
					{
					// A member without an email still gets a profile with a null address. The
					// empty-address check in the inform methods then skips that member.
					String userEmail = null;
					if (user.getLoginName().isPresent())
						{
						userEmail = user.getLoginName().get().toLowerCase();
						}
					EmailIdProfile profile = new EmailIdProfile(userEmail);
					PlaceholderBuilder pb = new ExtendedPlaceholderBuilder();
					pb.setTitle(group.getName());
					pb.setEmailAddress(userEmail);
					// The override address passed here is empty or null, since the non-empty case
					// returned above.
					sendSignerNotificationToUser(task, signer.getContactEmailAddr(), pb, profile, requestContext, connection);
					}
				}
			}
		// c) User workflow step signer
		else if (signer.getSignerName() != null)
			{
			IdProfile userProfile = getUserProfile(signer.getSignerName(), requestContext, connection);
			String email = signer.getContactEmailAddr();
			// An override address replaces the profile address. Without a profile, a profile for
			// the override address is used.
			if (!StringUtil.isNullOrEmpty(email))
				{
				if (userProfile == null)
					userProfile = new EmailIdProfile(email);
				userProfile.setEmailAddress(email);
				}

			if (task.isDelegation())
				{
				informSignerAboutDelegation(signer.getSignerName(),
				                            signer,
				                            userProfile,
				                            portfolio,
				                            task.getStepHolder(),
				                            requestContext,
				                            connection);
				}
			else if (task.isReminder())
				{
				remindSigner(signer.getSignerName(),
				             signer,
				             userProfile,
				             portfolio,
				             requestContext,
				             connection);
				}
			else if (task.isEdited())
				{
				PlaceholderBuilder pb = new SignatureUrlPlaceholders();
				pb.setTitle(signer.getSignerName());
				pb.setEmailAddress(getEmailAddress(signer.getSignerName(), userProfile));
				// Inform signer about changed workflow
				informAboutEditedWorkflow(pb, userProfile, portfolio, signer, requestContext,
				                          connection);
				}
			else
				{
				informSignerAboutSigning(signer.getSignerName(),
				                         signer,
				                         userProfile,
				                         portfolio,
				                         requestContext,
				                         connection);
				}
			}
		// d) Signer given by a user ID ID
		else if (signer.getUserIdId() != null)
			{
			SecSignID signerId = getSecSignIdByUserId(signer.getUserIdId(), requestContext, connection);
			if (signerId != null)
				userIdIds.put(signerId.getName(), signerId);
			}

		// Inform all SecSign IDs collected for user groups and user ID IDs
		if (!userIdIds.isEmpty())
			{
			// A non-empty override address is written into every collected profile. All group
			// members then resolve to that same address, and the informed-set check lets only the
			// first one through.
			Map<String, IdProfile> profileByEmail = getProfilesForEmails(userIdIds.keySet(), signer.getContactEmailAddr(),
			                                                             requestContext, connection);
			for (String userId : userIdIds.keySet())
				{
				PlaceholderBuilder pb = new BasicPlaceholderBuilder();
				pb.setTitle(userId);
				pb.setEmailAddress(getEmailAddress(userId, profileByEmail.get(userId)));
				sendSignerNotificationToUser(task, userId, pb, profileByEmail.get(userId), requestContext, connection);
				}
			}
		}

	private final void sendSignerNotificationToUser(BasicTask task,
	                                                String userId,
	                                                PlaceholderBuilder pb,
	                                                IdProfile userProfile,
	                                                RequestContext requestContext,
	                                                Connection connection)
		throws RestException, ServiceException, SQLException
		{
		WflPfStepSigner signer = (WflPfStepSigner) task.getSigner();
		if (task.isDelegation())
			{
			informSignerAboutDelegation(userId,
			                            signer,
			                            userProfile,
			                            task.getPortfolio(),
			                            task.getStepHolder(),
			                            requestContext,
			                            connection);
			}
		else if (task.isReminder())
			{
			remindSigner(userId,
			             signer,
			             userProfile,
			             task.getPortfolio(),
			             requestContext,
			             connection);
			}
		else if (task.isEdited())
			{
			// Inform signer about changed workflow
			informAboutEditedWorkflow(pb, userProfile, task.getPortfolio(), signer,
			                          requestContext, connection);
			}
		else
			{
			informSignerAboutSigning(userId,
			                         signer,
			                         userProfile,
			                         task.getPortfolio(),
			                         requestContext,
			                         connection);
			}
		}

	/**
	 * Builds an email from an email pattern and sends it.
	 *
	 * @param   portfolio   The workflow portfolio. May be null.
	 * @param   patternId   The ID of the email pattern to load.
	 * @param   languageId   The language of the pattern.
	 * @param   recipient   The receiver of the email.
	 * @param   subject   The subject overriding the pattern's one, or null.
	 * @param   sender   The sender overriding the pattern's one, or null.
	 * @param   text   The text overriding the pattern's one, or null.
	 * @param   attachments   Attachments to add to the email, or null.
	 * @param   replacementTags   Replacements for the placeholders.
	 * @param   openPlaceholders   Placeholders to remove from the email, or null.
	 * @param   connection   The database connection.
	 *
	 * @return  The sent email.
	 *
	 * @throws  ServiceException If any error in the workflow occurs.
	 * @throws  RestException  If the email could not be sent.
	 */
	private final SentEmail buildAndSendEmail(WorkflPortfolio portfolio,
	                                          int patternId,
	                                          int languageId,
	                                          Signer2 recipient,
	                                          String subject,
	                                          String sender,
	                                          String text,
	                                          ContentItemList attachments,
	                                          Map<String, String> replacementTags,
	                                          Set<String> openPlaceholders,
	                                          Connection connection)
		throws RestException, ServiceException
		{
		// These two tags are always emptied, after the caller's replacements. A caller value for
		// them is overridden.
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%WORKFLOW_NOTE%", "");
		placeholders.put("%REMOVE_DOCUMENT_NAMES%", "");

		EmailBuilder builder = EmailPatternUtils.createNamed(patternId,
		                                                     LanguageDao.getLanguageCode(languageId),
		                                                     tenantId)
		                                        .addParameters(replacementTags)
		                                        .addParameters(placeholders)
		                                        .addRecipient(recipient)
		                                        .addTags(openPlaceholders)
		                                        .addAttachments(attachments);

		if (portfolio != null)
			{
			Long contextId = getWorkflowContextId(portfolio, connection);
			if (contextId != null)
				builder.setReferenceId(contextId);

			// Patterns stored for the portfolio are passed along with the named pattern, so the
			// builder can use the portfolio's own email texts.
			builder.addParameters(asService(() -> BlFactory.getInstance(WorkflPfMailPattrnDao.class)
				.findPatterns(portfolio.getId(), connection)));
			}

		if (subject != null)
			builder.setSubject(subject);

		if (sender != null)
			builder.setContentKey(sender);

		if (text != null)
			builder.setFileName(text);

		try
			{
			builder.send(connection);
			}
		catch (SecSignerException | AuthSessionException securityException)
			{
			Logger.error(securityException);
			throw new RestException("Could not sent an email: " + securityException.getMessage(),
			                        500,
			                        securityException);
			}

		return builder.build();
		}

	/**
	 * Sends an email to an internal workflow signer that the workflow started
	 * and the sign task requires her or his attention.
	 *
	 * @param   userName   The user's user ID.
	 * @param   signer     The signer in current step of the workflow portfolio.
	 * @param   userData   The workflow signers's user data.
	 * @param   portfolio  The workflow portfolio.
	 * @param   requestContext The request context.
	 * @param   connection the database connection.
	 *
	 * @throws  ServiceException If any error in the workflow occurs.
	 * @throws  RestException  If any email related error occurred.
	 * @throws  SQLException If a database error occurs.
	 */
	private final void informSignerAboutSigning(String userName,
	                                            WflPfStepSigner signer,
	                                            IdProfile userData,
	                                            WorkflPortfolio portfolio,
	                                            RequestContext requestContext,
	                                            Connection connection)
		throws RestException, ServiceException, SQLException
		{
		// Signer language, else profile or workflow configuration language
		int languageId = LanguageDao.getLanguageId(signer.getMailLanguage());
		// A language ID of 0 means the signer's language was not resolved. The profile language,
		// or the configuration default, is used instead.
		if (languageId == 0)
			{
			languageId = getProfileLanguage(userData);
			}

		Signer2 recipient = getRecipientFromProfile(userName, userData, connection);
		recipient.setHandler(RecipientData.Role.SIGNER);
		if (StringUtil.isNullOrEmpty(recipient.getEmail()))
			{
			Logger.warn("Cannot send an email to workflow signer " + userName
			      + " as no email address in user's profile nor the username is an email address.");
			return;
			}

		// The informed sets live as long as this mailer instance. A second notification of the
		// same kind to the same address, through the same mailer, is skipped even when it concerns
		// another step.
		if (markEmailInformed(getInformedSet("signer"), recipient.getEmail()))
			{
			Logger.info("Skip email address '" + recipient + "' of workflow step signer '"
			      + userName + "' as the user was already informed to sign.");
			return;
			}

		Long stepId = signer.getWorkflPfStepId();
		String text = signer.getMailtext();
		String sender = signer.getMailsender();
		String subject = signer.getMailsubject();
		List<String> documentNames = getVisibleDocumentNamesForUser(portfolio, stepId, true,
			false, requestContext, connection);
		Map<String, String> placeholders = createPlaceholders(portfolio, stepId,
			recipient.getName(), languageId,
			false, requestContext, connection);

		Set<String> removeDocuments = new HashSet<>();

		// removeDocuments collects the neighbour-signer blocks that could not be filled. They are
		// passed as open placeholders to be removed from the email.
		fillRemovedSignerPlaceholders(userName, portfolio, stepId, placeholders,
		                              removeDocuments, requestContext, connection);

		placeholders.put("DOCUMENT_NAMES", CollectionUtils.join(documentNames,
		                                                        ", "));

		fillSignerPlaceholders(userName, userData, null, portfolio, placeholders, requestContext,
		                       connection);
		Logger.info("Send email about started workflow in workflow step " + stepId
		      + " to user '" + userName + "' with email address '" + recipient + "' to inform"
		      + " about signing.");

		SentEmail sentEmail = buildAndSendEmail(
			portfolio,
			23,
			languageId,
			recipient,
			subject,
			sender,
			text,
			null,
			placeholders,
			removeDocuments,
			connection);

		saveEmailHistory(recipient, NotificationType.INFORM_SIGNER_ABOUT_SIGNATURE, null,
		                 userData.getUserIdId(), sentEmail.getMessageId(), portfolio.getId(), stepId,
		                 requestContext, connection);
		}

	private static void saveEmailHistory(Signer2 recipient, NotificationType type,
	                                     Set<Triple<Long, String, DocumentKind>> fileNameAndIdList,
	                                     Long userIdId,
	                                     String messageId,
	                                     Long portfolioId,
	                                     Long stepId,
	                                     RequestContext requestContext,
	                                     Connection connection)
	throws ServiceException
		{
		WflEmailHistoryDao emailHistoryDao = new WflEmailHistoryDao(requestContext);
		Date sentDate = new Date();

		// Without attached files, one history row is written per email. With files, one row is
		// written per file, and all rows share the same date and message ID.
		if (CollectionUtils.isEmpty(fileNameAndIdList))
			{
			asService(() ->
				{
				emailHistoryDao.saveHistory(
					createEmailHistory(sentDate,
					recipient.getEmail(),
					type,
					null,
					userIdId,
					messageId,
					portfolioId,
					stepId), connection);
				return null;
				});
			return;
			}

		for (Triple<Long, String, DocumentKind> fileNameAndId : fileNameAndIdList)
			{
			WflEmailHistory history = createEmailHistory(
			sentDate,
			recipient.getEmail(),
			type,
			fileNameAndId,
			userIdId,
			messageId,
			portfolioId,
			stepId
			);
			asService(() ->
				{
				emailHistoryDao.saveHistory(history, connection);
				return null;
				});
			}
		}

	private static WflEmailHistory createEmailHistory(Date sentDate, String emailAddress,
	                                                  NotificationType type,
	                                                  Triple<Long, String, DocumentKind> fileNameAndIdPair,
	                                                  Long userIdId,
	                                                  String messageId,
	                                                  Long portfolioId,
	                                                  Long stepId)
		{
		WflEmailHistory history = new WflEmailHistory();
		history.setDateSent(sentDate);
		history.setEmailAddress(emailAddress);
		history.setReason(type.tag);
		history.setSubject(messageId);
		history.setWorkflowId(portfolioId);
		history.setWorkflowStepId(stepId);

		if (fileNameAndIdPair != null)
			{
			// The file ID is stored only for supported document kinds. The name and kind are
			// always stored.
			if (DocumentKind.supportedTypes().contains(fileNameAndIdPair.getThird()))
				{
				history.setDocumentId(fileNameAndIdPair.getFirst());
				}

			history.setDocumentName(fileNameAndIdPair.getSecond());
			history.setStatus(fileNameAndIdPair.getThird());
			}

		history.setUserIdId(userIdId);
		return history;
		}

	/**
	 * Sends an email to an internal workflow signer that the sign task was
	 * delegated to her or him.
	 *
	 * @param   userName   The user's user ID.
	 * @param   signer     The signer in current step of the workflow portfolio.
	 * @param   userData   The workflow signers's user data.
	 * @param   portfolio  The workflow portfolio.
	 * @param   stepHolder The delegation data.
	 * @param   requestContext The request context.
	 * @param   connection the database connection.
	 *
	 * @throws  ServiceException If any error in the workflow occurs.
	 * @throws  RestException If any email related error occurred.
	 * @throws  SQLException If a database error occurs.
	 */
	private final void informSignerAboutDelegation(String userName,
	                                               WflPfStepSigner signer,
	                                               IdProfile userData,
	                                               WorkflPortfolio portfolio,
	                                               StepHolder stepHolder,
	                                               RequestContext requestContext,
	                                               Connection connection)
		throws RestException, ServiceException, SQLException
		{
		int languageId = getProfileLanguage(userData);

		Signer2 recipient = getRecipientFromProfile(userName, userData, connection);
		recipient.setHandler(RecipientData.Role.SIGNER);
		if (StringUtil.isNullOrEmpty(recipient.getEmail()))
			{
			Logger.warn("Cannot send an email to workflow signer " + userName
			      + " as no email address in user's profile nor the username is an email address.");
			return;
			}

		if (markEmailInformed(getInformedSet("delegationSigner"), recipient.getEmail()))
			{
			Logger.info("Skip email address '" + recipient + "' of workflow step signer '"
			      + userName + "' as the user was already informed to be delegated.");
			return;
			}

		Long stepId = signer.getWorkflPfStepId();
		List<String> documentNames = getVisibleDocumentNamesForUser(portfolio, stepId, true,
			false, requestContext, connection);
		Map<String, String> placeholders = createPlaceholders(portfolio, stepId,
			recipient.getName(), languageId,
			false, requestContext, connection);

		Set<String> removeDocuments = new HashSet<>();

		fillRemovedSignerPlaceholders(userName, portfolio, stepId, placeholders,
		                              removeDocuments, requestContext, connection);

		fillDelegatedSigner(recipient, stepHolder, placeholders, connection);
		placeholders.put("DOCUMENT_NAMES", CollectionUtils.join(documentNames,
		                                                        ", "));

		fillSignerPlaceholders(userName, userData, null, portfolio, placeholders, requestContext,
		                       connection);
		Logger.info("Send email about delegation in workflow step " + stepId
		      + " to user '" + userName + "' with email address '" + recipient + "'  to inform"
		      + " about delegation.");

		SentEmail sentEmail = buildAndSendEmail(
			portfolio,
			34,
			languageId,
			recipient,
			null,
			null,
			null,
			null,
			placeholders,
			removeDocuments,
			connection
		);

		saveEmailHistory(recipient, NotificationType.INFORM_SIGNER_ABOUT_DELEGATION, null,
		                 userData.getUserIdId(), sentEmail.getMessageId(), portfolio.getId(), stepId,
		                 requestContext, connection);
		}

	/**
	 * Sends an email to an internal workflow signer to remind her or him of
	 * the sign task.
	 *
	 * @param   userName   The user's user ID.
	 * @param   signer     The signer in current step of the workflow portfolio.
	 * @param   userData   The workflow signers's user data.
	 * @param   portfolio  The workflow portfolio.
	 * @param   requestContext The request context.
	 * @param   connection the database connection.
	 *
	 * @throws  ServiceException If any error in the workflow occurs.
	 * @throws  RestException If any email related error occurred.
	 * @throws  SQLException If a database error occurs.
	 */
	private final void remindSigner(String userName,
	                                WflPfStepSigner signer,
	                                IdProfile userData,
	                                WorkflPortfolio portfolio,
	                                RequestContext requestContext,
	                                Connection connection)
		throws RestException, ServiceException, SQLException
		{
		Signer2 recipient = getRecipientFromProfile(userName, userData, connection);
		recipient.setHandler(RecipientData.Role.SIGNER);
		if (StringUtil.isNullOrEmpty(recipient.getEmail()))
			{
			Logger.warn("Cannot send an email reminder to workflow signer " + userName
			      + " as no email address in user's profile nor the username is an email address.");
			return;
			}
		// Reminders and edit notices share one set. A signer who got an edit notice from this
		// mailer is not reminded by it as well, and the other way round.
		if (markEmailInformed(getInformedSet("signerReminderAndEditing"), recipient.getEmail()))
			{
			Logger.info("Skip email address '" + recipient + "' of workflow step signer '"
			      + userName + "' as the user was already informed to sign.");
			return;
			}
		Long stepId = signer.getWorkflPfStepId();
		String text = signer.getMailtext();
		String sender = signer.getMailsender();
		String subject = signer.getMailsubject();
		List<String> documentNames = getVisibleDocumentNamesForUser(portfolio, stepId, true,
			false, requestContext, connection);
		int languageId = LanguageDao.getLanguageId(signer.getMailLanguage());
		if (languageId == 0)
			{
			languageId = getProfileLanguage(userData);
			}
		Map<String, String> placeholders = createPlaceholders(portfolio, stepId,
			recipient.getName(), languageId,
			false, requestContext, connection);
		fillRemovedSignerPlaceholders(userName, portfolio, stepId, placeholders,
		                              new HashSet<>(), requestContext, connection);
		placeholders.put("DOCUMENT_NAMES", CollectionUtils.join(documentNames,
		                                                        ", "));
		fillSignerPlaceholders(userName, userData, null, portfolio, placeholders, requestContext,
		                       connection);

		Logger.info("Send email to remind signing in workflow step " + stepId
		      + " to user '" + userName + "' with email address '" + recipient + "' to inform"
		      + " about signing.");

		SentEmail sentEmail = buildAndSendEmail(
			portfolio,
			36,
			languageId,
			recipient,
			subject,
			sender,
			text,
			null,
			placeholders,
			null,
			connection
		);

		saveEmailHistory(recipient, NotificationType.REMIND_USER_ABOUT_SIGNATURE, null,
		                 userData.getUserIdId(), sentEmail.getMessageId(), portfolio.getId(), stepId,
		                 requestContext, connection);
		getInformedSet("signerReminderAndEditing").add(recipient.getEmail());
		}

	/**
	 * Informs a signer that the workflow portfolio was edited. External users
	 * always get the external language of the workflow configuration.
	 *
	 * @param   placeholderBuilder  Provides the signer's name, email address
	 *                              and placeholders.
	 * @param   userData   The signer's profile. May be null.
	 * @param   portfolio  The workflow portfolio.
	 * @param   signer     The signer of the workflow portfolio step.
	 * @param   requestContext The request context.
	 * @param   connection the database connection.
	 *
	 * @throws  ServiceException If any error occurs.
	 * @throws  RestException If any email related error occurred.
	 * @throws  SQLException If a database error occurs.
	 */
	private final void informAboutEditedWorkflow(
		PlaceholderBuilder placeholderBuilder,
		@Nullable IdProfile userData,
		WorkflPortfolio portfolio,
		WflPfStepSigner signer,
		RequestContext requestContext,
		Connection connection)
		throws RestException, ServiceException, SQLException
		{
		// Check if notification is allowed at all in workflow configuration
		boolean isExternalSigner = placeholderBuilder.isExternal();
		boolean isInternalSigner = placeholderBuilder.isInternal();
		if (isExternalSigner && !SoapUtils.isExactlyTrue(workflowConf.getInfrmExtnOnUpdate()))
			{
			Logger.info("Informing an external signer about edited or updated workflow portfolio steps" +
			      " was switched off in workflow config.");
			return;
			}
		if (isInternalSigner && !SoapUtils.isExactlyTrue(workflowConf.getInfrmSignrOnUpdate()))
			{
			Logger.info("Informing an signer about edited or updated workflow portfolio steps" +
				" was switched off in workflow config.");
			return;
			}

		// External recipients get their own edit pattern.
		int patternId = (placeholderBuilder instanceof ExternalEmailPlaceholders)
			? 41
			: 40;
		int languageId;
		if (isExternalSigner)
			{
			// -1 stands for no language when the configuration has no external language set.
			// buildAndSendEmail looks up the language code for it.
			languageId = workflowConf.getExtMailLanguageId() != null
				? Integer.parseInt(workflowConf.getExtMailLanguageId())
				: -1;
			}
		else
			{
			languageId = getProfileLanguage(userData);
			}
		Signer2 recipient = createRecipient(placeholderBuilder, userData, connection);
		if (StringUtil.isNullOrEmpty(recipient.getEmail()))
			{
			Logger.warn("Cannot send an email to workflow signer " + placeholderBuilder.getTitle()
			      + " as no email address in user's profile nor the username is an email address.");
			return;
			}

		if (markEmailInformed(getInformedSet("signerReminderAndEditing"), recipient.getEmail()))
			{
			Logger.info("Skip email address '" + recipient + "' of workflow step signer '"
			      + placeholderBuilder.getTitle() + "' as the user was already informed to sign.");
			return;
			}

		recipient.setHandler(isExternalSigner
			? RecipientData.Role.EXTERN_SIGNER
			: RecipientData.Role.SIGNER);
		Long stepId = signer.getWorkflPfStepId();

		Map<String, String> expandedPlaceholers;
		Set<String> openPlaceholders;
		try
			{
			expandedPlaceholers = placeholderBuilder.buildPlaceholders(this, requestContext, connection, portfolio, stepId, languageId, userData, signer);
			openPlaceholders = placeholderBuilder.collectPlaceholderNames(this, requestContext, connection, portfolio, stepId, languageId, userData, expandedPlaceholers);
			}
		catch (RestException | ServiceException e)
			{
			throw e;
			}
		catch (SecResultException e)
			{
			throw new RestException(e.getMessage(), e.getCode(), e);
			}
		catch (SecSignerException e)
			{
			throw new ServiceException(e.getMessage(), e);
			}

		Logger.info("Send email about edited workflow in workflow step " + stepId
		      + " to user '" + placeholderBuilder.getTitle() + "' with email address '" + recipient
		      + "'  to inform"
		      + " about signing.");

		SentEmail sentEmail = buildAndSendEmail(
			portfolio,
			patternId,
			languageId,
			recipient,
			null,
			null,
			null,
			null,
			expandedPlaceholers,
			openPlaceholders,
			connection
		);

		Long receiverId = null;
		if (userData != null)
			{
			receiverId = userData.getUserIdId();
			}
		saveEmailHistory(recipient, NotificationType.WORKFLOW_EDITED, null,
		                 receiverId, sentEmail.getMessageId(), portfolio.getId(), stepId,
		                 requestContext, connection);
		}

	/**
	 * Creates a recipient object from a placeholder builder and a user profile.
	 *
	 * @param placeholderProvider The placeholder builder to create the recipient from
	 * @param user The user profile to create the recipient from
	 * @param connection the database connection
	 * @return The recipient of the user, given by the placeholder provider
	 * @throws ServiceException If the email address could not be checked.
	 */
	private final Signer2 createRecipient(PlaceholderBuilder placeholderProvider,
	                                      IdProfile user,
	                                      Connection connection)
		throws ServiceException
		{
		// The placeholder builder's email address takes precedence over the profile's one
		String email = placeholderProvider.getEmailAddress();
		if (StringUtil.isNullOrEmpty(email))
			{
			email = getEmailAddress(placeholderProvider.getTitle(), user);
			}
		return Signer2.ofProfile(placeholderProvider.getTitle(), user, email);
		}

	/**
	 * Informs the portfolio starters and all workflow managers by sending
	 * an email that portfolios are going to be deleted.
	 *
	 * @param   portfolios   The portfolios that will be deleted.
	 * @param   deletionDate   The date when the portfolios will be deleted.
	 * @param requestContext The request context.
	 * @param connection     the database connection.
	 * @throws SQLException If a database error occurs.
	 * @throws ServiceException Thrown if an error occurred during sending emails.
	 * @throws RestException Thrown if an error occurred during sending emails.
	 */
	public void informStartersAboutDeletion(List<WorkflPortfolio> portfolios, Date deletionDate,
	                                        RequestContext requestContext,
	                                        Connection connection)
		throws SQLException, ServiceException, RestException
		{
		if (CollectionUtils.isEmpty(portfolios))
			{
			return;
			}

		// Portfolios are grouped per user ID ID, so each starter or manager gets one deletion
		// email listing all of their portfolios, instead of one email per portfolio.
		Map<Long, List<WorkflPortfolio>> workflowsByUser = new HashMap<>();
		for (WorkflPortfolio portfolio : portfolios)
			{
			List<Long> starterIds = collectRecipientUserIds(portfolio, true, true,
			      false, requestContext, connection);
			if (CollectionUtils.isNotEmpty(starterIds))
				{
				for (Long starterId : starterIds)
					{
					workflowsByUser.computeIfAbsent(starterId, key -> new ArrayList<>()).add(portfolio);
					}
				}
			}

		int patternId = 62;
		for (Map.Entry<Long, List<WorkflPortfolio>> entry : workflowsByUser.entrySet())
			{
			List<WorkflPortfolio> usersPortfolios = entry.getValue();
			// Names are collected into a set. Two portfolios with the same name appear once in the
			// list, while the count placeholder still counts both.
			Set<String> portfolioDescriptions = usersPortfolios.stream()
				.map(BusinessObject::getName)
				.collect(Collectors.toSet());

			SecSignID recipientId = getSecSignIdByUserId(entry.getKey(), requestContext, connection);
			if (recipientId == null)
				{
				continue;
				}

			Signer2 recipient = getRecipientByName(recipientId.getName(), requestContext, connection);
			if (StringUtil.isNullOrEmpty(recipient.getEmail()))
				{
				Logger.warn("Cannot send an email to workflow starter " + recipientId.getName()
				      + " as no email address in user's profile nor the username is an email address.");
				continue;
				}

			recipient.setHandler(RecipientData.Role.WORKFLOW_STARTER);
			int languageCode = getProfileLanguage(recipient.getProfile());

			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
			                                                   Locale.forLanguageTag(LanguageDao.getLanguageCode(languageCode)));
			String deletionDateString = format.format(deletionDate);

			Map<String, String> portfolioReplacements = new HashMap<>();
			portfolioReplacements.put("%NUMBER_DELETED_PORTFOLIOS%", String.valueOf(usersPortfolios.size()));
			portfolioReplacements.put("%DELETED_PORTFOLIOS%", CollectionUtils.join(portfolioDescriptions, ", "));
			portfolioReplacements.put("%DELETION_DATE%", deletionDateString);
			fillStarterFromId(null, recipientId, portfolioReplacements, requestContext, connection);

			Logger.info("Send email to workflow starter '" + recipientId.getName() + "' with email address '"
			      + recipient
			      + "' to inform that workflows and portfolios are going to be deleted.");

			SentEmail sentEmail = buildAndSendEmail(
				null,
				patternId,
				languageCode,
				recipient,
				null,
				null,
				null,
				null,
				portfolioReplacements,
				null,
				connection
			);

			// One history row per portfolio, all carrying the message ID of the single email sent.
			for (WorkflPortfolio workflowPortfolio : usersPortfolios)
				{
				saveEmailHistory(recipient,
				                 NotificationType.INFORM_STARTER_ABOUT_DELETION,
				                 null,
				                 recipientId.getUserIdId(),
				                 sentEmail.getMessageId(),
				                 workflowPortfolio.getId(),
				                 workflowPortfolio.getWorkflPfStepId(),
				                 requestContext,
				                 connection);
				}
			}
		}

	/**
	 * Informs the workflow starter and all workflow managers that a workflow
	 * portfolio was refused.
	 *
	 * @param   portfolio   The refused workflow portfolio.
	 * @param requestContext The request context used for the request.
	 * @param connection The database connection.
	 * @throws SQLException Thrown in case of an error.
	 * @throws ServiceException Thrown in case of an error.
	 * @throws RestException Thrown in case of an error.
	 */
	public void informManagersAboutRefusal(WorkflPortfolio portfolio,
	                                       RequestContext requestContext,
	                                       Connection connection)
	throws SQLException, ServiceException, RestException
		{
		if (portfolio == null)
			{
			return;
			}

		List<Long> recipientIds = collectRecipientUserIds(portfolio, true, true,
		      false, requestContext, connection);
		if (CollectionUtils.isEmpty(recipientIds))
			{
			Logger.warn("Couldn't find a workflow starter or any workflow managers for given portfolio.");
			Logger.warn("No mail(s) will be send.");
			return;
			}

		int patternId = 69;
		for (Long recipientId : recipientIds)
			{
			SecSignID recipientSecSignId = getSecSignIdByUserId(recipientId, requestContext, connection);
			if (recipientSecSignId == null)
				{
				continue;
				}

			Signer2 recipient = getRecipientByName(recipientSecSignId.getName(), requestContext, connection);
			if (StringUtil.isNullOrEmpty(recipient.getEmail()))
				{
				Logger.warn("Couldn't send mail to workflow manager " + recipientSecSignId.getName()
				      + ": no mail address available.");
				continue;
				}

			recipient.setHandler(RecipientData.Role.WORKFLOW_MANAGER);
			int languageCode = getProfileLanguage(recipient.getProfile());
			Map<String, String> portfolioReplacements = createPlaceholders(portfolio,
			                                                               portfolio.getWorkflPfStepId(), recipient.getName(), languageCode,
			                                                               true,
			                                                               requestContext, connection);

			Logger.info("Sending mail to workflow manager '" + recipientSecSignId.getName()
			      + "' with mail address '" + recipient.getEmail()
			      + "' to inform about refused portfolio.");

			SentEmail sentEmail = buildAndSendEmail(
				portfolio,
				patternId,
				languageCode,
				recipient,
				null,
				null,
				null,
				null,
				portfolioReplacements,
				null,
				connection
			);

			saveEmailHistory(recipient,
			                 NotificationType.WORKFLOWSTATUS_CHANGED,
			                 null,
			                 recipientSecSignId.getUserIdId(),
			                 sentEmail.getMessageId(),
			                 portfolio.getId(),
			                 portfolio.getWorkflPfStepId(),
			                 requestContext,
			                 connection);
			}
		}

	public void informManagersAboutEidMismatch(
		WorkflPortfolio portfolio,
		Map<String, String> placeholders,
		RequestContext requestContext,
		Connection connection) throws SQLException, ServiceException, RestException
		{
		if (portfolio == null)
			return;

		List<Long> recipientIds = collectRecipientUserIds(portfolio, true, true,
			false, requestContext, connection);

		if (CollectionUtils.isEmpty(recipientIds))
			{
			Logger.warn("Couldn't find a workflow starter or any workflow managers for given portfolio.");
			Logger.warn("No mail(s) will be send.");
			return;
			}

		int patternId = 70;
		for (Long recipientId : recipientIds)
			{
			SecSignID recipientSecSignId = getSecSignIdByUserId(recipientId, requestContext, connection);

			if (recipientSecSignId == null)
				continue;

			Signer2 recipient = getRecipientByName(recipientSecSignId.getName(), requestContext, connection);
			if (StringUtil.isNullOrEmpty(recipient.getEmail()))
				{
				Logger.warn("Couldn't send mail to workflow manager " + recipientSecSignId.getName()
				      + ": no mail address available.");
				continue;
				}

			recipient.setHandler(RecipientData.Role.WORKFLOW_MANAGER);
			int languageCode = getProfileLanguage(recipient.getProfile());
			Map<String, String> replacements = createPlaceholders(portfolio, portfolio.getWorkflPfStepId(),
				recipient.getName(), languageCode, true, requestContext, connection);

			// Caller placeholders are added last, so they override the default replacements with
			// the same key.
			replacements.putAll(placeholders);

			Logger.info("Sending mail to workflow manager '" + recipientSecSignId.getName()
			      + "' with mail address '" + recipient.getEmail()
			      + "' to inform about a eID name mismatch.");

			SentEmail sentEmail = buildAndSendEmail(
				portfolio,
				patternId,
				languageCode,
				recipient,
				null,
				null,
				null,
				null,
				replacements,
				null,
				connection
			);

			saveEmailHistory(recipient,
			                 NotificationType.INFORM_STARTER_ABOUT_EID_MISMATCH,
			                 null,
			                 recipientSecSignId.getUserIdId(),
			                 sentEmail.getMessageId(),
			                 portfolio.getId(),
			                 portfolio.getWorkflPfStepId(),
			                 requestContext,
			                 connection);
			}
		}

	/**
	 * Creates a callable that informs the workflow starter and the workflow
	 * managers that a workflow was created and is waiting to be started.
	 * It returns an empty callable if the given portfolio is null.
	 *
	 * @param   portfolio   The created portfolio.
	 *
	 * @return A callable sending the emails, or an empty callable if portfolio is null.
	 */
	public Callable<Void> createCreatorInformer(final WorkflPortfolio portfolio)
		{
		if (portfolio == null)
			{
			return () -> null;
			}

		// The callable opens its own context and connection. It is meant to run on a different
		// thread from the caller, and commits or rolls back on its own.
		return () ->
			{
			Connection connection = null;
			RequestContext requestContext = RequestContext.getInstance();

			try
				{
				connection = requestContext.openConnection();
				requestContext.beginRequest();
				requestContext.setAttribute(Connection.class, connection);
				requestContext.setAttribute(SecAppServerThread.class, SecAppServerThread.create());
				requestContext.setAttribute(ServerSession.class, this.appContext);

				List<Long> recipientIds = collectRecipientUserIds(portfolio, true, true,
				      false, requestContext, connection);
				if (CollectionUtils.isEmpty(recipientIds))
					{
					Logger.info("Cannot inform workflow creator and workflow manager for portfolio"
						+ " with ID '" + portfolio.getId() + ". No workflow manager set for the workflow portfolio.");
					return null;
					}

				int patternId = 64;
				for (Long recipientId : recipientIds)
					{
					SecSignID recipientSecSignId = getSecSignIdByUserId(recipientId, requestContext, connection);
					if (recipientSecSignId == null)
						{
						continue;
						}

					Signer2 recipient = getRecipientByName(recipientSecSignId.getName(), requestContext, connection);
					if (StringUtil.isNullOrEmpty(recipient.getEmail()))
						{
						Logger.warn("Cannot send an email to workflow starter " + recipientSecSignId.getName()
						      + " as no email address in user's profile nor the username is an email address.");
						continue;
						}

					if (markEmailInformed(getInformedSet("workflowStarterInform"), recipient.getEmail()))
						{
						Logger.info("Skip email address '" + recipient.getEmail() + "' of workflow starter '"
						      + recipientSecSignId.getName() + "' as the user was already informed"
						      + " that a workflow was created and is waiting to be started.");
						continue;
						}

					recipient.setHandler(RecipientData.Role.WORKFLOW_STARTER);
					int languageCode = getProfileLanguage(recipient.getProfile());
					Map<String, String> portfolioReplacements = createPlaceholders(portfolio, null,
					      recipient.getName(), languageCode, true, requestContext, connection);
					fillStarterFromId(null, recipientSecSignId, portfolioReplacements, requestContext, connection);

					Logger.info("Send email to workflow creator '" + recipientSecSignId.getName()
					      + "' with email address '" + recipient.getEmail()
					      + "' to inform that workflows and portfolios are going to be deleted.");

					// No email history is stored for this notification.
					buildAndSendEmail(
						null,
						patternId,
						languageCode,
						recipient,
						null,
						null,
						null,
						null,
						portfolioReplacements,
						null,
						connection
					);
					}

				// A single commit covers all emails of this run. Any failure rolls everything back
				// and rethrows as a RestException naming the thread.
				connection.commit();
				}
			catch (SQLException | RestException | ServiceException sqlProblem)
				{
				requestContext.rollback(connection, sqlProblem);
				throw new RestException("SignaturePortalMailer-WorkflowCreator-"
				                        + ThreadNameUtil.getThreadName(Thread.currentThread()) + " Reason: "
				                        + sqlProblem.getMessage(), sqlProblem);
				}
			finally
				{
				requestContext.releaseConnection(connection);
				}

			return null;
			};
		}

	/**
	 * Sends signer reminders to the signers of a step unless the maximum
	 * number of reminders was reached or the reminder interval has not passed.
	 *
	 * @param portfolio The portfolio whose signers should be reminded
	 * @param step The step whose signers are reminded.
	 * @param requestContext The request context.
	 * @param connection     the database connection.
	 * @throws ServiceException Thrown if the signers could not be loaded or
	 *                          reminded.
	 */
	public void sendSignerReminders(WorkflPortfolio portfolio, WorkflPfStep step,
	                                RequestContext requestContext, Connection connection)
		throws ServiceException
		{
		if (portfolio == null || step == null)
			{
			return;
			}

		WrkflPfSgnrRmdr signerReminder = loadReminder(portfolio, step.getId(), requestContext, connection);
		boolean entryExists = signerReminder != null;
		int reminderCount = 0;
		if (entryExists && signerReminder.getReminderCount() != null)
			{
			reminderCount = signerReminder.getReminderCount();
			}

		// The count limit applies only once a reminder row exists. The very first reminder is
		// always allowed, even with a maximum of zero.
		if (entryExists && reminderCount >= workflowConf.getMaxReminderCount())
			{
			return;
			}

		Date now = new GregorianCalendar().getTime();

		// The reminder is skipped while the interval since the last reminder has not passed. For
		// example, with the last reminder at 08:00 and an interval of 24 hours, nothing is sent
		// before 08:00 the next day.
		if (entryExists
			&& signerReminder.getLastReminderDate() != null
		    && now.before(DateUtils.addHours(signerReminder.getLastReminderDate(),
		                                    workflowConf.getRemindIntervalHrs())))
			{
			return;
			}

		WorkflowPfStepSignerDao signerDao = new WorkflowPfStepSignerDao(requestContext, null);
		List<WflPfStepSigner> signers;
		try
			{
			signers = signerDao.findByStepAndPortfolio(step.getId(), portfolio.getId(), connection);
			}
		catch (SQLException | SecSignerException sqle)
			{
			throw new ServiceException("Error while getting workflow signer for workflow portfolio step: " + step, sqle);
			}

		if (signers.isEmpty())
			{
			return;
			}

		for (WflPfStepSigner signer : signers)
			{
			try
				{
				ReviewTask task = new ReviewTask(signer, portfolio);
				sendSignerNotification(task, requestContext, connection);
				}
			catch (ServiceException | RestException | SQLException e)
				{
				throw new ServiceException("Error while sending reminder email to workflow signer: "
				                           + signer, e);
				}
			}

		// The new count is stored only after all signers were notified without exception. A
		// failure leaves the old count and date, so the next run tries again.
		saveReminder(portfolio, step, now, reminderCount + 1, false, entryExists, requestContext, connection);
		}

	/**
	 * Reminds the workflow starter and the workflow managers of an inactive
	 * workflow portfolio unless the maximum number of reminders was reached or
	 * the reminder interval has not passed.
	 *
	 * @param portfolio The inactive portfolio.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @throws ServiceException Thrown in case of an error.
	 * @throws SQLException Thrown in case of a database error.
	 * @throws RestException Thrown in case of an email related error.
	 */
	public void sendInactivityReminders(WorkflPortfolio portfolio, RequestContext requestContext,
	                                    Connection connection)
		throws ServiceException, SQLException, RestException
		{
		if (portfolio == null)
			{
			return;
			}
		if (SoapUtils.isTrue(portfolio.getSkipInactivityReminder()))
			{
			return;
			}

		WrkflPfSgnrRmdr reminder = loadReminder(portfolio, portfolio.getWorkflPfStepId(), requestContext, connection);
		boolean entryExists = reminder != null;
		// This assumes an existing row always has a non-null inactivity count. saveReminder
		// initialises both counters to 0 when it creates a row.
		int reminderCount = entryExists ? reminder.getInformCount().intValue() : 0;
		if (entryExists && reminderCount >= workflowConf.getMaxInformCount())
			{
			return;
			}

		Date now = new GregorianCalendar().getTime();
		if (entryExists
			&& reminder.getLastInformDate() != null
			&& now.before(DateUtils.addHours(reminder.getLastInformDate(),
			                                workflowConf.getInformIntervalHrs())))
			{
			return;
			}

		List<SecSignID> recipients = collectRecipientIds(portfolio, true, true, false, requestContext, connection);
		if (CollectionUtils.isEmpty(recipients))
			{
			// The starter's user record is loaded only for the log message. No email is sent.
			UserId starterUserId = getUserIdById(portfolio.getStartedBy(), requestContext, connection);
			if (starterUserId == null)
				{
				Logger.warn("Cannot send an email to workflow starter as the user with ID '"
				      + portfolio.getStartedBy() + "' could not be found.");
				}
			else
				{
				Logger.info("Cannot send an email to workflow starter as it is not a SecSign ID. Workflow was started by user with ID '"
				      + starterUserId + "'.");
				}
			return;
			}

		WorkflPfStep step = loadWorkflowStep(portfolio.getWorkflPfStepId(), connection);
		if (step == null)
			{
			Logger.warn("Did not find a workflow portfolio step for portfolio with ID '" + portfolio.getId()
			      + "'. Skip email reminder.");
			return;
			}

		for (SecSignID recipientId : recipients)
			{
			Signer2 recipient = getRecipientByName(recipientId.getName(), requestContext, connection);
			recipient.setHandler(RecipientData.Role.WORKFLOW_STARTER);
			if (StringUtil.isNullOrEmpty(recipient.getEmail()))
				{
				Logger.warn("Cannot send an email to workflow starter " + recipientId.getName()
				      + " as no email address in user's profile nor the username is an email address.");
				continue;
				}

			if (markEmailInformed(getInformedSet("workflowStarterInform"), recipient.getEmail()))
				{
				Logger.info("Skip email address '" + recipient + "' of workflow starter '" + recipientId.getName()
				      + "' as the user was already informed about inactive portfolios.");
				continue;
				}

			int languageId = getProfileLanguage(recipient.getProfile());
			Map<String, String> placeholders = createPlaceholders(portfolio, step.getId(),
			                                                      recipient.getName(), languageId,
			                                                      true, recipientId, requestContext, connection);
			// Both neighbour-signer blocks are always removed from inactivity emails.
			Set<String> openPlaceholders = new HashSet<>();
			openPlaceholders.add("%REMOVE_WORKFLOW_PREV_SIGNER%");
			openPlaceholders.add("%REMOVE_WORKFLOW_NEXT_SIGNER%");

			List<WflPfStepSigner> stepSigners = null;
			try
				{
				stepSigners = getStepSigners(portfolio, step.getId(), requestContext, connection);
				}
			catch (SQLException | ServiceException | RestException e)
				{
				Logger.error(e);
				}

			// The first signer of the step is shown as the waiting signer
			IdProfile signerData = null;
			String signerName = null;
			if (CollectionUtils.isNotEmpty(stepSigners))
				{
				WflPfStepSigner signer = stepSigners.get(0);
				signerName = signer.getSignerName();
				if (new SignerType(signer).isUser() && StringUtil.isNotEmpty(signerName))
					{
					signerData = getUserProfile(signerName, requestContext, connection);
					}
				}

			fillSignerPlaceholders(signerName, signerData, null, portfolio, placeholders, requestContext,
			                       connection);
			placeholders.put("DOCUMENT_NAMES", CollectionUtils.join(
				getDocumentNames(portfolio, requestContext, connection), ", "));

			Logger.info("Send email to workflow starter '" + recipientId.getName() + "' with email address '"
			      + recipient + "' to inform about inactive workflow for portfolio status "
			      + WorkflPfStatusDao.getStatusDescription(portfolio.getWorkflPfStatusId()) + '.');

			SentEmail sentEmail = buildAndSendEmail(
				portfolio,
				38,
				languageId,
				recipient,
				null,
				null,
				null,
				null,
				placeholders,
				openPlaceholders,
				connection
			);

			saveEmailHistory(recipient,
			                 NotificationType.INACTIVE_PORTFOLIOS,
			                 null,
			                 recipientId.getUserIdId(),
			                 sentEmail.getMessageId(),
			                 portfolio.getId(),
			                 step.getId(),
			                 requestContext,
			                 connection);
			}

		// Since the same row holds both counters, saveReminder writes only the fields of this
		// reminder kind. The update leaves the signer-reminder fields as they are.
		saveReminder(portfolio, step, now, reminderCount + 1, true, entryExists, requestContext, connection);
		}

	/**
	 * Loads the reminder for the given portfolio and workflow step.
	 *
	 * @param portfolio The porfolio used to query the reminder.
	 * @param stepId    The ID of the workflow step used to query the reminder.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return The reminder belonging to the portfolio and step or {@code null} if
	 * no reminder exists (yet).
	 * @throws ServiceException Thrown in case of an error.
	 */
	private static WrkflPfSgnrRmdr loadReminder(WorkflPortfolio portfolio, Long stepId,
	                                            RequestContext requestContext,
	                                            Connection connection)
	throws ServiceException
		{
		PfSignerReminderDao reminderDao = new PfSignerReminderDao(requestContext, null);
		WrkflPfSgnrRmdr modelEntry = new WrkflPfSgnrRmdr();
		modelEntry.setPortfolioId(portfolio.getId());
		modelEntry.setWorkflPfStepId(stepId);

		try
			{
			List<WrkflPfSgnrRmdr> dbSignerReminders = reminderDao.findByExample(modelEntry, connection);

			if (dbSignerReminders.isEmpty())
				{
				return null;
				}

			return dbSignerReminders.get(0);
			}
		catch (SQLException sqle)
			{
			throw new ServiceException("Error while getting signer reminder entry for workflow"
			                           + " portfolio with ID '" + portfolio.getId() + '\'', sqle);
			}
		}

	/**
	 * Saves the date and the number of the reminders sent for a portfolio step.
	 *
	 * @param portfolio         The portfolio connected to the reminder to save.
	 * @param step              The step of the reminder to save.
	 * @param now               The date of the sent reminder.
	 * @param reminderCount     The number of reminders sent.
	 * @param isInactivityEmail {@code true}, if the issued email reminder is an inactivity reminder.
	 * @param entryExists       {@code true}, if the existing DB entry is updated,
	 *                          {@code false}, if a new DB entry is created.
	 * @param requestContext The request context.
	 * @param connection        The database connection.
	 * @throws ServiceException Thrown in case of an error.
	 */
	private static void saveReminder(WorkflPortfolio portfolio, WorkflPfStep step, Date now,
	                                 int reminderCount, boolean isInactivityEmail,
	                                 boolean entryExists,
	                                 RequestContext requestContext,
	                                 Connection connection)
	throws ServiceException
		{
		PfSignerReminderDao reminderDao = new PfSignerReminderDao(requestContext, null);
		WrkflPfSgnrRmdr signerReminder = new WrkflPfSgnrRmdr();

		// Only the fields of the current reminder kind are set. The update therefore must not
		// overwrite the other kind's date and count.
		if (isInactivityEmail)
			{
			signerReminder.setLastInformDate(now);
			signerReminder.setInformCount(reminderCount);
			}
		else
			{
			signerReminder.setLastReminderDate(now);
			signerReminder.setReminderCount(reminderCount);
			}

		// Existing reminder -> update the existing one
		if (entryExists)
			{
			WrkflPfSgnrRmdr condtiton = new WrkflPfSgnrRmdr();
			condtiton.setWorkflPfStepId(step.getId());
			condtiton.setPortfolioId(portfolio.getId());
			try
				{
				reminderDao.update(signerReminder, condtiton, connection);
				}
			catch (BoException | SecSignerException | SQLException err)
				{
				throw new ServiceException("Error while updating workflow signer reminder "
				                           + "for reminder: " + signerReminder, err);
				}
			}
		// New reminder -> create a new entry in the DB
		else
			{
			signerReminder.setWorkflPfStepId(step.getId());
			signerReminder.setPortfolioId(portfolio.getId());
			// Initialize counters if these are not already initialized upon creation
			if (signerReminder.getReminderCount() == null)
				{
				signerReminder.setReminderCount(0);
				}
			if (signerReminder.getInformCount() == null)
				{
				signerReminder.setInformCount(0);
				}
			try
				{
				reminderDao.insert(signerReminder, connection);
				}
			catch (BoException | SecSignerException | SQLException err)
				{
				throw new ServiceException("Error while persisting workflow signer reminder "
				                           + "information for reminder: " + signerReminder, err);
				}
			}
		}

	/**
	 * Informs workflow starters, managers or observers about the portfolio status change.
	 *
	 * @param portfolioStatus   The new portfolio status.
	 * @param portfolio         The portfolio which status changed.
	 * @param recipientIds      The SecSign IDs of the recipients.
	 * @param recipientRole     Defines if the recipients are workflow starters,
	 *                          managers or observers.
	 * @param attachedDocuments The documents to attach, or null.
	 * @param embeddedFilesList The attached files stored in the email history.
	 * @param reason            The task holding the reason of the status change. May be null.
	 * @param requestContext The request context.
	 * @param connection        The database connection.
	 * @throws RestException    Thrown for an unknown status or an email error.
	 * @throws ServiceException Thrown in case of an error.
	 * @throws SQLException     Thrown in case of an error.
	 */
	private final void sendStatusEmailToStarters(int portfolioStatus, WorkflPortfolio portfolio,
	                                             List<SecSignID> recipientIds,
	                                             RecipientData.Role recipientRole,
	                                             ContentItemList attachedDocuments,
	                                             Set<Triple<Long, String, DocumentKind>> embeddedFilesList,
	                                             WorkflowTask reason,
	                                             RequestContext requestContext, Connection connection)
		throws RestException, ServiceException, SQLException
		{
		int emailPatternId;
		switch (portfolioStatus)
			{
			case 3:
			case 11:
				emailPatternId = 25;
				break;
			case 4:
			case 19:
				emailPatternId = 28;
				break;
			case 5:
			case 8:
			case 9:
			case 41:
				emailPatternId = 32;
				break;
			case 33:
				emailPatternId = 52;
				break;
			default:
				throw new RestException("Unknown portfolio status '" + portfolioStatus
				                        + "'. No email could be sent to the worklow starter.");
			}

		// The status is validated first, so an unknown status throws even when there are no
		// recipients.
		if (CollectionUtils.isEmpty(recipientIds))
			{
			UserId starterUserId = getUserIdById(
				portfolio.getStartedBy(), requestContext, connection);
			Logger.warn("Cannot send an email to workflow starter as it is not a SecSign ID."
			      + " Workflow was started by " + starterUserId + '.');
			return;
			}

		for (SecSignID recipientId : recipientIds)
			{
			Signer2 recipient = getRecipientByName(recipientId.getName(), requestContext, connection);
			recipient.setHandler(recipientRole);
			if (StringUtil.isNullOrEmpty(recipient.getEmail()))
				{
				Logger.warn("Cannot send an email to workflow starter " + recipientId.getName()
				      + " as no email address in user's profile nor the username is an email address.");
				continue;
				}

			if (markEmailInformed(getInformedSet("workflowStarterInform"), recipient.getEmail()))
				{
				Logger.info("Skip email address '" + recipient + "' of workflow starter '"
				      + recipientId.getName()
				      + "' as the user was already informed about the portfolio status "
				      + portfolioStatus + '.');
				continue;
				}

			int languageCode = getProfileLanguage(recipient.getProfile());
			Map<String, String> portfolioReplacements = createPlaceholders(portfolio, null,
			                                                               recipient.getName(), languageCode,
			                                                               true, recipientId, requestContext, connection);
			portfolioReplacements.put("DOCUMENT_NAMES", CollectionUtils.join(
				getDocumentNames(portfolio, requestContext, connection), ", "));
			portfolioReplacements.put("INVALIDATED_DOCUMENT_NAMES", CollectionUtils.join(
				getInvalidatedDocumentNames(portfolio, requestContext, connection), ", "));

			if (reason != null && reason.isBlank())
				{
				portfolioReplacements.put("WORKFLOW_EMAIL_REASON", reason.getValue());
				portfolioReplacements.put("WORKFLOW_SIGNER_NAME_FOR_REASON",
				                          StringUtil.nonNullOrEmpty(reason.getLabel()));
				}
			else
				{
				portfolioReplacements.put("WORKFLOW_EMAIL_REASON", "");
				portfolioReplacements.put("WORKFLOW_SIGNER_NAME_FOR_REASON", "");
				}

			Logger.info("Send email to workflow starter '" + recipientId.getName()
			      + "' with email address '" + recipient
			      + "' for portfolio status " + WorkflPfStatusDao.getStatusDescription(portfolioStatus) + '.');

			SentEmail sentEmail = buildAndSendEmail(
				portfolio,
				emailPatternId,
				languageCode,
				recipient,
				null,
				null,
				null,
				attachedDocuments,
				portfolioReplacements,
				null,
				connection
			);

			saveEmailHistory(recipient,
			                 NotificationType.WORKFLOWSTATUS_CHANGED,
			                 embeddedFilesList,
			                 recipientId.getUserIdId(),
			                 sentEmail.getMessageId(),
			                 portfolio.getId(),
			                 portfolio.getWorkflPfStepId(),
			                 requestContext,
			                 connection);
			}
		}

	/**
	 * Informs the workflow starter and the workflow managers that an approval
	 * is needed.
	 *
	 * @param portfolio The portfolio which requires an approval.
	 * @param approval  The approval required to continue the workflow. May be null.
	 * @param requestContext The request context.
	 * @param connection the database connection
	 *
	 * @throws ServiceException Thrown in case of an error.
	 * @throws RestException    Thrown in case of an error.
	 * @throws SQLException     Thrown in case of an error.
	 */
	public void informStarterAboutApproval(WorkflPortfolio portfolio, WorkflApproval approval,
	                                       RequestContext requestContext, Connection connection)
		throws ServiceException, RestException, SQLException
		{
		boolean informStarter = true;
		boolean informWorkflowManager = true;
		boolean informWorkflowObservers = false;
		List<SecSignID> recipients = collectRecipientIds(portfolio, informStarter,
		                                                 informWorkflowManager,
		                                                 informWorkflowObservers, requestContext, connection);
		if (CollectionUtils.isEmpty(recipients))
			{
			UserId starterUserId = getUserIdById(
				portfolio.getStartedBy(), requestContext, connection);
			Logger.warn("Cannot send an email to workflow starter for approval as it is"
			      + " not a SecSign ID. Workflow was started by " + starterUserId + '.');
			return;
			}

		int emailPatternId = 30;
		for (SecSignID recipientId : recipients)
			{
			Signer2 recipient = getRecipientByName(recipientId.getName(), requestContext, connection);
			recipient.setHandler(RecipientData.Role.WORKFLOW_STARTER);
			if (StringUtil.isNullOrEmpty(recipient.getEmail()))
				{
				Logger.warn("Cannot send an email to workflow starter " + recipientId.getName()
				      + " for approval as no email address in user's profile nor the username is an"
				      + " email address.");
				continue;
				}

			if (markEmailInformed(getInformedSet("workflowStarterInform"), recipient.getEmail()))
				{
				Logger.info("Skip email address '" + recipient + "' of workflow starter '" + recipientId.getName()
				      + "' as the user was already informed about something waiting for approval.");
				continue;
				}

			int approvalType = -1;
			if (approval != null && approval.getWorkflApprTypeId() != null)
				approvalType = approval.getWorkflApprTypeId().intValue();

			int languageId = getProfileLanguage(recipient.getProfile());

			Map<String, String> portfolioReplacements = createPlaceholders(portfolio, null,
			                                                               recipient.getName(), languageId,
			                                                               true, recipientId, requestContext, connection);
			portfolioReplacements.put("DOCUMENT_NAMES", CollectionUtils.join(
				getDocumentNames(portfolio, requestContext, connection), ", "));

			String approvalName = WorkflApprTypeDao.describeApprovalType(approvalType);
			portfolioReplacements.put("WORKFLOW_APPROVAL", approvalName);

			Logger.info("Send email to workflow starter '" + recipientId.getName()
			      + "' with email address '" + recipient
			      + "' for portfolio approval " + WorkflApprTypeDao.describeApprovalType(approvalType)
			      + '.');

			SentEmail sentEmail = buildAndSendEmail(
				portfolio,
				emailPatternId,
				languageId,
				recipient,
				null,
				null,
				null,
				null,
				portfolioReplacements,
				null,
				connection
			);

			saveEmailHistory(recipient,
			                 NotificationType.WORKFLOW_APPROVAL_NEEDED,
			                 null,
			                 recipientId.getUserIdId(),
			                 sentEmail.getMessageId(),
			                 portfolio.getId(),
			                 portfolio.getWorkflPfStepId(),
			                 requestContext,
			                 connection);
			}
		}

	/**
	 * Informs the workflow starter and the workflow managers that placeholders
	 * need to be set.
	 *
	 * @param   portfolio   The portfolio where information are missing.
	 * @param requestContext The request context.
	 * @param connection the database connection.
	 * @throws SQLException If informing a starter fails.
	 * @throws RestException If informing a starter fails.
	 * @throws ServiceException If informing a starter fails.
	 */
	private final void informStarterAboutPlaceholders(WorkflPortfolio portfolio,
	                                                  RequestContext requestContext,
	                                                  Connection connection)
		throws RestException, ServiceException, SQLException
		{
		boolean informStarter = true;
		boolean informWorkflowManager = true;
		boolean informWorkflowObservers = false;
		List<SecSignID> recipients = collectRecipientIds(portfolio, informStarter,
		                                                 informWorkflowManager,
		                                                 informWorkflowObservers, requestContext, connection);
		if (CollectionUtils.isEmpty(recipients))
			{
			UserId starterUserId = getUserIdById(
				portfolio.getStartedBy(), requestContext, connection);
			Logger.warn("Cannot send an email to workflow starter to inform that placeholder"
			      + " needs to be set. Workflow was started by "
			      + starterUserId + '.');
			return;
			}

		int emailPatternId = 39;
		for (SecSignID recipientId : recipients)
			{
			Signer2 recipient = getRecipientByName(recipientId.getName(), requestContext, connection);
			recipient.setHandler(RecipientData.Role.WORKFLOW_STARTER);
			if (StringUtil.isNullOrEmpty(recipient.getEmail()))
				{
				Logger.warn("Cannot send an email to workflow starter " + recipientId.getName()
				      + " as no email address in user's profile nor the username is an email address.");
				continue;
				}

			if (markEmailInformed(getInformedSet("workflowStarterInform"), recipient.getEmail()))
				{
				Logger.info("Skip email address '" + recipient + "' of workflow starter '"
				      + recipientId.getName()
				      + "' as the user was already informed that placeholder need to be set.");
				continue;
				}

			int languageCode = getProfileLanguage(recipient.getProfile());

			Map<String, String> portfolioReplacements = createPlaceholders(portfolio, null,
			                                                               recipient.getName(), languageCode,
			                                                               true, recipientId, requestContext, connection);

			portfolioReplacements.put("DOCUMENT_NAMES", CollectionUtils.join(
				getDocumentNames(portfolio, requestContext, connection), ", "));
			portfolioReplacements.put("INVALIDATED_DOCUMENT_NAMES", CollectionUtils.join(
				getInvalidatedDocumentNames(portfolio, requestContext, connection), ", "));

			Logger.info("Send email to workflow starter '" + recipientId.getName()
			      + "' with email address '" + recipient
			      + "' to inform that placeholder need to be set.");

			SentEmail sentEmail = buildAndSendEmail(
				portfolio,
				emailPatternId,
				languageCode,
				recipient,
				null,
				null,
				null,
				null,
				portfolioReplacements,
				null,
				connection
			);

			saveEmailHistory(recipient,
			                 NotificationType.WAITING_FOR_PLACEHOLDERS,
			                 null,
			                 recipientId.getUserIdId(),
			                 sentEmail.getMessageId(),
			                 portfolio.getId(),
			                 portfolio.getWorkflPfStepId(),
			                 requestContext,
			                 connection);
			}
		}

	/**
	 * Sends an email to an external workflow signer that the workflow status has changed.
	 *
	 * @param portfolioStatus   The new portfolio status.
	 * @param signer            The external signer.
	 * @param attachedDocuments The documents to attach, or null.
	 * @param portfolio         The workflow portfolio.
	 * @param filesList         The attached files stored in the email history.
	 * @param reason            The task holding the reason of the status change. May be null.
	 * @param requestContext The request context.
	 * @param connection the database connection.
	 *
	 * @throws RestException  If any email related error occurred.
	 * @throws ServiceException If any other error occurred.
	 * @throws SQLException If a database error occurs.
	 */
	private final void sendStatusEmailToExternalSigner(int portfolioStatus,
	                                                   WflPfStepSigner signer,
	                                                   ContentItemList attachedDocuments,
	                                                   WorkflPortfolio portfolio,
	                                                   Set<Triple<Long, String, DocumentKind>> filesList,
	                                                   WorkflowTask reason,
	                                                   RequestContext requestContext,
	                                                   Connection connection)
		throws RestException, ServiceException, SQLException
		{
		Signer2 recipient = recipientFromSigner(signer);
		if (StringUtil.isNullOrEmpty(recipient.getEmail()))
			{
			Logger.warn("Cannot send an email to external user '" + signer.toDetailString(true)
			      + "' as no email address was specified.");
			return;
			}

		if (markEmailInformed(getInformedSet("portfolioStatusExternal"), recipient.getEmail()))
			{
			Logger.info("Skip email address '" + recipient + "' of workflow step signer '"
			      + signer.toDetailString(false) + "' as the user was already informed about the finished portfolio.");
			return;
			}
		recipient.setHandler(RecipientData.Role.EXTERN_SIGNER);

		int patternId = getStatusTemplateId(portfolioStatus);
		int languageId = workflowConf.getExtMailLanguageId() != null
			? Integer.parseInt(workflowConf.getExtMailLanguageId())
			: -1;
		Map<String, String> placeholders = createPlaceholders(portfolio, signer.getWorkflPfStepId(),
			recipient.getName(), languageId,
			false, requestContext, connection);
		fillSignerPlaceholders(recipient.getEmail(), null, signer, portfolio, placeholders, requestContext,
		                       connection);

		placeholders.put("DOCUMENT_NAMES", CollectionUtils.join(
			getVisibleDocumentNamesForUser(portfolio, signer.getWorkflPfStepId(), true, false,
			                               requestContext, connection), ", "));
		placeholders.put("INVALIDATED_DOCUMENT_NAMES", CollectionUtils.join(
			getInvalidatedDocumentNames(portfolio, requestContext, connection), ", "));

		if (reason != null && reason.isBlank())
			{
			placeholders.put("WORKFLOW_EMAIL_REASON", reason.getValue());
			placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", StringUtil.nonNullOrEmpty(reason.getLabel()));
			}
		else
			{
			placeholders.put("WORKFLOW_EMAIL_REASON", "");
			placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", "");
			}

		Logger.info("Send email to external user '" + recipient + "' for portfolio status "
		      + WorkflPfStatusDao.getStatusDescription(portfolioStatus) + '.');

		SentEmail sentEmail = buildAndSendEmail(
			portfolio,
			patternId,
			languageId,
			recipient,
			null,
			null,
			null,
			attachedDocuments,
			placeholders,
			null,
			connection
		);

		saveEmailHistory(recipient,
		                 NotificationType.WORKFLOWSTATUS_CHANGED,
		                 filesList,
		                 signer.getUserIdId(),
		                 sentEmail.getMessageId(),
		                 portfolio.getId(),
		                 signer.getWorkflPfStepId(),
		                 requestContext,
		                 connection
		                );
		}

	/**
	 * Fills all placeholders containing informations about the workflow signer.
	 *
	 * @param userName   The workflow signer as user name, usually an email address.
	 * @param informedSecSignID The signer's profile. Optional.
	 * @param signer     The signer, used if no profile is given. Optional.
	 * @param portfolio  The workflow portfolio.
	 * @param globalEmailData     The placeholders of the email. Updated by this method.
	 * @param requestContext The request context.
	 * @param connection the database connection.
	 *
	 * @throws SQLException If a database error occurs.
	 * @throws ServiceException If the email address could not be checked.
	 */
	public void fillSignerPlaceholders(
		String userName,
		IdProfile informedSecSignID,
		WflPfStepSigner signer,
		WorkflPortfolio portfolio,
		Map<String, String> globalEmailData,
		RequestContext requestContext,
		Connection connection)
		throws SQLException, ServiceException
		{
		Signer2 recipient = informedSecSignID != null
			? getRecipientFromProfile(userName, informedSecSignID, null)
			: recipientFromSigner(signer);

		recipient.setName(userName);

		globalEmailData.put("WORKLOW_SIGNER_NAME", EmailPatternUtils.getDisplayName(recipient, connection));
		// The same name fills both the external address and the SecSign ID tags. For external
		// signers the caller passes the email address here.
		globalEmailData.put("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS", userName);
		globalEmailData.put("WORKLOW_SIGNER_SECSIGNID", userName);

		if (informedSecSignID != null)
			{
			globalEmailData.put("WORKLOW_SIGNER_FIRSTNAME", informedSecSignID.getFirstName());
			globalEmailData.put("WORKLOW_SIGNER_LASTNAME", informedSecSignID.getLastName());
			globalEmailData.put("WORKLOW_SIGNER_TITLE", informedSecSignID.getTitle());
			}
		else if (signer != null)
			{
			globalEmailData.put("WORKLOW_SIGNER_FIRSTNAME", signer.getSignerFirstName());
			globalEmailData.put("WORKLOW_SIGNER_LASTNAME", signer.getSignerLastName());
			globalEmailData.put("WORKLOW_SIGNER_TITLE", signer.getSignerTitle());
			}
		// Fallback if no user data is available
		else if (userName != null)
			{
			globalEmailData.put("WORKLOW_SIGNER_FIRSTNAME", "");
			globalEmailData.put("WORKLOW_SIGNER_LASTNAME", userName);
			globalEmailData.put("WORKLOW_SIGNER_TITLE", "");
			}
		else
			{
			globalEmailData.put("WORKLOW_SIGNER_FIRSTNAME", "");
			globalEmailData.put("WORKLOW_SIGNER_LASTNAME", "");
			globalEmailData.put("WORKLOW_SIGNER_TITLE", "");
			}
		}

	/**
	 * Fills the placeholders of the previous and the next signer, if enabled
	 * in the workflow configuration. Placeholders that cannot be filled are
	 * added to the placeholders to remove.
	 *
	 * @param userName The workflow signer as user name.
	 * @param portfolio The portfolio the signer belongs to.
	 * @param signerStepId The ID of the signer's workflow step.
	 * @param globalEmailData The placeholder map to fill.
	 * @param initialDocList The placeholders to remove from the email.
	 * @param requestContext The request context.
	 * @param connection the database connection
	 *
	 * @throws ServiceException If a neighbour signer could not be resolved.
	 * @throws SQLException If a database error occurs.
	 */
	public void fillRemovedSignerPlaceholders(
		String userName,
		WorkflPortfolio portfolio,
		Long signerStepId,
		Map<String, String> globalEmailData,
		Collection<String> initialDocList,
		RequestContext requestContext, Connection connection)
		throws ServiceException, SQLException
		{
		boolean neighbourSignerInfo;
		try
			{
			neighbourSignerInfo = workflowConf.isNeighbourSignerInfoEnabled();
			}
		catch (SecSignerException e)
			{
			throw new ServiceException("Cannot read the workflow setting for the neighbour signer info: " + e.getMessage(), e);
			}
		if (neighbourSignerInfo)
			{
			// When neighbour info is enabled, the removal tags are emptied and only the blocks
			// whose signers are missing get removed. Lookup errors are logged and count as
			// missing.
			globalEmailData.put("REMOVE_WORKFLOW_PREV_SIGNER", "");
			globalEmailData.put("REMOVE_WORKFLOW_NEXT_SIGNER", "");

			List<WflPfStepSigner> signers = null;
			try
				{
				signers = getPrevStepSigners(portfolio, signerStepId, requestContext, connection);
				}
			catch (SQLException | ServiceException | RestException e)
				{
				Logger.error(e);
				}
			if (CollectionUtils.isEmpty(signers))
				{
				initialDocList.add("%REMOVE_WORKFLOW_PREV_SIGNER%");
				}
			else
				{
				fillNeighbourSignerPlaceholders(true, signers.get(0), globalEmailData,
				                                requestContext, connection);
				}

			List<WflPfStepSigner> nextSigners = null;
			try
				{
				nextSigners = getNextStepSigners(portfolio, signerStepId, requestContext, connection);
				}
			catch (SQLException | ServiceException | RestException e)
				{
				Logger.error(e);
				}
			if (CollectionUtils.isEmpty(nextSigners))
				{
				initialDocList.add("%REMOVE_WORKFLOW_NEXT_SIGNER%");
				}
			else
				{
				fillNeighbourSignerPlaceholders(false, nextSigners.get(0), globalEmailData,
				                                requestContext, connection);
				}
			}
		else
			{
			initialDocList.add("%REMOVE_WORKFLOW_PREV_SIGNER%");
			initialDocList.add("%REMOVE_WORKFLOW_NEXT_SIGNER%");
			}
		}

	/**
	 * Fills the placeholder containing the name of the delegated workflow signer.
	 *
	 * @param recipient     The delegated signer.
	 * @param stepHolder    The delegation data.
	 * @param globalEmailData     The placeholders of the email. Updated by this method.
	 * @param connection    The database connection.
	 */
	private static void fillDelegatedSigner(Signer2 recipient, StepHolder stepHolder, Map<String, String> globalEmailData, Connection connection)
		{
		globalEmailData.put("WORKFLOW_SIGNER_DELEGATED_NAME", EmailPatternUtils.getDisplayName(recipient, connection));
		}

	/**
	 * Fills all placeholders containing informations about the workflow starter
	 * of the portfolio.
	 *
	 * @param portfolio  The workflow portfolio.
	 * @param globalEmailData     The placeholders of the email. Updated by this method.
	 * @param requestContext The request context.
	 * @param connection the database connection
	 *
	 * @throws SQLException If a database error occurs.
	 * @throws ServiceException If the starter could not be resolved.
	 */
	private final void fillStarterFromPortfolio(WorkflPortfolio portfolio, Map<String, String> globalEmailData,
	                                            RequestContext requestContext,
	                                            Connection connection)
		throws SQLException, ServiceException
		{
		fillStarterFromId(portfolio, getStarterSecSignId(portfolio, requestContext, connection), globalEmailData,
		                  requestContext, connection);
		}

	/**
	 * Fills all placeholders containing informations about the workflow starter.
	 *
	 * @param portfolio  The workflow portfolio. Used if no starter is given.
	 * @param starterId  The SecSign ID of the starter. May be null.
	 * @param globalEmailData     The placeholders of the email. Updated by this method.
	 * @param requestContext The request context.
	 * @param connection the database connection
	 *
	 * @throws SQLException If a database error occurs.
	 * @throws ServiceException If the starter could not be resolved.
	 */
	private final void fillStarterFromId(
		WorkflPortfolio portfolio,
		SecSignID starterId,
		Map<String, String> globalEmailData,
		RequestContext requestContext,
		Connection connection)
		throws SQLException, ServiceException
		{
		if (starterId != null)
			{
			IdProfile starterUserData = getUserProfile(starterId.getName(), requestContext, connection);

			globalEmailData.put("WORKFLOW_STARTER_FIRSTNAME", starterUserData.getFirstName());
			globalEmailData.put("WORKFLOW_STARTER_LASTNAME", starterUserData.getLastName());
			globalEmailData.put("WORKFLOW_STARTER_SECSIGNID", starterId.getName());
			globalEmailData.put("WORKFLOW_STARTER_NAME", EmailPatternUtils.getDisplayName(getRecipientFromProfile(starterId.getName(), starterUserData, connection), connection));
			}
		else
			{
			globalEmailData.put("WORKFLOW_STARTER_FIRSTNAME", "");
			globalEmailData.put("WORKFLOW_STARTER_LASTNAME", "");
			UserId userId = getUserIdById(portfolio.getStartedBy(), requestContext, connection);
			if (userId == null)
				{
				globalEmailData.put("WORKFLOW_STARTER_SECSIGNID", "");
				globalEmailData.put("WORKFLOW_STARTER_NAME", "");
				}
			else
				{
				Logger.info("Workflow portfolio started by " + userId + '.');

				String str = userId.getName();
				globalEmailData.put("WORKFLOW_STARTER_SECSIGNID", str);
				globalEmailData.put("WORKFLOW_STARTER_NAME", str);
				}
			}
		}

	/**
	 * Sends an email to an internal workflow signer that the workflow status has changed.
	 *
	 * @param portfolioStatus   The new portfolio status.
	 * @param signer            The workflow step signer.
	 * @param userDataId        The SecSign ID of the signer. Null for email addresses.
	 * @param userData          User data of the signer.
	 * @param attachedDocuments The documents to attach, or null.
	 * @param portfolio         The workflow portfolio.
	 * @param filesList         The attached files stored in the email history.
	 * @param reason            The task holding the reason of the status change. May be null.
	 * @param requestContext The request context.
	 * @param connection        The database connection.
	 *
	 * @throws RestException    If any email related error occurred.
	 * @throws ServiceException If any other error occurred.
	 * @throws SQLException     If a database error occurs.
	 */
	private final void sendStatusEmailToSigner(
		int portfolioStatus,
		WflPfStepSigner signer,
		SecSignID userDataId,
		IdProfile userData,
		ContentItemList attachedDocuments,
		WorkflPortfolio portfolio,
		Set<Triple<Long, String, DocumentKind>> filesList,
		WorkflowTask reason,
		RequestContext requestContext,
		Connection connection
	)
		throws RestException, ServiceException, SQLException
		{
		String userName = null;
		if (userDataId != null)
			{
			userName = userDataId.getName();
			}
		else if (!StringUtil.isNullOrEmpty(signer.getSignerName()))
			{
			userName = signer.getSignerName();
			}

		Signer2 recipient = getRecipientFromProfile(userName, userData, connection);
		recipient.setHandler(RecipientData.Role.SIGNER);
		if (StringUtil.isNullOrEmpty(recipient.getEmail()))
			{
			Logger.info("Did not find an email address for workflow step signer '"
			      + signer.toDetailString(false) + "'.");
			return;
			}

		if (markEmailInformed(getInformedSet("portfolioStatusSigner"), recipient.getEmail()))
			{
			Logger.info("Skip email address '" + recipient + "' of workflow step signer '"
			      + signer.toDetailString(false) + "' as the user was already informed about the finished portfolio.");
			return;
			}

		int patternId;
		switch (portfolioStatus)
			{
			case 4:
			case 19:
				patternId = 27;
				break;
			case 5:
				patternId = 31;
				break;
			case 33:
				patternId = 51;
				break;
			default:
				// Any status not listed here, including the finish statuses, uses the default
				// signer pattern.
				patternId = 24;
				break;
			}

		// This assumes the signer's step still exists, because the step is dereferenced without a
		// null check.
		WorkflPfStep signStep = loadWorkflowStep(signer.getWorkflPfStepId(), connection);
		int languageId = getProfileLanguage(userData);
		Map<String, String> placeholders = createPlaceholders(portfolio, signStep.getId(),
			recipient.getName(), languageId,
			false, requestContext, connection);
		placeholders.put("DOCUMENT_NAMES", CollectionUtils.join(
			getVisibleDocumentNamesForUser(portfolio, signStep.getId(), true, false,
			                               requestContext, connection), ", "));
		placeholders.put("INVALIDATED_DOCUMENT_NAMES", CollectionUtils.join(
			getDocumentNamesForStep(portfolio, signStep.getId(), true, false,
			                        requestContext, connection), ", "));

		if (reason != null && reason.isBlank())
			{
			placeholders.put("WORKFLOW_EMAIL_REASON", reason.getValue());
			placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", StringUtil.nonNullOrEmpty(reason.getLabel()));
			}
		else
			{
			placeholders.put("WORKFLOW_EMAIL_REASON", "");
			placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", "");
			}

		fillSignerPlaceholders(userName, userData, signer, portfolio, placeholders, requestContext,
		                       connection);

		Logger.info("Send email to workflow step signer '" + userName + "' with email address '"
		      + recipient + "' for portfolio with ID '" + portfolio.getId() + "' with status "
		      + WorkflPfStatusDao.getStatusDescription(portfolioStatus) + '.');

		SentEmail sentEmail = buildAndSendEmail(portfolio,
		 patternId,
		 languageId,
		 recipient,
		 null,
		 null,
		 null,
		 attachedDocuments,
		 placeholders,
		 null,
		 connection
		);

		Long userId = userDataId != null
			? userDataId.getUserIdId()
			: signer.getUserIdId();
		// The history row records the portfolio's current step, not the signer's step.
		saveEmailHistory(recipient,
		                 NotificationType.WORKFLOWSTATUS_CHANGED,
		                 filesList,
		                 userId,
		                 sentEmail.getMessageId(),
		                 portfolio.getId(),
		                 portfolio.getWorkflPfStepId(),
		                 requestContext,
		                 connection
		                );
		}

	/**
	 * Resolves a portfolio status to the pattern ID of the email to an external user.
	 *
	 * @param portfolioStatus The portfolio status.
	 * @return The pattern ID matching the portfolio status.
	 */
	private static int getStatusTemplateId(int portfolioStatus)
		{
		switch (portfolioStatus)
			{
			case 4:
			case 19:
				return 29;
			case 33:
				return 53;
			default:
				return 26;
			}
		}

	/**
	 * Sends an email to an external workflow signer with a link to download the portfolio.
	 *
	 * @param signer           The external signer.
	 * @param portfolio        The workflow portfolio.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 *
	 * @throws ServiceException If any error in the workflow occurs.
	 * @throws RestException   Any email related error.
	 * @throws SQLException If a database error occurs.
	 */
	private final void sendDownloadLinkToExternal(
		WflPfStepSigner signer,
		WorkflPortfolio portfolio,
		RequestContext requestContext, Connection connection)
		throws ServiceException, RestException, SQLException
		{
		Signer2 recipient = recipientFromSigner(signer);
		if (StringUtil.isNullOrEmpty(recipient.getEmail()))
			{
			Logger.warn("Cannot send an email to external workflow signer " + signer
			      + " with download link as no email address in user's profile nor the username is an"
			      + " email address.");
			return;
			}

		recipient.setHandler(RecipientData.Role.EXTERN_SIGNER);

		int emailPatternId = getStatusTemplateId(portfolio.getWorkflPfStatusId());
		int languageId = workflowConf.getExtMailLanguageId() != null
			? Integer.parseInt(workflowConf.getExtMailLanguageId())
			: -1;
		// The external session secret is obtained before the link is built, and the download URL
		// carries that secret.
		String extUserSecret = ExternalSession.upgradeSecret(signer, requestContext, connection);
		Map<String, String> portfolioReplacements = createPlaceholders(portfolio, signer.getWorkflPfStepId(),
			recipient.getName(), languageId,
			false, requestContext, connection);

		portfolioReplacements.put("DOWNLOAD_PORTFOLIO_LINK", UrlBuilder.buildUrl(tenantId,
			"/rest/signatureportal/v1/ui/SignatureDownload/",
			extUserSecret));
		portfolioReplacements.put("DOWNLOAD_PF_LINK_LIFE",
		                          workflowConf.getExternalDownloadLinkLife().toString());

		fillSignerPlaceholders(recipient.getEmail(), null, signer, portfolio, portfolioReplacements, requestContext,
		   connection);
		Logger.info("Send mail to external user '" + recipient + "' with download link"
		      + " for portfolio " + portfolio.getId() + '.');

		SentEmail sentEmail = buildAndSendEmail(portfolio,
		 emailPatternId,
		 languageId,
		 recipient,
		 null,
		 null,
		 null,
		 null,
		 portfolioReplacements,
		 null,
		 connection
		);

		saveEmailHistory(recipient,
		                 NotificationType.INFORM_EXTERNAL_ABOUT_DOWNLOAD,
		                 null,
		                 signer.getUserIdId(),
		                 sentEmail.getMessageId(),
		                 portfolio.getId(),
		                 signer.getWorkflPfStepId(),
		                 requestContext,
		                 connection
		                );
		}

	/**
	 * Sends an email to an external workflow signer that her or his part of the workflow
	 * portfolio is waiting to be signed.
	 *
	 * @param signer            The external signer.
	 * @param portfolio The workflow portfolio.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 *
	 * @throws ServiceException If any error in the workflow occurs.
	 * @throws RestException  If any email related error occurred.
	 * @throws SQLException If a database error occurs.
	 */
	private final void informExternalAboutSigning(
		WflPfStepSigner signer,
		WorkflPortfolio portfolio,
		RequestContext requestContext, Connection connection)
		throws ServiceException, RestException, SQLException
		{
		Signer2 recipient = recipientFromSigner(signer);
		recipient.setHandler(RecipientData.Role.EXTERN_SIGNER);
		if (StringUtil.isNullOrEmpty(recipient.getEmail()))
			{
			Logger.warn("Cannot send an email to external workflow signer " + signer
			      + " to inform about signing as no email address in user's profile nor the username"
			      + " is an email address.");
			return;
			}
		String sender = signer.getMailsender();
		String subject = signer.getMailsubject();
		String text = signer.getMailtext();
		int languageId = LanguageDao.getLanguageId(signer.getMailLanguage());
		if (languageId == 0)
			{
			languageId = workflowConf.getExtMailLanguageId() != null
				? Integer.parseInt(workflowConf.getExtMailLanguageId())
				: -1;
			}
		Map<String, String> portfolioReplacements = createPlaceholders(portfolio, signer.getWorkflPfStepId(),
			recipient.getName(), languageId,
			false, requestContext, connection);
		fillSignerPlaceholders(recipient.getEmail(), null, signer, portfolio, portfolioReplacements,
		                       requestContext, connection);
		portfolioReplacements.put("DOCUMENT_NAMES", CollectionUtils.join(
			getVisibleDocumentNamesForUser(portfolio, signer.getWorkflPfStepId(), true, false,
			                               requestContext, connection), ", "));

		// The editor link for an external signer is built on the session secret obtained just
		// before it.
		String extUserSecret = ExternalSession.upgradeSecret(signer, requestContext, connection);
		String signatureUrl = SignatureEditorPage.buildEditorUrl(tenantId, extUserSecret, null);
		portfolioReplacements.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL", signatureUrl);

		SentEmail sentEmail = buildAndSendEmail(portfolio,
		 18,
		 languageId,
		 recipient,
		 subject,
		 sender,
		 text,
		 null,
		 portfolioReplacements,
		 null,
		 connection
		);

		saveEmailHistory(recipient,
		                 NotificationType.INFORM_EXTERNAL_SIGNATURE,
		                 null,
		                 signer.getUserIdId(),
		                 sentEmail.getMessageId(),
		                 portfolio.getId(),
		                 portfolio.getWorkflPfStepId(),
		                 requestContext,
		                 connection
		                );
		}

	/**
	 * Sends an email to an external workflow signer that the sign task was
	 * delegated to her or him.
	 *
	 * @param signer           The external signer.
	 * @param portfolio        The workflow portfolio.
	 * @param stepHolder       The delegation data.
	 * @param requestContext The request context.
	 * @param connection the database connection
	 *
	 * @throws ServiceException If any error in the workflow occurs.
	 * @throws RestException If any email related error occurred.
	 * @throws SQLException If a database error occurs.
	 */
	private final void informExternalAboutDelegation(
		WflPfStepSigner signer,
		WorkflPortfolio portfolio,
		StepHolder stepHolder,
		RequestContext requestContext, Connection connection)
		throws ServiceException, RestException, SQLException
		{
		Signer2 recipient = recipientFromSigner(signer);
		recipient.setHandler(RecipientData.Role.EXTERN_SIGNER);
		if (StringUtil.isNullOrEmpty(recipient.getEmail()))
			{
			Logger.warn("Cannot send an email to external user '" + signer.toDetailString(true)
			      + "' to inform that she or he was delegated as no email address was specified.");
			return;
			}

		if (markEmailInformed(getInformedSet("delegationExtern"), recipient.getEmail()))
			{
			Logger.info("Skip email address '" + recipient + "' of workflow step signer '"
			      + signer.toDetailString(false) + "' as the user was already informed about the delegation.");
			return;
			}

		int languageId = workflowConf.getExtMailLanguageId() != null
			? Integer.parseInt(workflowConf.getExtMailLanguageId())
			: -1;
		Map<String, String> portfolioReplacements = createPlaceholders(portfolio, signer.getWorkflPfStepId(),
			recipient.getName(), languageId,
			false, requestContext, connection);

		fillDelegatedSigner(recipient, stepHolder, portfolioReplacements, connection);
		fillSignerPlaceholders(recipient.getEmail(), null, signer, portfolio, portfolioReplacements,
		                       requestContext, connection);

		portfolioReplacements.put("DOCUMENT_NAMES", CollectionUtils.join(
			getVisibleDocumentNamesForUser(portfolio, signer.getWorkflPfStepId(), true, false,
			                               requestContext, connection), ", "));

		SentEmail sentEmail = buildAndSendEmail(
			portfolio,
			35,
			languageId,
			recipient,
			null,
			null,
			null,
			null,
			portfolioReplacements,
			null,
			connection
		);

		saveEmailHistory(recipient,
		                 NotificationType.INFORM_EXTERNAL_ABOUT_DELEGATION,
		                 null,
		                 signer.getUserIdId(),
		                 sentEmail.getMessageId(),
		                 portfolio.getId(),
		                 signer.getWorkflPfStepId(),
		                 requestContext,
		                 connection
		                );
		}

	/**
	 * Sends an email to an external workflow signer to remind her or him of
	 * the sign task.
	 *
	 * @param signer           The external signer.
	 * @param portfolio        The workflow portfolio.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 *
	 * @throws ServiceException If any error in the workflow occurs.
	 * @throws RestException If any email related error occurred.
	 * @throws SQLException If a database error occurs.
	 */
	private final void remindExternalSigner(WflPfStepSigner signer,
	                                        WorkflPortfolio portfolio,
	                                        RequestContext requestContext,
	                                        Connection connection)
		throws ServiceException, RestException, SQLException
		{
		Signer2 recipient = recipientFromSigner(signer);
		recipient.setHandler(RecipientData.Role.EXTERN_SIGNER);
		String emailAddress = recipient.getEmail();
		if (StringUtil.isNullOrEmpty(emailAddress))
			{
			Logger.warn("Cannot send an email to external user '" + signer.toDetailString(true)
			      + "' to remind that she or he is requested a signature as no email address was specified.");
			return;
			}
		String sender = signer.getMailsender();
		String subject = signer.getMailsubject();
		String text = signer.getMailtext();
		int languageId = LanguageDao.getLanguageId(signer.getMailLanguage());

		// The language is resolved before the informed check only to avoid doing it twice. A
		// skipped address still returns before any placeholders are built.
		if (markEmailInformed(getInformedSet("signerReminderAndEditing"), emailAddress))
			{
			Logger.info("Skip email address '" + emailAddress + "' of workflow step signer '"
			      + signer.toDetailString(false) + "' as the user was already informed to sign.");
			return;
			}

		if (languageId == 0)
			{
			languageId = workflowConf.getExtMailLanguageId() != null
				? Integer.parseInt(workflowConf.getExtMailLanguageId())
				: -1;
			}

		Map<String, String> portfolioReplacements = createPlaceholders(portfolio, signer.getWorkflPfStepId(),
		   recipient.getName(), languageId,
			false, requestContext, connection);
		fillSignerPlaceholders(emailAddress, null, signer, portfolio, portfolioReplacements,
		                       requestContext, connection);
		portfolioReplacements.put("DOCUMENT_NAMES", CollectionUtils.join(
			getVisibleDocumentNamesForUser(portfolio, signer.getWorkflPfStepId(), true, false,
			                               requestContext, connection), ", "));

		String extUserSecret = ExternalSession.upgradeSecret(signer, requestContext, connection);
		String signatureUrl = SignatureEditorPage.buildEditorUrl(tenantId, extUserSecret, null);
		portfolioReplacements.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL", signatureUrl);

		SentEmail sentEmail = buildAndSendEmail(portfolio,
		 37,
		 languageId,
		 recipient,
		 subject,
		 sender,
		 text,
		 null,
		 portfolioReplacements,
		 null,
		 connection
		);

		saveEmailHistory(recipient,
		                 NotificationType.REMIND_EXTERNAL_SIGNATURE,
		                 null,
		                 signer.getUserIdId(),
		                 sentEmail.getMessageId(),
		                 portfolio.getId(),
		                 portfolio.getWorkflPfStepId(),
		                 requestContext,
		                 connection
		                );
		}

	/**
	 * Creates a callable that informs the signers of the notifications about
	 * their tasks and informs the workflow starters if placeholder signers of
	 * a step need to be set.
	 *
	 * @param   notifications   The signers to inform. If the list is empty,
	 *                          an empty callable is returned.
	 *
	 * @return  The callable sending the emails.
	 */
	public Callable<Void> createSignerInformer(final List<BasicTask> notifications)
		{
		if (CollectionUtils.isEmpty(notifications))
			{
			return () -> null;
			}

		return () ->
			{
			Connection connection = null;
			RequestContext requestContext = RequestContext.getInstance();
			try
				{
				connection = requestContext.openConnection();
				requestContext.beginRequest();
				requestContext.setAttribute(Connection.class, connection);
				requestContext.setAttribute(SecAppServerThread.class, SecAppServerThread.create());
				requestContext.setAttribute(ServerSession.class, this.appContext);

				Map<Long, List<BasicTask>> startedPfs = new HashMap<>();
				for (BasicTask signatureTask : notifications)
					{
					WorkflPortfolio portfolio = signatureTask.getPortfolio();
					WflPfStepSigner nextSigner = (WflPfStepSigner) signatureTask.getSigner();
					SignerType signerCheck = new SignerType(nextSigner);

					// Collect placeholder signers per step
					if (nextSigner.getIsPlaceholder())
						{
						startedPfs.computeIfAbsent(nextSigner.getWorkflPfStepId(), stepId -> new ArrayList<>())
							.add(signatureTask);
						if (signerCheck.isPlaceholder())
							{
							continue;
							}
						}

					// New tasks go through informSigner so the informSignerAtEnd option is
					// checked. Other tasks are dispatched directly.
					if (signatureTask.isNewTask())
						{
						informSigner(nextSigner, portfolio, requestContext, connection);
						continue;
						}

					sendSignerNotification(signatureTask, requestContext, connection);
					}

				// Inform the workflow starter once per step whose signers all need to be set
				for (List<BasicTask> notificationsPerStep : startedPfs.values())
					{
					// The starter is asked to set placeholders only when no signer of the step can
					// be emailed. This happens once per step, using the first notification's
					// portfolio.
					if (notificationsPerStep.stream()
						.allMatch(pair -> new SignerType((WflPfStepSigner) pair.getSigner())
							.isPlaceholder()))
						{
						informStarterAboutPlaceholders(
							notificationsPerStep.get(0).getPortfolio(), requestContext, connection);
						}
					}

				connection.commit();
				}
			catch (SQLException | RestException | ServiceException sqlProblem)
				{
				requestContext.rollback(connection, sqlProblem);
				throw new RestException("SignaturePortalMailer-SignerInformer-"
				                        + ThreadNameUtil.getThreadName(Thread.currentThread()) + " Reason: "
				                        + sqlProblem.getMessage(), sqlProblem);
				}
			finally
				{
				requestContext.releaseConnection(connection);
				}

			return null;
			};
		}

	/**
	 * Creates a callable that informs the signers, the workflow starter, the
	 * workflow managers and the workflow observers about the portfolio status
	 * change, depending on the workflow configuration.
	 *
	 * @param portfolio The portfolio which status changed.
	 * @param step   The workflow step whose web forms are attached.
	 * @param task   The task describing the new portfolio status and the reason.
	 *
	 * @return A callable sending the emails.
	 */
	public Callable<Void> createPortfolioStatusInformer(final WorkflPortfolio portfolio,
	                                                    final WorkflPfStep step,
	                                                    final WorkflowTask task)
		{
		return () ->
			{
			Connection connection = null;
			RequestContext requestContext = RequestContext.getInstance();
			try
				{
				connection = requestContext.openConnection();
				requestContext.beginRequest();
				requestContext.setAttribute(Connection.class, connection);
				requestContext.setAttribute(SecAppServerThread.class, SecAppServerThread.create());
				requestContext.setAttribute(ServerSession.class, this.appContext);

				int portfolioStatus = task.getType();
				PortfolioSizeTracker sizeTracker = new PortfolioSizeTracker(portfolio, connection);

				boolean finished = false;
				boolean allSigners = true;
				// This flag stays false only for the statuses that read the finish settings. Only
				// then is a signer's informSignerAtEnd option consulted further down.
				boolean skipCurrentStepSigners = false;

				PortfolioDownloads.ProcessStatus portfolioStatusEnum
					= PortfolioDownloads.ProcessStatus.fromStatusCode(portfolioStatus);

				// Download flags: bit 1 for signers, bit 2 for external signers,
				// bits 4, 8 and 16 for starter, managers and observers
				int documentFlags;
				int signatureFlags;
				int reportFlags;
				int protocolFlags;
				boolean informSigners;
				boolean informExternalSigners;
				boolean informStarter;
				boolean informManagers;
				boolean informObservers;
				switch (portfolioStatus)
					{
					case 3:
					case 11:
						documentFlags = workflowConf.getAttachDocsOnFinish() != null
							? workflowConf.getAttachDocsOnFinish()
							: 0;
						signatureFlags = workflowConf.getAttachSigsOnFinish() != null
							? workflowConf.getAttachSigsOnFinish()
							: 0;
						reportFlags = workflowConf.getAttachVrfyOnFinish() != null
							? workflowConf.getAttachVrfyOnFinish()
							: 0;
						protocolFlags = workflowConf.getAttachProtOnFinish() != null
							? workflowConf.getAttachProtOnFinish()
							: 0;
						informSigners = SoapUtils.isExactlyTrue(workflowConf.getInfrmSignrOnFinish());
						informExternalSigners = SoapUtils.isExactlyTrue(workflowConf.getInfrmExtnOnFinish());
						informStarter = SoapUtils.isExactlyTrue(workflowConf.getInfrmWflStOnFinish());
						informManagers = workflowConf.getBooleanSetting("infrm_wflmanager_onfinish");
						informObservers = workflowConf.getBooleanSetting("infrm_wflobserver_onfinish");
						finished = true;

						// Workflow specific configuration -> Overwrite flags
						if (portfolio.getInformWlfStrtAtEnd() != null)
							{
							boolean sendFinalEmails = portfolio.getInformWlfStrtAtEnd();
							informObservers = sendFinalEmails;
							informManagers = sendFinalEmails;
							informStarter = sendFinalEmails;
							}
						break;
					case 4:
					case 19:
					case 33:
						allSigners = false;
						// Status 19 is the only cancel-type status that also mails the signers of
						// the current step. For 4 and 33, only the signers returned by
						// findFinalSigners are informed.
						skipCurrentStepSigners = portfolioStatus != 19;
						documentFlags = workflowConf.getAttachDocsOnCancel() != null
							? workflowConf.getAttachDocsOnCancel()
							: 0;
						signatureFlags = workflowConf.getAttachSigsOnCancel() != null
							? workflowConf.getAttachSigsOnCancel()
							: 0;
						reportFlags = workflowConf.getAttachVrfyOnCancel() != null
							? workflowConf.getAttachVrfyOnCancel()
							: 0;
						protocolFlags = workflowConf.getAttachProtOnCancel() != null
							? workflowConf.getAttachProtOnCancel()
							: 0;
						informSigners = SoapUtils.isExactlyTrue(workflowConf.getInfrmSignrOnCancel());
						informExternalSigners = SoapUtils.isExactlyTrue(workflowConf.getInfrmExtnOnCancel());
						informStarter = SoapUtils.isExactlyTrue(workflowConf.getInfrmWflStOnCancel());
						informManagers = workflowConf.getBooleanSetting("infrm_wflmanager_oncancel");
						informObservers = workflowConf.getBooleanSetting("infrm_wflobserver_oncancel");
						break;
					case 5:
					case 8:
					case 9:
					case 25:
					case 41:
						allSigners = false;
						documentFlags = workflowConf.getAttachDocsOnError() != null
							? workflowConf.getAttachDocsOnError()
							: 0;
						signatureFlags = workflowConf.getAttachSigsOnError() != null
							? workflowConf.getAttachSigsOnError()
							: 0;
						reportFlags = workflowConf.getAttachVrfyOnError() != null
							? workflowConf.getAttachVrfyOnError()
							: 0;
						protocolFlags = workflowConf.getAttachProtOnError() != null
							? workflowConf.getAttachProtOnError()
							: 0;
						informSigners = SoapUtils.isExactlyTrue(workflowConf.getInfrmSignrOnError());
						informExternalSigners = SoapUtils.isExactlyTrue(workflowConf.getInfrmExtnOnError());
						informStarter = SoapUtils.isExactlyTrue(workflowConf.getInfrmWflStOnError());
						informManagers = workflowConf.getBooleanSetting("infrm_wflmanager_onerror");
						informObservers = workflowConf.getBooleanSetting("infrm_wflobserver_onerror");
						break;
					default:
						// Emails must not be sent
						return null;
					}

				boolean signerDocuments = (documentFlags & 1) != 0;
				boolean signerSignatures = (signatureFlags & 1) != 0;
				boolean signerReport = (reportFlags & 1) != 0;
				boolean signerProtocol = (protocolFlags & 1) != 0;
				boolean externalDocuments = (documentFlags & 2) != 0;
				boolean externalSignatures = (signatureFlags & 2) != 0;
				boolean externalReport = (reportFlags & 2) != 0;
				boolean externalProtocol = (protocolFlags & 2) != 0;

				if (informSigners || informExternalSigners)
					{
					Long portfolioId = portfolio.getId();

					List<WflPfStepSigner> signers = new ArrayList<>();
					WorkflowPfStepSignerDao signerDao = new WorkflowPfStepSignerDao(requestContext, null);

					if (!allSigners && portfolio.isPortfolioStateTerminal())
						{
						signers.addAll(signerDao.findCompletedByStep(portfolio.getId(), connection));
						if (!skipCurrentStepSigners)
							{
							List<WflPfStepSigner> currentStepSigners
								= signerDao.findByStepAndPortfolio(portfolio.getWorkflPfStepId(), portfolioId, connection);
							if (!CollectionUtils.isEmpty(currentStepSigners))
								{
								signers.addAll(currentStepSigners);
								}
							}
						}
					else
						{
						signers.addAll(signerDao.findByPortfolio(portfolio.getId(), connection));
						}

					if (!CollectionUtils.isEmpty(signers))
						{
						// A signer can come back from both findFinalSigners and findByStep. Signer
						// IDs already handled are skipped so one row yields at most one status
						// email. Signers without an ID are never deduplicated here.
						Set<Long> informedSigners = new HashSet<>();
						for (WflPfStepSigner signer : signers)
							{
							if (signer.getId() != null)
								{
								if (informedSigners.contains(signer.getId()))
									{
									Logger.info("Do not inform signer " + signer + " about portfolio status."
									      + " Workflow step signer was already informed.");
									continue;
									}

								informedSigners.add(signer.getId());
								}

							if (finished && SoapUtils.isExactlyFalse(signer.getInformSignerAtEnd()))
								{
								Logger.info("Do not inform signer " + signer + " about finished worklow."
								      + " Workflow step signer option informSignerAtEnd is set and false.");
								continue;
								}

							SignerType signerCheck = new SignerType(signer);
							if (signerCheck.isPlaceholder())
								{
								continue;
								}

							// A signer counts as external only if the type check says external and
							// an external name is set. An external-type signer without a name is
							// therefore routed like an internal one.
							boolean externalSigner = signerCheck.isExternal() && signer.getExtUserName() != null;
							// The && operators bind tighter than ||. The signer is skipped when it
							// is external and external signers are off, or when it is internal and
							// internal signers are off.
							if (externalSigner && !informExternalSigners || !externalSigner && !informSigners)
								{
								continue;
								}

							Set<Triple<Long, String, DocumentKind>> filesList = new HashSet<>();
							Long stepId = signer.getWorkflPfStepId();
							boolean attachDocuments;
							if (externalSigner)
								{
								attachDocuments = (externalDocuments || externalSignatures || externalReport || externalProtocol)
								                  && workflowConf.getBooleanSetting("external_user_mail_documents_as_attachment");
								}
							else
								{
								attachDocuments = (signerDocuments || signerSignatures || signerReport || signerProtocol)
								                  && workflowConf.getBooleanSetting("signer_mail_documents_as_attachment");
								}

							ContentItemList docList = null;
							// For status 25, no attachments are built for signers. The starter,
							// manager and observer block is skipped entirely for that status too.
							if (attachDocuments && portfolioStatus != 25)
								{
								docList = new ContentItemList();
								// An oversized portfolio only sets a flag on the list. The
								// documents are still added below, and whoever sends the list
								// decides what the flag means.
								if (sizeTracker.isAttachmentSizeExceeded(workflowConf))
									{
									docList.setSignedOnly(true);
									}

								ExportOptions downloadFlagsForSigner = new ExportOptions();
								downloadFlagsForSigner.setDocuments(externalSigner ? externalDocuments : signerDocuments);
								downloadFlagsForSigner.setSignatures(externalSigner ? externalSignatures : signerSignatures);
								downloadFlagsForSigner.setVerificationReport(externalSigner ? externalReport : signerReport);
								downloadFlagsForSigner.setProtocol(externalSigner ? externalProtocol : signerProtocol);
								downloadFlagsForSigner.setAllowed(
									requestContext.getDownloadPolicy().isAllowed(portfolioStatusEnum,
									   externalSigner ? PortfolioDownloads.SignerRole.EXTERNAL
									                  : PortfolioDownloads.SignerRole.SIGNER, tenantId));
								// Signer archives ask for a verification report by default. The
								// starter-side archives further down pass false.
								boolean generateReportByDefault = true;
								if (externalSigner
										? workflowConf.getBooleanSetting("external_user_mail_documents_zip")
										: workflowConf.getBooleanSetting("signer_mail_documents_zip"))
									{
									DocumentContent portfolioArchive = PortfolioDownloads.createPortfolioZip(
										portfolioId,
										stepId,
										signer,
										downloadFlagsForSigner,
										generateReportByDefault,
										false,
										filesList,
										true,
										false,
										requestContext,
										connection);
									docList.addItem(new ContentItem(portfolioArchive));
									}
								else
									{
									docList.addAllItems(PortfolioDownloads.createDocumentAndReportList(portfolioId,
									                                                              stepId,
									                                                              signer,
									                                                              downloadFlagsForSigner,
									                                                              generateReportByDefault,
									                                                              filesList,
									                                                              requestContext,
									                                                              connection)
										.stream().map(ContentItem::new).collect(Collectors.toList()));
									}
								}

							if (externalSigner)
								{
								if (SoapUtils.isTrue(signer.getFalseFlag()))
									{
									if (Boolean.TRUE.equals(workflowConf.getSendExternalDownloadLink()))
										{
										sendDownloadLinkToExternal(signer, portfolio, requestContext,
										                           connection);
										// When download links are configured, an activated
										// external signer gets only the link email and no status
										// email. Inactive external signers get neither.
										continue;
										}
									sendStatusEmailToExternalSigner(portfolioStatus, signer, docList,
									                                portfolio, filesList, task,
									                                requestContext, connection);
									}
								continue;
								}

							if (signerCheck.isUser())
								{
								SecSignID secSignId =
									resolveSignerSecSignId(portfolioId, signer, requestContext, connection);
								IdProfile signerData = null;
								if (secSignId == null)
									{
									Logger.info("Did not find a secsign id for workflow step signer "
									      + signer.toDetailString(true));
									// Without a SecSign ID, the status email can still go out
									// through the signer's user name. Only when that is empty as
									// well is the signer skipped.
									if (StringUtil.isNullOrEmpty(signer.getSignerName()))
										{
										continue;
										}
									}
								else
									{
									signerData = getUserProfile(secSignId.getName(), requestContext, connection);
									}

								sendStatusEmailToSigner(portfolioStatus, signer, secSignId, signerData,
								                        docList, portfolio, filesList, task,
								                        requestContext, connection);
								continue;
								}

							if (!signerCheck.isRemoteUser() && !signerCheck.isGroup() && !signerCheck.isRemoteGroup())
								{
								continue;
								}

							String signerName = signer.getContactEmailAddr();
							if (StringUtil.isNotEmpty(signerName))
								{
								sendStatusEmailToSigner(portfolioStatus, signer,
								                        null, new EmailIdProfile(signerName), docList, portfolio,
								                        filesList, task, requestContext, connection);
								continue;
								}

							if (signer.getUserGroupId() != null)
								{
								UserGroupDao groupDao = new UserGroupDao(requestContext, null);
								Long[] ids = groupDao.findUserIdValues(signer.getUserGroupId(), connection);
								if (ids != null)
									{
									for (Long id : ids)
										{
										SecSignID secsignId = getSecSignIdByUserId(id, requestContext, connection);
										if (secsignId == null)
											{
											Logger.info("Did not find a secsign id for useridid " + id
											      + " and workflow step signer " + signer.toDetailString(true));
											continue;
											}

										IdProfile signerData = getUserProfile(secsignId.getName(), requestContext, connection);

										// A failing group member is logged and the loop goes on,
										// so one bad address does not abort the emails to the rest
										// of the group. Failures in every other branch propagate
										// and roll back the whole transaction.
										try
											{
											sendStatusEmailToSigner(portfolioStatus, signer,
											   secsignId, signerData, docList, portfolio, filesList,
											   task, requestContext,
											   connection);
											}
										catch (SQLException | ServiceException | RestException e)
											{
											// Log error but don't stop sending emails to other group members
											Logger.error("Cannot send email to group member '" + secsignId
											      + "': " + e.getMessage());
											Logger.error(e);
											}
										}
									}
								continue;
								}

							if (signer.getGenericUserGroupId() != null)
								{
								DirectoryUserGroup group = DirectoryServiceManager.create(this.appContext, tenantId)
									.enableServicesOfType(DirectoryServiceType.LDAP, 14)
									.enableServiceType(DirectoryServiceType.AZUREAD)
									.getGenericUserGroup(signer.getGenericUserGroupId(), connection, true);
								for (DirectoryUser user : group.getMembers(connection))
									{
									if (!user.getLoginName().isPresent())
										{
										continue;
										}

									String email = user.getLoginName().get().toLowerCase();
									IdProfile profile = new EmailIdProfile(email);
									// Names set on the step signer take precedence over the
									// directory data for every member of the generic group.
									if (StringUtil.isNotEmpty(signer.getSignerFirstName()))
										{
										profile.setFirstName(signer.getSignerFirstName());
										}
									else if (user.getDisplayName().isPresent())
										profile.setFirstName(user.getDisplayName().get());

									if (StringUtil.isNotEmpty(signer.getSignerLastName()))
										{
										profile.setLastName(signer.getSignerLastName());
										}
									else if (user.getEmail().isPresent())
										profile.setLastName(user.getEmail().get());

									if (StringUtil.isNotEmpty(signer.getSignerTitle()))
										{
										profile.setTitle(signer.getSignerTitle());
										}
									else if (user.getDn().isPresent())
										profile.setTitle(user.getDn().get());

									sendStatusEmailToSigner(portfolioStatus, signer,
									                        null, profile, docList, portfolio, filesList,
									                        task, requestContext, connection);
									}
								}
							}
						}
					}

				// Inform workflow starter, managers and observers
				if (portfolioStatus != 25
				    && (informStarter || informManagers || informObservers))
					{
					Set<Triple<Long, String, DocumentKind>> filesList = new HashSet<>();

					// Web forms of the step are attached as PDF files
					List<ContentItem> forms = new ArrayList<>();
					try
						{
						List<FormInstance> formList = new FormInstanceService(requestContext, null)
							.findInstancesByWorkflowStep(step.getId(), connection);
						if (!formList.isEmpty())
							{
							WorkflDocumentDao workflDocumentDao = new WorkflDocumentDao(requestContext, null);
							for (FormInstance formInstance : formList)
								{
								List<WorkflDocument> pdfList =
									workflDocumentDao.findByStatus(formInstance.getId(), connection);
								if (pdfList.isEmpty())
									{
									Logger.warn("Form instance assigned to portfolio, but no web forms were found!");
									continue;
									}

								for (WorkflDocument document : pdfList)
									{
									if (WorkflDocTypeDao.isType3(document))
										{
										// Integer.MAX_VALUE as the prefix length reads the whole
										// document into memory.
										byte[] bytes = WorkflDocumentDao.readDocumentDataPrefix(document, Integer.MAX_VALUE);
										forms.add(new ContentItem(document.getName(), bytes));
										filesList.add(new Triple<>(document.getId(), document.getName(),
										      DocumentKind.WEB_FORM));
										}
									}
								}
							}
						}
					catch (DatabaseException e)
						{
						Logger.error(e);
						throw new ServiceException("Error while preparing web form date as PDF attachments "
						                           + portfolio.getId()
						                           + " Reason: " + e.getLocalizedMessage(), e);
						}

					boolean[] informUserFlags = {informStarter, informManagers, informObservers};
					int[] notifyFlags = {4, 8, 16};
					RecipientData.Role[] roles = {RecipientData.Role.WORKFLOW_STARTER, RecipientData.Role.WORKFLOW_MANAGER,
					                              RecipientData.Role.WORKFLOW_OBSERVER};
					// The three arrays are parallel. Index 0, 1 and 2 pair the inform switch, the
					// bit in the flag masks, and the recipient role, so they must stay in the same
					// order and length.
					for (int roleId = 0; roleId < notifyFlags.length; roleId++)
						{
						if (!informUserFlags[roleId])
							{
							continue;
							}

						boolean enableZipFile = true;
						boolean attachmentSet = true;
						boolean downloadAllowed = true;
						List<SecSignID> informUsers = null;
						switch (notifyFlags[roleId])
							{
							case 4:
								informUsers = getStarterIds(portfolio, requestContext, connection);
								enableZipFile = workflowConf.getBooleanSetting("workflow_starter_mail_documents_zip");
								attachmentSet = workflowConf.getBooleanSetting("workflow_starter_mail_documents_as_attachment");
								downloadAllowed = requestContext.getDownloadPolicy().isAllowed(portfolioStatusEnum,
								                                                              PortfolioDownloads.SignerRole.STARTER, tenantId);
								break;
							case 8:
								informUsers = getManagerIds(portfolio, requestContext, connection);
								enableZipFile = workflowConf.getBooleanSetting("workflow_manager_mail_documents_zip");
								attachmentSet = workflowConf.getBooleanSetting("workflow_manager_mail_documents_as_attachment");
								downloadAllowed = requestContext.getDownloadPolicy().isAllowed(portfolioStatusEnum,
								                                                              PortfolioDownloads.SignerRole.MANAGER, tenantId);
								break;
							case 16:
								informUsers = getObserverIds(portfolio, requestContext, connection);
								enableZipFile = workflowConf.getBooleanSetting("workflow_observer_mail_documents_zip");
								attachmentSet = workflowConf.getBooleanSetting("workflow_observer_mail_documents_as_attachment");
								downloadAllowed = requestContext.getDownloadPolicy().isAllowed(portfolioStatusEnum,
								                                                              PortfolioDownloads.SignerRole.OBSERVER, tenantId);
								break;
							default:
								break;
							}

						// Don't create documents when there are no users to inform
						if (CollectionUtils.isEmpty(informUsers))
							{
							continue;
							}

						ExportOptions settings = new ExportOptions();
						settings.setDocuments((documentFlags & notifyFlags[roleId]) != 0);
						settings.setSignatures((signatureFlags & notifyFlags[roleId]) != 0);
						settings.setVerificationReport((reportFlags & notifyFlags[roleId]) != 0);
						settings.setProtocol((protocolFlags & notifyFlags[roleId]) != 0);
						settings.setAllowed(downloadAllowed);

						ContentItemList docList = null;
						if (attachmentSet && settings.hasAnySelected())
							{
							docList = new ContentItemList();
							if (sizeTracker.isAttachmentSizeExceeded(workflowConf))
								{
								docList.setSignedOnly(true);
								}

							boolean generateReportByDefault = false;
							if (enableZipFile)
								{
								DocumentContent portfolioArchive = PortfolioDownloads.createPortfolioZip(
									portfolio.getId(),
									null,
									null,
									settings,
									generateReportByDefault,
									false, filesList, true, false, requestContext,
									connection);
								docList.addItem(new ContentItem(portfolioArchive.getName(),
								                            portfolioArchive.getContent()));
								}
							else
								{
								docList.addAllItems(PortfolioDownloads.createDocumentAndReportList(portfolio.getId(),
								                                                              null,
								                                                              null,
								                                                              settings,
								                                                              generateReportByDefault,
								                                                              filesList, requestContext,
								                                                              connection)
									.stream().map(ContentItem::new).collect(Collectors.toList()));
								}
							}

						// Web forms are attached for every informed role, even when document
						// attachments are switched off for that role.
						if (CollectionUtils.isNotEmpty(forms))
							{
							if (docList == null)
								docList = new ContentItemList(forms);
							else
								docList.addAllItems(forms);
							}

						sendStatusEmailToStarters(portfolioStatus, portfolio, informUsers,
						                          roles[roleId], docList, filesList, task,
						                          requestContext, connection);
						}
					}

				connection.commit();
				}
			catch (SQLException | ServiceException | RestException exc)
				{
				requestContext.rollback(connection, exc);
				throw new RestException("SignaturePortalMailer-PortfolioStatusInformer-"
				                        + ThreadNameUtil.getThreadName(Thread.currentThread())
				                        + " Reason: " + exc.getMessage(), exc);
				}
			finally
				{
				requestContext.releaseConnection(connection);
				}

			return null;
			};
		}

	/**
	 * Returns the SecSign ID of the workflow starter of the portfolio.
	 *
	 * @param portfolio The workflow portfolio.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return a list of SecSign IDs.
	 * @throws SQLException if a database error occurs.
	 */
	private final List<SecSignID> getStarterIds(WorkflPortfolio portfolio,
	                                            RequestContext requestContext,
	                                            Connection connection)
	throws SQLException
		{
		return collectRecipientIds(portfolio, true, false, false, requestContext, connection);
		}

	/**
	 * Returns the SecSign IDs of the workflow managers of the portfolio.
	 *
	 * @param portfolio The workflow portfolio.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return a list of SecSign IDs.
	 * @throws SQLException if a database error occurs.
	 */
	private final List<SecSignID> getManagerIds(WorkflPortfolio portfolio,
	                                            RequestContext requestContext,
	                                            Connection connection)
	throws SQLException
		{
		return collectRecipientIds(portfolio, false, true, false, requestContext, connection);
		}

	/**
	 * Returns the SecSign IDs of the workflow observers of the portfolio.
	 *
	 * @param portfolio The workflow portfolio.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return a list of SecSign IDs.
	 * @throws SQLException if a database error occurs.
	 */
	private final List<SecSignID> getObserverIds(WorkflPortfolio portfolio,
	                                             RequestContext requestContext,
	                                             Connection connection)
	throws SQLException
		{
		return collectRecipientIds(portfolio, false, false, true, requestContext, connection);
		}

	/**
	 * Collects the SecSign IDs of the workflow starter, managers and/or
	 * observers of a portfolio. Users without SecSign ID are skipped.
	 *
	 * @param portfolio The workflow portfolio.
	 * @param forStarters True, if the workflow starter should be part of the list.
	 * @param forManagers True, if the workflow managers should be part of the list.
	 * @param forObservers True, if the workflow observers should be part of the list.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return a list of SecSign IDs.
	 * @throws SQLException Thrown in case of an error.
	 */
	private final List<SecSignID> collectRecipientIds(WorkflPortfolio portfolio,
	                                                  boolean forStarters, boolean forManagers,
	                                                  boolean forObservers,
	                                                  RequestContext requestContext,
	                                                  Connection connection)
	throws SQLException
		{
		List<SecSignID> recipients = new ArrayList<>();
		if (forStarters)
			{
			SecSignID id = getSecSignIdByUserId(portfolio.getStartedBy(), requestContext,
			                                    connection);
			if (id != null)
				{
				recipients.add(id);
				}
			}
		if (forManagers)
			{
			List<WorkflPfManager> managers
				= new WorkflPfManagerDao(requestContext, null)
					.findByPortfolioId(portfolio.getId(), connection);
			for (WorkflPfManager manager : managers)
				{
				if (manager.getUserId() != null)
					{
					SecSignID managerId = getSecSignIdByUserId(manager.getUserId(),
					                                           requestContext,
					                                           connection);
					if (managerId != null)
						{
						recipients.add(managerId);
						}
					}
				}
			}
		if (forObservers)
			{
			List<WorkflPfObserver> observers = new WorkflPfObserverDao(
			 requestContext, null)
				.getObserversByPortfolioId(portfolio.getId(), connection);
			for (WorkflPfObserver observer : observers)
				{
				if (observer.getUserId() != null)
					{
					SecSignID observerId = getSecSignIdByUserId(observer.getUserId(),
					                                            requestContext,
					                                            connection);
					if (observerId != null)
						{
						recipients.add(observerId);
						}
					}
				}
			}

		return recipients;
		}

	/**
	 * Collects the user ID IDs of the workflow starter, managers and/or
	 * observers of a portfolio.
	 *
	 * @param portfolio The workflow portfolio.
	 * @param forStarters True, if the workflow starter should be part of the list.
	 * @param forManagers True, if the workflow managers should be part of the list.
	 * @param forObservers True, if the workflow observers should be part of the list.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return a list of user ID IDs.
	 * @throws SQLException Thrown in case of an error.
	 */
	private static List<Long> collectRecipientUserIds(WorkflPortfolio portfolio,
	                                                  boolean forStarters, boolean forManagers,
	                                                  boolean forObservers,
	                                                  RequestContext requestContext,
	                                                  Connection connection)
	throws SQLException
		{
		List<Long> recipients = new ArrayList<>();
		if (forStarters)
			{
			recipients.add(portfolio.getStartedBy());
			}
		if (forManagers)
			{
			List<WorkflPfManager> managers
				= new WorkflPfManagerDao(requestContext, null)
					.findByPortfolioId(portfolio.getId(), connection);
			for (WorkflPfManager manager : managers)
				{
				if (manager.getUserId() != null)
					{
					recipients.add(manager.getUserId());
					}
				}
			}
		if (forObservers)
			{
			List<WorkflPfObserver> observers = new WorkflPfObserverDao(
				requestContext, null)
				.getObserversByPortfolioId(portfolio.getId(), connection);
			for (WorkflPfObserver observer : observers)
				{
				if (observer.getUserId() != null)
					{
					recipients.add(observer.getUserId());
					}
				}
			}

		return recipients;
		}

	/**
	 * Creates a callable that sends the closure emails and the email to the
	 * address of the workflow configuration for the portfolio status.
	 *
	 * @param   closures   The closures to send emails to. If the list is empty,
	 *                     an empty callable is returned.
	 * @param   task       The task describing the new portfolio status.
	 * @param   portfolio  The workflow portfolio.
	 * @param   workflowSignature The current workflow portfolio step.
	 *
	 * @return  The callable sending the emails.
	 */
	public Callable<Void> createClosureInformer(final List<WorkflPfClosure> closures,
	                                            final WorkflowTask task,
	                                            final WorkflPortfolio portfolio,
	                                            final WorkflPfStep workflowSignature)
		{
		if (CollectionUtils.isEmpty(closures))
			{
			return () -> null;
			}

		return () ->
			{
			Connection connection = null;
			RequestContext requestContext = RequestContext.getInstance();

			try
				{
				connection = requestContext.openConnection();
				requestContext.beginRequest();
				requestContext.setAttribute(Connection.class, connection);
				requestContext.setAttribute(SecAppServerThread.class, SecAppServerThread.create());
				requestContext.setAttribute(ServerSession.class, this.appContext);

				int portfolioStatus = task.getType();

				PortfolioSizeTracker sizeTracker = new PortfolioSizeTracker(portfolio, connection);

				Map<String, List<ContentItem>> emailAndAttachments = new HashMap<>();
				Map<String, String> emailAndSubjectLines = new HashMap<>();
				Map<String, String> emailAndSenders = new HashMap<>();
				Map<String, String> emailAndTexts = new HashMap<>();
				Set<Triple<Long, String, DocumentKind>> filesList = new HashSet<>();

				// The map is keyed by address. A later closure with the same address replaces the
				// earlier one's attachments, subject, sender and text.
				for (WorkflPfClosure closure : closures)
					{
					String email = closure.getEmailAddress();
					String subject = closure.getMailSubject();
					String text = closure.getMailText();
					String sender = closure.getMailSender();
					if (StringUtil.isNullOrEmpty(email))
						{
						Logger.warn("WorkflClosure for workflow portfolio with ID '" + portfolio.getId()
						      + "' has an empty email address.");
						continue;
						}

					Logger.info("Send email about finished workflow in workflow"
					      + " portfolio step '" + workflowSignature.getId() + "'"
					      + " to email address '" + email + '.');

					ExportOptions requiredDocuments = new ExportOptions();
					requiredDocuments.setDocuments(SoapUtils.isTrue(closure.getSendDoc()));
					requiredDocuments.setSignatures(SoapUtils.isTrue(closure.getSendSignedDoc()));
					requiredDocuments.setVerificationReport(SoapUtils.isTrue(closure.getSendReport()));
					requiredDocuments.setProtocol(SoapUtils.isTrue(closure.getSendCompltProtocol()));
					requiredDocuments.setAllowed(true);

					List<ContentItem> contents = new LinkedList<>();
					// An oversized portfolio gets the email without attachments.
					if (!sizeTracker.isAttachmentSizeExceeded(workflowConf) && requiredDocuments.hasAnySelected())
						{
						DocumentContent portfolioArchive = PortfolioDownloads.createPortfolioZip(portfolio.getId(),
						   null,
						   null,
						   requiredDocuments,
						   false,
						   false, filesList,
						   true,
						   false,
						   requestContext,
						   connection);
						contents.add(
							new ContentItem(portfolioArchive.getName(), portfolioArchive.getContent()));
						}

					emailAndAttachments.put(email, contents);
					emailAndSubjectLines.put(email, subject);
					emailAndSenders.put(email, sender);
					emailAndTexts.put(email, text);
					}

				// Email address of the workflow configuration
				boolean attachDocuments = false;
				// These defaults apply only to statuses outside the switch, and for those no
				// configuration address is set.
				boolean addSignatures = true;
				boolean addVerificationReport = true;
				boolean addProtocol = true;
				String email = null;

				switch (portfolioStatus)
					{
					case 3:
					case 11:
						email = workflowConf.getArchiveMailAddress();
						attachDocuments = SoapUtils.isTrue(workflowConf.getArchiveDocuments());
						addSignatures = SoapUtils.isTrue(workflowConf.getArchiveSignatures());
						addVerificationReport = SoapUtils.isTrue(workflowConf.getArchiveVrfyReport());
						addProtocol = SoapUtils.isTrue(workflowConf.getArchiveProtocol());
						break;
					case 4:
					case 19:
					case 33:
						email = workflowConf.getMailAddressOnCancel();
						attachDocuments = workflowConf.getBooleanSetting("mailaddressoncancl_adddocuments");
						addSignatures = workflowConf.getBooleanSetting("mailaddressoncancl_addsignatures");
						addVerificationReport = workflowConf.getBooleanSetting("mailaddressoncancl_addvrfyreport");
						addProtocol = workflowConf.getBooleanSetting("mailaddressoncancl_addprotocol");
						break;
					case 5:
					case 8:
					case 9:
					case 41:
						email = workflowConf.getMailAddressOnError();
						attachDocuments = workflowConf.getBooleanSetting("mailaddressonerror_adddocuments");
						addSignatures = workflowConf.getBooleanSetting("mailaddressonerror_addsignatures");
						addVerificationReport = workflowConf.getBooleanSetting("mailaddressonerror_addvrfyreport");
						addProtocol = workflowConf.getBooleanSetting("mailaddressonerror_addprotocol");
						break;
					default:
						break;
					}

				if (!StringUtil.isNullOrEmpty(email))
					{
					ExportOptions exportSettingsForDefaultArchive = new ExportOptions();
					exportSettingsForDefaultArchive.setDocuments(attachDocuments);
					exportSettingsForDefaultArchive.setSignatures(addSignatures);
					exportSettingsForDefaultArchive.setVerificationReport(addVerificationReport);
					exportSettingsForDefaultArchive.setProtocol(addProtocol);
					exportSettingsForDefaultArchive.setAllowed(true);

					List<ContentItem> zipFolder = new LinkedList<>();
					if (!sizeTracker.isAttachmentSizeExceeded(workflowConf) && exportSettingsForDefaultArchive.hasAnySelected())
						{
						DocumentContent portfolioArchive = PortfolioDownloads.createPortfolioZip(portfolio.getId(),
						  null,
						  null,
						  exportSettingsForDefaultArchive,
						  false,
						  false, filesList, true, false, requestContext, connection);
						zipFolder.add(
							new ContentItem(portfolioArchive.getName(), portfolioArchive.getContent()));
						}
					// A configuration address equal to a closure address replaces that closure's
					// attachments. The closure's subject, sender and text stay in place for it.
					emailAndAttachments.put(email, zipFolder);
					}

				if (emailAndAttachments.isEmpty())
					{
					Logger.info("Found no email address for closures or in the workflow configuration to"
					      + " send documents from portfolio with ID '" + portfolio.getId() + "' for"
					      + " workflow portfolio status '" +
					      WorkflPfStatusDao.getStatusDescription(portfolioStatus) + "'.");
					}
				else
					{
					for (Map.Entry<String, List<ContentItem>> emailAndFiles : emailAndAttachments.entrySet())
						{
						String closureEmail = emailAndFiles.getKey();
						List<ContentItem> files = emailAndFiles.getValue();

						sendClosureEmail(portfolioStatus, closureEmail,
						                 emailAndSubjectLines.get(closureEmail),
						                 emailAndSenders.get(closureEmail),
						                 emailAndTexts.get(closureEmail),
						                 ContentItemList.fromList(files),
						                 portfolio, workflowSignature, filesList, requestContext,
						                 connection);
						}
					}

				connection.commit();
				}
			catch (SQLException | ServiceException | RestException exc)
				{
				requestContext.rollback(connection, exc);
				throw new RestException("SignaturePortalMailer-Closures-"
				                        + ThreadNameUtil.getThreadName(Thread.currentThread()) + " Reason: "
				                        + exc.getMessage(), exc);
				}
			finally
				{
				requestContext.releaseConnection(connection);
				}

			return null;
			};
		}

	/**
	 * Sends a closure email.
	 *
	 * @param portfolioStatus The portfolio status.
	 * @param email             The email address of the recipient.
	 * @param subject           The subject of the email, or null.
	 * @param sender            The sender of the email, or null.
	 * @param text              The text of the email, or null.
	 * @param attachmentZipFile The attachments of the email.
	 * @param portfolio         The portfolio.
	 * @param workflowStep      The current workflow step.
	 * @param filesList         The attached files stored in the email history.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @throws SQLException     Thrown in case of an error.
	 * @throws ServiceException Thrown in case of an error.
	 * @throws RestException    Thrown in case of an error.
	 */
	private final void sendClosureEmail(int portfolioStatus, String email, String subject,
	                                    String sender, String text,
	                                    ContentItemList attachmentZipFile,
	                                    WorkflPortfolio portfolio,
	                                    WorkflPfStep workflowStep,
	                                    Set<Triple<Long, String, DocumentKind>> filesList,
	                                    RequestContext requestContext,
	                                    Connection connection)
		throws SQLException, ServiceException, RestException
		{
		int patternId;
		switch (portfolioStatus)
			{
			case 4:
			case 19:
			case 33:
				patternId = 21;
				break;
			case 5:
			case 8:
			case 9:
			case 41:
				patternId = 20;
				break;
			default:
				patternId = 19;
				break;
			}

		Signer2 recipient = Signer2.ofName(email);
		recipient.setHandler(RecipientData.Role.CLOSURE);

		// -1 stands for no language when the configuration has no external language set, as in
		// the other external-language lookups in this class.
		int languageId = workflowConf.getExtMailLanguageId() != null
			? Integer.parseInt(workflowConf.getExtMailLanguageId())
			: -1;
		Map<String, String> placeholders = createPlaceholders(portfolio, null,
		   recipient.getName(), languageId,
			true, requestContext, connection);
		placeholders.put("DOCUMENT_NAMES", CollectionUtils.join(
			getDocumentNames(portfolio, requestContext, connection), ", "));
		placeholders.put("INVALIDATED_DOCUMENT_NAMES", CollectionUtils.join(
			getInvalidatedDocumentNames(portfolio, requestContext, connection), ", "));

		SentEmail sentEmail = buildAndSendEmail(portfolio,
		 patternId,
		 languageId,
		 recipient,
		 subject,
		 sender,
		 text,
		 attachmentZipFile,
		 placeholders,
		 null,
		 connection
		);

		saveEmailHistory(recipient,
		                 NotificationType.CLOSURE,
		                 filesList,
		                 null,
		                 sentEmail.getMessageId(),
		                 portfolio.getId(),
		                 workflowStep.getId(),
		                 requestContext,
		                 connection
		                );
		}

	/**
	 * Gets a workflow context from the thread cache or loads it. Load errors
	 * are logged and a null context is cached.
	 *
	 * @param id The ID of the workflow context.
	 * @param connection The database connection.
	 * @return The context belonging to the ID, or null.
	 */
	private final WorkflowContext loadWorkflowContext(Long id,
	                                                  Connection connection)
		{
		Cache map = CacheManager.getInstance().getOrCreateThreadCache(getClass(), Long.class, WorkflowContext.class);
		WorkflowContext context = (WorkflowContext) map.get(id);
		// A failed load caches null. Since a null entry is read as "not cached", the lookup runs
		// again on the next call.
		if (context == null)
			{
			try
				{
				context = BlFactory.getInstance(WorkflowContextService.class).findContextById(id, tenantId, connection);
				}
			catch (SQLException | SecSignerException exception)
				{
				Logger.error(exception);
				}
			map.put(id, context);
			}
		return context;
		}

	private final WorkflPfStep loadWorkflowStep(@NotNull Long stepId, Connection connection)
		{
		return getStepCache().getOrCompute(stepId, () -> {
			try
				{
				return BlFactory.getInstance(PortfolioStepDao.class).getById(stepId, connection);
				}
			catch (SQLException | ServiceException e)
				{
				Logger.error(e);
				throw new RuntimeException(e.getMessage(), e);
				}
			});
		}

	private final List<WorkflDocument> loadDocuments(WorkflPortfolio portfolio,
	                                                 RequestContext requestContext,
	                                                 Connection connection)
		throws RestException, ServiceException, SQLException
		{
		Cache map = CacheManager.getInstance().getOrCreateThreadCache(getClass(), Long.class, WorkflowDocumentList.class);
		List<WorkflDocument> docList = (List<WorkflDocument>) map.get(portfolio.getId());
		if (docList == null)
			{
			docList = asService(() -> BlFactory.getInstance(WorkflDocumentDao.class).findByPortfolio(portfolio.getId(), false, connection));
			if (CollectionUtils.isEmpty(docList))
				{
				throw new RestException("No documents found for workflow portfolio  with ID '"
				                        + portfolio.getId() + "'.", 500);
				}

			// A copy is cached, and on this first call the freshly loaded list is returned
			// instead.
			map.put(portfolio.getId(), WorkflowDocumentList.copyOf(docList));
			}
		return docList;
		}

	/**
	 * Gets the names of all documents in the workflow portfolio.
	 *
	 * @param portfolio The workflow portfolio holding the documents.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return The names of the documents.
	 * @throws RestException Thrown if the workflow portfolio holds no documents.
	 */
	private final List<String> getDocumentNames(WorkflPortfolio portfolio,
	                                            RequestContext requestContext, Connection connection)
		throws RestException, ServiceException, SQLException
		{
		return PortfolioDownloads.getDocumentNames(loadDocuments(portfolio, requestContext, connection));
		}

	/**
	 * Gets the names of the invalidated documents in the workflow portfolio.
	 *
	 * @param portfolio The workflow portfolio holding the documents.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return The names of the documents.
	 * @throws RestException Thrown if the workflow portfolio holds no documents.
	 */
	private final List<String> getInvalidatedDocumentNames(WorkflPortfolio portfolio,
	                                                       RequestContext requestContext,
	                                                       Connection connection)
		throws RestException, ServiceException, SQLException
		{
		List<WorkflDocument> docList = loadDocuments(portfolio, requestContext, connection);

		List<WorkflDocument> invalidDocList = new LinkedList<>(docList);
		invalidDocList.removeIf(document -> SoapUtils.isNotTrue(document.isEnabled()));

		return PortfolioDownloads.getDocumentNames(invalidDocList);
		}

	/**
	 * Gets the names of the documents of a workflow step in the workflow
	 * portfolio. The filtered documents are cached per thread.
	 *
	 * @param portfolio The workflow portfolio holding the documents.
	 * @param stepId The ID of the workflow step.
	 * @param onlyVisibleDocs Only visible documents are returned.
	 * @param onlySignableDocs Only signable documents are returned.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return The names of the documents.
	 * @throws RestException Thrown if the workflow portfolio holds no documents.
	 */
	public List<String> getVisibleDocumentNamesForUser(WorkflPortfolio portfolio,
	                                                   Long stepId,
	                                                   boolean onlyVisibleDocs,
	                                                   boolean onlySignableDocs,
	                                                   RequestContext requestContext, Connection connection)
		throws RestException, ServiceException, SQLException
		{
		// The key contains the portfolio, the step and both filter flags, so that every
		// combination is cached separately within the thread.
		String cacheKey = portfolio.getId() + "@" + stepId + " (visibleOnly=" + onlyVisibleDocs
		    + ", signableOnly=" + onlySignableDocs + ')';
		Cache map = CacheManager.getInstance().getOrCreateThreadCache(getClass(), String.class, List.class);

		List<? extends DocumentTemplate> docList = (List<? extends DocumentTemplate>) map.get(cacheKey);
		if (docList == null)
			{
			docList = PortfolioDownloads.filterDocuments(loadDocuments(portfolio, requestContext, connection), portfolio, stepId,
			    onlyVisibleDocs, onlySignableDocs, requestContext, connection);

			// Only the documents the signer has to sign
			if (portfolio.getSignDocumentSelection() != null)
				{
				final List<Long> docSignerIds = getInformedSignerIds(connection, loadWorkflowStep(stepId, connection).getId());

				docList = docList.stream()
					.filter(doc -> docSignerIds.contains(doc.getId()))
					.collect(Collectors.toList());
				}

			map.put(cacheKey, List.copyOf(docList));
			}

		return PortfolioDownloads.getDocumentNames(docList);
		}

	/**
	 * Gets the names of the invalidated documents of a workflow step in the
	 * workflow portfolio.
	 *
	 * @param portfolio The workflow portfolio holding the documents.
	 * @param stepId The ID of the workflow step.
	 * @param onlyVisibleDocs Only visible documents are returned.
	 * @param onlySignableDocs Only signable documents are returned.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return The names of the documents.
	 * @throws RestException Thrown if the workflow portfolio holds no documents.
	 */
	private final List<String> getDocumentNamesForStep(WorkflPortfolio portfolio,
	                                                   Long stepId,
	                                                   boolean onlyVisibleDocs,
	                                                   boolean onlySignableDocs,
	                                                   RequestContext requestContext, Connection connection)
		throws RestException, ServiceException, SQLException
		{
		String cacheKey = portfolio.getId() + "@" + stepId + " (visibleOnly=" + onlyVisibleDocs
		    + ", signableOnly=" + onlySignableDocs + ')';
		Cache map = CacheManager.getInstance().getOrCreateThreadCache(getClass(), String.class, List.class);

		List<? extends DocumentTemplate> docList = (List<? extends DocumentTemplate>) map.get(cacheKey);
		if (docList == null)
			{
			docList = PortfolioDownloads.filterDocuments(loadDocuments(portfolio, requestContext, connection), portfolio, stepId,
			    onlyVisibleDocs, onlySignableDocs, requestContext, connection);

			map.put(cacheKey, List.copyOf(docList));
			}

		// Only invalidated documents of the step are kept. The cached list itself stays unchanged.
		List<DocumentTemplate> stepDocList = new LinkedList<>(docList);
		stepDocList.removeIf(document -> SoapUtils.isNotTrue(document.isEnabled()));

		return PortfolioDownloads.getDocumentNames(stepDocList);
		}

	/**
	 * Marks that an email was sent to an email address.
	 *
	 * @param emailList A collection containing the email addresses already informed.
	 * @param email The email address of the informed user.
	 * @return true, if the email address was already informed, otherwise false.
	 */
	private static boolean markEmailInformed(Collection<String> emailList, String email)
		{
		// An empty address never counts as informed, so callers must check for an empty address
		// themselves before sending.
		if (StringUtil.isNullOrEmpty(email))
			return false;

		String searchEmail = email.toLowerCase();
		boolean exists = emailList.contains(searchEmail);
		if (!exists)
			emailList.add(searchEmail);

		return exists;
		}

	/**
	 * Gets the SecSign ID of the workflow starter of the portfolio.
	 *
	 * @param portfolio The workflow portfolio.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return The SecSign ID or null, if no such ID could be found.
	 * @throws SQLException If there was an error resolving this SecSign ID.
	 */
	private final SecSignID getStarterSecSignId(WorkflPortfolio portfolio,
	                                            RequestContext requestContext, Connection connection)
	throws SQLException
		{
		return getSecSignIdByUserId(portfolio.getStartedBy(), requestContext, connection);
		}

	/**
	 * Resolves the SecSign ID of a workflow step signer by its group, its user
	 * ID ID or its user name.
	 *
	 * @param portfolioId The ID of the portfolio belonging to the signer.
	 * @param signer   The workflow step signer.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return The SecSign ID or null, if no such ID could be found.
	 * @throws SQLException If there was an error resolving this SecSign ID.
	 */
	private final SecSignID resolveSignerSecSignId(Long portfolioId,
	                                               WflPfStepSigner signer,
	                                               RequestContext requestContext,
	                                               Connection connection)
	throws SQLException, ServiceException
		{
		Long userIdId = null;

		// Group signers are resolved through the user recorded for this portfolio step. A direct
		// user ID ID is used only for signers that are not in a generic group.
		if (signer.getUserGroupId() != null)
			{
			Long stepId = signer.getWorkflPfStepId();
			try
				{
				userIdId = new WorkflowHistoryService(requestContext, null).findStepHistoryId(portfolioId,
				                                                                            stepId, connection);
				}
			catch (SecSignerException e)
				{
				throw new ServiceException("Cannot find the user who signed step " + stepId + " of portfolio " + portfolioId + ": " + e.getMessage(), e);
				}
			}
		else if (signer.getGenericUserGroupId() == null && signer.getUserIdId() != null)
			{
			userIdId = signer.getUserIdId();
			}

		if (userIdId != null)
			{
			return getSecSignIdByUserId(userIdId, requestContext, connection);
			}

		// Resolve the SecSign ID by the user name, if no user ID ID exists
		if (signer.getSignerName() != null)
			{
			return getSecSignIdByName(signer.getSignerName(), requestContext, connection);
			}

		return null;
		}

	/**
	 * Resolves a recipient by its name and the profile loaded for the name.
	 *
	 * @param nameOrInformedSecSignID The user name. Must not be null.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return The recipient to send emails to
	 * @throws SQLException If a database error occurs.
	 * @throws ServiceException If the profile could not be loaded.
	 */
	private final Signer2 getRecipientByName(final String nameOrInformedSecSignID, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException
		{
		return getRecipientFromProfile(nameOrInformedSecSignID,
		                               getUserProfile(nameOrInformedSecSignID, requestContext, connection),
		                               connection);
		}

	/**
	 * Resolves a recipient by its profile and name.
	 *
	 * @param name A name that may be null.
	 * @param profile The id profile. May be null.
	 * @param connection The database connection
	 * @return A recipient data object which MAY have no address!
	 */
	private final Signer2 getRecipientFromProfile(final String name,
	                                              final IdProfile profile,
	                                              Connection connection)
		throws ServiceException
		{
		return Signer2.ofProfile(name, profile, getEmailAddress(name, profile));
		}

	/**
	 * Resolves a recipient by the name and email address of a signer.
	 *
	 * @param signer The signer. If null, an empty recipient is returned.
	 * @return A recipient data object which MAY have no address!
	 */
	private static Signer2 recipientFromSigner(final WflPfStepSigner signer)
		{
		if (signer == null)
			{
			return new Signer2();
			}

		Signer2 recipient = Signer2.ofName(signer.getEmailAddress());
		recipient.setFirstName(signer.getSignerFirstName());
		recipient.setLastName(signer.getSignerLastName());
		return recipient;
		}

	/**
	 * Gets the SecSign ID of a user ID ID from the thread cache or the
	 * database. Found SecSign IDs are cached by user ID ID and by name.
	 *
	 * @param userIdIds The user ID ID.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 *
	 * @return The SecSignID matching the user ID ID, or null.
	 *
	 * @throws SQLException If there was a problem querying the SecSign ID
	 */
	private final SecSignID getSecSignIdByUserId(
		Long userIdIds,
		RequestContext requestContext,
		Connection connection)
	throws SQLException
		{
		Cache secsignIdCache = CacheManager.getInstance().getOrCreateThreadCache(getClass(), Long.class, SecSignID.class);
		SecSignID secSignId = (SecSignID) secsignIdCache.get(userIdIds);
		// SecSign ID not yet queried?
		if (secSignId == null)
			{
			secSignId = new SecSignIdBL(requestContext, null).getSecSignIdForUserIdId(userIdIds, connection);

			// User has no SecSign ID
			if (secSignId == null)
				{
				return null;
				}

			// Only successful lookups are cached. An unknown user ID ID is queried again on every
			// call.
			secsignIdCache.put(userIdIds, secSignId);

			// Update case insensitive name cache
			CacheManager.getInstance().getOrCreateThreadCache(getClass(), String.class, SecSignID.class)
				.put(secSignId.getName().toLowerCase(), secSignId);
			}

		return secSignId;
		}

	/**
	 * Gets the SecSign ID of a user name from the thread cache or the
	 * database. The name cache is case insensitive.
	 *
	 * @param name The user name.
	 * @param requestContext The request context.
	 * @param connection  The database connection.
	 * @return The SecSign ID or null, if no such ID could be found.
	 * @throws SQLException If there was an error resolving this SecSign ID.
	 */
	private final SecSignID getSecSignIdByName(
		String name, RequestContext requestContext,
		Connection connection)
	throws SQLException, ServiceException
		{
		if (name == null)
			{
			return null;
			}

		Cache userIdCache = CacheManager.getInstance().getOrCreateThreadCache(getClass(), String.class, SecSignID.class);
		SecSignID secSignId = (SecSignID) userIdCache.get(name.toLowerCase());

		if (secSignId == null)
			{
			secSignId = asService(() -> new SecSignIdBL(requestContext, null).getSecSignIdForUsername(name, tenantId, false, connection));

			if (secSignId == null)
				{
				return null;
				}

			userIdCache.put(secSignId.getName().toLowerCase(), secSignId);

			CacheManager.getInstance().getOrCreateThreadCache(getClass(), Long.class, SecSignID.class)
				.put(secSignId.getUserIdId(), secSignId);
			}

		return secSignId;
		}

	private final UserId getUserIdById(
		Long id,
		RequestContext requestContext,
		Connection connection)
		throws SQLException, ServiceException
		{
		// IDs below 1 are treated as no user and never queried.
		if (id == null || id < 1L)
			{
			return null;
			}
		// Misses are remembered for the lifetime of this mailer, so each unknown ID is queried at
		// most once.
		if (unknownUserIds.contains(id))
			{
			return null;
			}

		Cache userCache = CacheManager.getInstance().getOrCreateThreadCache(getClass(), Long.class, UserId.class);

		UserId user = (UserId) userCache.get(id);
		if (user == null)
			{
			try
				{
				user = BlFactory.getInstance(UserIdService.class).getById(id, connection);
				}
			catch (SQLException | ServiceException e)
				{
				Logger.error(e);
				}

			if (user == null)
				{
				unknownUserIds.add(id);
				return null;
				}
			// PIN user IDs
			if (user.getUserIdTypeId().intValue() == 4)
				{
				final UserId pinUser = user;
				user.setPin(asService(() -> BlFactory.getInstance(PinAccountService.class)
					.findPinByUserIdAndOrg(pinUser.getId(), pinUser.getOrgId(), connection)));
				}

			userCache.put(id, user);
			}
		return user;
		}

	/**
	 * Gets the profile data of a user. If the user has no profile, the data
	 * are looked up in Azure or at the LDAP servers. The result is cached per
	 * thread, also if no profile was found.
	 *
	 * @param name The user name.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return The user's profile or null.
	 * @throws SQLException If a database error occurs.
	 * @throws ServiceException If the LDAP lookup failed.
	 */
	private final IdProfile getUserProfile(String name,
	                                       RequestContext requestContext, Connection connection)
	throws SQLException, ServiceException
		{
		Cache userProfileCache =
			CacheManager.getInstance().getOrCreateThreadCache(getClass(), String.class, IdProfile.class);
		// This throws for a null name, so callers must pass a name.
		IdProfile fullProfile = (IdProfile) userProfileCache.get(name.toLowerCase());
		if (fullProfile == null)
			{
			SecSignID secSignId = getSecSignIdByName(name, requestContext, connection);

			if (secSignId != null)
				{
				fullProfile = asService(() -> new IdProfileDao(requestContext, null).findBySecSignId(secSignId, connection));
				}

			// The fallback order is: the local profile first, then the Azure lookup for
			// Microsoft-online contexts, then the LDAP connectors for use cases 14 and 3.
			if (fullProfile == null)
				{
				if (this.appContext instanceof ExternalUserLinkRequest)
					{
					ExternalUserLinkRequest context = (ExternalUserLinkRequest) this.appContext;
					if (SoapUtils.isExactlyTrue(context.getIdentityProvider().getUseGraphApi()))
						{
						GraphApiClient graphClient = context.getGraphClient();
						if (null != graphClient)
							{
							try
								{
								Logger.info("Looking for user data of '" + name + "' in Azure since this user has never logged in here before and "
									+ "hence has no profile here.");
								fullProfile = graphClient.getUserProfile(name);
								if (null == fullProfile)
									Logger.warn("No user '" + name + "' in Azure found. Therefore no profile data about this user is available from Azure.");
								else
									Logger.info("User profile data of '" + name + "' have been retrieved from Azure since this user has never logged in here before and "
										+ "hence has no profile here.");
								}
							catch (ParseException | SecSignerException exc)
								{
								Logger.error("Could not look up the user profile data of '" + name + "' in Azure: " + exc.getMessage());
								Logger.error(exc);
								}
							}
						}
					}
				if (null == fullProfile)
					{
					List<LdapConnector> connectors = null;
					List<LdapConnector> accessDirectories = null;
					ExtLdapDirService directoryDao = new ExtLdapDirService(requestContext, null);
					try
						{
						connectors = directoryDao.getConnectorsForUseCase(14, tenantId, connection);
						accessDirectories = directoryDao.getConnectorsForUseCase(3, tenantId, connection);
						}
					catch (SQLException | SecSignerException involatibleException)
						{
						Logger.error("Could not get LDAP connectors to look up the e-mail address of the workflow user '"
						+ name + "': " + involatibleException.getMessage());
						Logger.error(involatibleException);
						}

					List<LdapConnector> searchingDirectories = new ArrayList<>();

					if (null != connectors)
						searchingDirectories.addAll(connectors);

					if (null != accessDirectories)
						searchingDirectories.addAll(accessDirectories);

					for (LdapConnector ldapConnector : searchingDirectories)
						{
						Logger.info("Looking for user data of '" + name + "' at the LDAP server at " + ldapConnector.getServerUrl()
							+ " since this user has never logged in here before and hence has no profile here.");
						ExtLdapDir ldapDirectory = ldapConnector.getLdapDir();
						if (null == ldapDirectory)
							{
							Logger.error("Signature portal mailer: The ldapConnector for " + ldapConnector.getServerUrl() + " does not have an ExtLdapDir object.");
							String loginAttribute = "sAMAccountName";
							}
						else if (StringUtil.isNullOrEmpty(ldapDirectory.getAttrAccountName()))
							{
							String loginAttribute = "sAMAccountName";
							}

						List<OAuthUserData> ldapUsersData;
						try
							{
							ldapUsersData = ldapConnector.queryUsers(name, true);
							}
						catch (ParseException | SecSignerException issue)
							{
							Logger.error(issue);
							// An LDAP query failure aborts the whole lookup, unlike the connector
							// listing failure above, which is only logged.
							throw new ServiceException("Could not look up the user '" + name + "' at the LDAP server: " + issue.getMessage());
							}
						// The last found user data are used
						for (OAuthUserData ldapUserData : ldapUsersData)
							{
							fullProfile = ldapUserData.getProfile();
							Logger.debug("Found user's '" + name + "' data at the LDAP server: '" + fullProfile.getFirstName()
							      + "', '" + fullProfile.getLastName() + "', '" + fullProfile.getEmailAddress() + "'.");
							}
						}
					}
				}
			}
		// A null result is cached as well. Because a null entry reads as "not cached", the lookup
		// will be retried on the next call.
		userProfileCache.put(name.toLowerCase(), fullProfile);

		return fullProfile;
		}

	/**
	 * Gets the profiles of several users.
	 *
	 * @param emails The user names of the users.
	 * @param mailOverride An email address set in all profiles, or null.
	 * @param requestContext The request context.
	 * @param connection     The database connection.
	 * @return A map containing the profiles keyed by the user names.
	 * @throws ServiceException Thrown in case no profile data could be obtained.
	 * @throws SQLException     Thrown in case of a database error.
	 */
	private final Map<String, IdProfile> getProfilesForEmails(final Set<String> emails,
	                                                          final String mailOverride,
	                                                          RequestContext requestContext,
	                                                          Connection connection) throws SQLException, ServiceException
		{
		Map<String, IdProfile> profileByEmailAddress = new HashMap<>();
		if (emails != null)
			{
			for (String email : emails)
				{
				IdProfile fullProfileData = getUserProfile(email, requestContext, connection);
				// This throws if no profile was found for a name, so every name must resolve to a
				// profile.
				if (!StringUtil.isNullOrEmpty(mailOverride))
					fullProfileData.setEmailAddress(mailOverride);

				profileByEmailAddress.put(email, fullProfileData);
				}
			}
		return profileByEmailAddress;
		}

	private final String getEmailAddress(String userName, IdProfile data)
		throws ServiceException
		{
		String address = data != null
			? data.getEmailAddress()
			: null;

		// The user name is used as the address only if the configuration allows it and the name
		// passes the email check. The DNS check runs only when it is enabled. Otherwise the
		// profile address is returned, which may be null.
		if (StringUtil.isNullOrEmpty(address)
		    && workflowConf.getUsrNameIsMailAddr()
		    && !StringUtil.isNullOrEmpty(userName))
			{
			Logger.info("Did not find an email address for user '" + userName + "' but will use"
			      + " the username as email address as it is set in the workflow config.");

			boolean dnsCheck;
			try
				{
				dnsCheck = workflowConf.getBooleanSetting("dnscheck_email_address");
				}
			catch (SecSignerException e)
				{
				throw new ServiceException("Cannot read the workflow setting for the DNS check of email addresses: " + e.getMessage(), e);
				}
			if (EmailAddressValidator.isValidEmailAddress(userName, dnsCheck, false))
				{
				return userName;
				}

			Logger.info("User name '" + userName + "' is not an email address. Cannot use it to inform"
			      + " signer.");
			}

		return address;
		}

	private final Long getWorkflowContextId(WorkflPortfolio portfolio, Connection connection)
		{
		if (portfolio == null)
			{
			return null;
			}
		if (portfolio.getWorkflowContextId() != null)
			{
			WorkflowContext context = loadWorkflowContext(portfolio.getWorkflowContextId(), connection);
			if (context != null)
				{
				return context.getEMailGroupId();
				}
			}
		return portfolio.getEMailGroupId();
		}

	private final int getProfileLanguage(IdProfile data)
		{
		int profileLanguageId = data != null
			? LanguageDao.getLanguageId(data.getLanguage())
			: -1;
		// Language IDs below 1 fall back to the configuration default, or to -1 if that default is
		// not set.
		if (profileLanguageId < 1)
			{
			Logger.info("Did not find any language in user profile. "
			      + "Use workflow configuration default value "
			      + workflowConf.getMailDefaultLangId());

			return workflowConf.getMailDefaultLangId() != null
				? Integer.parseInt(workflowConf.getMailDefaultLangId())
				: -1;
			}

		return profileLanguageId;
		}

	/**
	 * Gets all signers of the given workflow step.
	 *
	 * @param portfolio The workflow portfolio.
	 * @param stepId The workflow step.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return The signers or null, if the step could not be found.
	 * @throws RestException if the portfolio has no steps.
	 */
	@Nullable
	private final List<WflPfStepSigner> getStepSigners(WorkflPortfolio portfolio,
	                                                   Long stepId, RequestContext requestContext,
	                                                   Connection connection)
		throws ServiceException, SQLException, RestException
		{
		WorkflPfStep wrkflPfStep = getStepCache().get(stepId);

		// Lazy loading
		if (wrkflPfStep == null)
			{
			loadSteps(portfolio, requestContext, connection);
			wrkflPfStep = getStepCache().get(stepId);
			}

		if (wrkflPfStep == null)
			{
			return null;
			}
		return wrkflPfStep.getSigners();
		}

	/**
	 * Gets all signers of the step previous to the given workflow step.
	 *
	 * @param portfolio The workflow portfolio.
	 * @param stepId The workflow step.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return The signers or null, if there is no previous step.
	 * @throws RestException if the portfolio has no steps.
	 */
	@Nullable
	private final List<WflPfStepSigner> getPrevStepSigners(WorkflPortfolio portfolio,
	                                                       Long stepId, RequestContext requestContext,
	                                                       Connection connection)
	throws RestException, ServiceException, SQLException
		{
		WorkflPfStep wrkflPfStep = getStepCache().get(stepId);

		// Lazy loading
		if (wrkflPfStep == null)
			{
			loadSteps(portfolio, requestContext, connection);
			wrkflPfStep = getStepCache().get(stepId);
			}

		if (wrkflPfStep != null && wrkflPfStep.getPreviousStep() != null)
			{
			return wrkflPfStep.getPreviousStep().getSigners();
			}

		return null;
		}

	/**
	 * Gets all signers of the step next to the given workflow step.
	 *
	 * @param portfolio The workflow portfolio.
	 * @param stepId The workflow step.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return The signers or null, if there is no next step.
	 * @throws RestException if the portfolio has no steps.
	 */
	@Nullable
	private final List<WflPfStepSigner> getNextStepSigners(WorkflPortfolio portfolio,
	                                                       Long stepId, RequestContext requestContext,
	                                                       Connection connection)
		throws ServiceException, SQLException, RestException
		{
		WorkflPfStep wrkflPfStep = getStepCache().get(stepId);

		// Lazy loading
		if (wrkflPfStep == null)
			{
			loadSteps(portfolio, requestContext, connection);
			wrkflPfStep = getStepCache().get(stepId);
			}

		if (wrkflPfStep != null && wrkflPfStep.getNextStep() != null)
			{
			return wrkflPfStep.getNextStep().getSigners();
			}

		return null;
		}

	/**
	 * Loads all steps of the given workflow portfolio with their signers,
	 * links each step to its previous and next step and caches the steps.
	 *
	 * @param portfolio The workflow portfolio whose steps should be loaded.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 *
	 * @throws RestException if the portfolio has no steps.
	 */
	private final void loadSteps(WorkflPortfolio portfolio,
	                             RequestContext requestContext, Connection connection)
		throws ServiceException, SQLException, RestException
		{
		List<WorkflPfStep> signerSteps = new PortfolioStepDao(requestContext, null).findByPortfolio(portfolio.getId(), connection);

		if (signerSteps.isEmpty())
			{
			throw new RestException("Could not get next workflow step. No workflow"
			                        + " steps found in workflow portfolio with ID '" + portfolio.getId() + "'.",
			                        500);
			}

		WorkflowPfStepSignerDao signerDao = new WorkflowPfStepSignerDao(requestContext, null);

		int stepCount = signerSteps.size();
		// Steps are linked in the order the DAO returns them. For example, with three steps the
		// first has no previous step, the middle one links to both neighbours, and the last has no
		// next step.
		for (int i = 0; i < stepCount; i++)
			{
			WorkflPfStep wrkflPfStep = signerSteps.get(i);

			if (i == 0)
				{
				wrkflPfStep.setPreviousStep(null);
				if (stepCount > 1)
					{
					wrkflPfStep.setNextStep(signerSteps.get(1));
					}
				else
					{
					wrkflPfStep.setNextStep(null);
					}
				}
			else
				{
				wrkflPfStep.setPreviousStep(signerSteps.get(i - 1));
				if (stepCount > i + 1)
					{
					wrkflPfStep.setNextStep(signerSteps.get(i + 1));
					}
				else
					{
					wrkflPfStep.setNextStep(null);
					}
				}

			List<WflPfStepSigner> signers = asService(() -> signerDao.findByStepAndPortfolio(wrkflPfStep.getId(),
			                                                     portfolio.getId(), connection));
			// The signer list is copied, so later changes to it do not touch the DAO result.
			wrkflPfStep.setSigners(new ArrayList<>(signers));

			getStepCache().put(wrkflPfStep.getId(), wrkflPfStep);
			}
		}

	/**
	 * @return The set of email addresses already informed by a kind of email.
	 * @param key The kind of email, e.g. "signer", "signerReminderAndEditing" ...
	 */
	private final Set<String> getInformedSet(String key)
		{
		// One set is kept per kind of email, so informing a user about one kind does not suppress
		// other kinds.
		return informedEmailsByKey.computeIfAbsent(key, k -> new HashSet<>());
		}

	/**
	 * Creates the default placeholders and replacements required for each email.
	 *
	 * @param portfolio   The portfolio about the email informs.
	 * @param stepId    The ID of the workflow step. May be null.
	 * @param emailRecipient   The user name of the recipient.
	 * @param languageId    The language used in the email.
	 * @param forStarter  True, if the email is sent to the workflow starter side.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @return A map containing all placeholders with their replacements.
	 */
	public Map<String, String> createPlaceholders(final WorkflPortfolio portfolio,
	                                              final Long stepId, final String emailRecipient,
	                                              final int languageId,
	                                              boolean forStarter,
	                                              RequestContext requestContext,
	                                              Connection connection)
		throws ServiceException, SQLException, RestException
		{
		return createPlaceholders(portfolio, stepId, emailRecipient,
		                          languageId, forStarter, null, requestContext, connection);
		}

	/**
	 * Creates the default placeholders and replacements required for each email.
	 *
	 * @param portfolio   The portfolio about the email informs.
	 * @param stepId      The ID of the workflow step. May be null.
	 * @param emailRecipient     The user name of the recipient.
	 * @param languageId  The language used in the email.
	 * @param forStarter  True, if the email is sent to the workflow starter side.
	 * @param starter     The SecSign ID used as workflow starter if forStarter is set. May be null.
	 * @param requestContext     The request context.
	 * @param connection The database connection.
	 * @return A map containing all placeholders with their replacements.
	 */
	private final Map<String, String> createPlaceholders(final WorkflPortfolio portfolio,
	                                                     final Long stepId, final String emailRecipient,
	                                                     final int languageId,
	                                                     boolean forStarter,
	                                                     SecSignID starter,
	                                                     RequestContext requestContext,
	                                                     Connection connection)
		throws ServiceException, SQLException, RestException
		{
		Map<String, String> portfolioReplacements = new HashMap<>();

		WorkflPfStep nextStep = stepId != null
			? loadWorkflowStep(stepId, connection)
			: null;

		portfolioReplacements.put("WORKFLOW_NAME", portfolio.getName());

		String localeCode = LanguageDao.getLanguageCode(languageId);
		// Unknown language IDs fall back to English date and action texts.
		if (localeCode == null)
			{
			localeCode = "en";
			}
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
		                                                       DateFormat.LONG,
		                                                       new Locale(localeCode));

		if (portfolio.getStartDate() != null)
			{
			portfolioReplacements.put("WORKFLOW_CREATE_DATE", dateFormat.format(portfolio.getStartDate()));
			}
		else
			{
			portfolioReplacements.put("WORKFLOW_CREATE_DATE", "");
			}

		// Workflow start date
		if (portfolio.getDateStarted() != null)
			{
			portfolioReplacements.put("WORKFLOW_START_DATE", dateFormat.format(portfolio.getDateStarted()));
			}
		else
			{
			portfolioReplacements.put("WORKFLOW_START_DATE", "");
			}

		if (nextStep != null)
			{
			final String finalLocaleCode = localeCode;
			portfolioReplacements.put("WORKFLOW_ACTION",
			                          BlFactory.getInstance(WflActionOptionDao.class).getActionTypeIds(nextStep.getWorkflowActionId(), connection).stream()
				                          .map(id -> SignatureMessages.getActionTypeMessage(id.intValue(), "", tenantId))
				                          .collect(Collectors.joining(", ")));
			}
		else
			{
			portfolioReplacements.put("WORKFLOW_ACTION", "");
			}

		portfolioReplacements.put("WORKFLOW_REJECTION_DATE",
		                          DateFormat.getDateTimeInstance(DateFormat.LONG,
		                                                         DateFormat.LONG,
		                                                         new Locale(localeCode))
		                                    .format(new Date()));

		fillDashboardLinks(portfolio, nextStep, emailRecipient, portfolioReplacements,
		                   forStarter, requestContext, localeCode);

		if (forStarter && starter != null)
			{
			fillStarterFromId(portfolio, starter, portfolioReplacements, requestContext,
			                  connection);
			}
		else
			{
			fillStarterFromPortfolio(portfolio, portfolioReplacements, requestContext,
			                         connection);
			}

		if (nextStep != null)
			{
			fillPortfolioNotes(nextStep, portfolio, portfolioReplacements, requestContext,
			                   connection);
			}

		return portfolioReplacements;
		}

	/**
	 * Saves the dashboard, login, signature and download URLs to the placeholder map.
	 *
	 * @param portfolio The portfolio connected to the map of placeholders.
	 * @param step The workflow step. If null, the dashboard URL is used as
	 *             signature and download URL.
	 * @param secsignId The user name added to the URLs. May be null.
	 * @param placeholders The placeholders which are extended with the URLs.
	 * @param isCreator {@code true}, if the link should direct to the workflow creator dashboard,
	 *                  otherwise {@code false}.
	 * @param requestContext The request context.
	 * @param localeCode The language code.
	 */
	private final void fillDashboardLinks(final WorkflPortfolio portfolio,
	                                      final WorkflPfStep step,
	                                      final String secsignId,
	                                      final Map<String, String> placeholders,
	                                      final boolean isCreator,
	                                      RequestContext requestContext,
	                                      String localeCode)
		{
		UrlBuilder dashboardUrl
			= UrlBuilder.forOrg(tenantId)
			            .appendPath("/rest/signatureportal/v1/ui/Dashboard/");
		if (null != secsignId)
			dashboardUrl.addParam("username", secsignId);

		// Redirect directly to the dashboard of the role
		boolean directDashboardLinks = false;
		try
			{
			directDashboardLinks = workflowConf.isDirectDashboardLinks();
			}
		catch (SecSignerException e)
			{
			Logger.error(e);
			}
		if (directDashboardLinks)
			{
			if (isCreator)
				{
				dashboardUrl.appendPath("Creator");
				}
			else
				{
				dashboardUrl.appendPath("Signer");
				}
			}

		String dashboardLocation = dashboardUrl.build();
		placeholders.put("SIGNATURE_PORTAL_DASHBOARD_URL", dashboardLocation);

		placeholders.put("DASHBOARD_LOGIN_URL", UrlBuilder.buildUrl(tenantId, DashboardRequests.loginPath()));

		String newSignatureTaskUrl;
		String portfolioDownloadUrl;

		if (step != null)
			{
			newSignatureTaskUrl = SignatureEditorPage.getEditorUrlFor(portfolio, step.getId(), secsignId);
			portfolioDownloadUrl = PortfolioActionHandler.buildDownloadUrl(portfolio, step.getId(), secsignId);
			}
		else
			{
			// Without a step, the signature and download URLs point to the dashboard, so the
			// pattern placeholders are never left empty.
			newSignatureTaskUrl = dashboardLocation;
			portfolioDownloadUrl = dashboardLocation;
			}

		placeholders.put("SIGNATURE_PORTAL_SIGNATURE_URL", newSignatureTaskUrl);
		placeholders.put("SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL", portfolioDownloadUrl);
		}

	/**
	 * Fills the portfolio note and the step note joined with the messages of the step.
	 *
	 * @param step The workflow step.
	 * @param portfolio The portfolio whose note should be inserted.
	 * @param placeholders The placeholders to fill.
	 * @param requestContext The request context.
	 * @param connection The database connection.
	 * @throws SQLException Thrown in case an error occurred.
	 */
	private static void fillPortfolioNotes(WorkflPfStep step,
	                                       WorkflPortfolio portfolio,
	                                       Map<String, String> placeholders,
	                                       RequestContext requestContext,
	                                       Connection connection)
	throws SQLException
		{
		if (portfolio != null && !StringUtil.isNullOrEmpty(portfolio.getNote()))
			{
			placeholders.put("PORTFOLIO_NOTE", portfolio.getNote());
			placeholders.put("WORKFLOW_NOTE", portfolio.getNote());
			}
		else
			{
			placeholders.put("PORTFOLIO_NOTE", "");
			placeholders.put("WORKFLOW_NOTE", "");
			}

		String messages = new WorkflPfMessageDao(requestContext, null)
			.findMessagesChangedSince(step.getId(), step.getPortfolioId(), connection).stream()
			.map(WorkflPfMessage::getMessageBody)
			.collect(Collectors.joining(", "));

		String stepNote = step.getNote();
		// Empty parts are dropped. For example, a step note "A" with no messages gives "A", and
		// both present give "A, msgs".
		String finalStepNoteStr = StringUtil.joinNonEmpty(", ", new String[] {stepNote, messages});

		placeholders.put("WORKFLOW_SIGNER_NOTE", StringUtil.isNullOrEmpty(finalStepNoteStr) ? "" : finalStepNoteStr);
		}

	/**
	 * Fills the placeholders of the previous or the next signer.
	 *
	 * @param prevSigner If true, the placeholders of the previous signer are
	 *                   filled, otherwise the ones of the next signer.
	 * @param signer   The neighbour signer.
	 * @param globalEmailData The placeholder map to fill.
	 * @param requestContext The request context.
	 * @param connection the database connection
	 *
	 * @throws ServiceException if the signer could not be resolved.
	 * @throws SQLException if a database error occurs.
	 */
	private final void fillNeighbourSignerPlaceholders(
		boolean prevSigner,
		WflPfStepSigner signer,
		Map<String, String> globalEmailData,
		RequestContext requestContext,
		Connection connection) throws ServiceException, SQLException
		{
		String nameKey;
		String firstnameKey;
		String lastnameKey;
		String secsignidKey;

		if (prevSigner)
			{
			nameKey = "WORKFLOW_PREV_SIGNER_NAME";
			firstnameKey = "WORKFLOW_PREV_SIGNER_FIRSTNAME";
			lastnameKey = "WORKFLOW_PREV_SIGNER_LASTNAME";
			secsignidKey = "WORKFLOW_PREV_SIGNER_SECSIGNID";
			}
		else
			{
			nameKey = "WORKFLOW_NEXT_SIGNER_NAME";
			firstnameKey = "WORKFLOW_NEXT_SIGNER_FIRSTNAME";
			lastnameKey = "WORKFLOW_NEXT_SIGNER_LASTNAME";
			secsignidKey = "WORKFLOW_NEXT_SIGNER_SECSIGNID";
			}

		// Initialize placeholders as empty string
		globalEmailData.put(nameKey, "");
		globalEmailData.put(firstnameKey, "");
		globalEmailData.put(lastnameKey, "");
		globalEmailData.put(secsignidKey, "");

		// The branches run in order of precedence: a user ID ID, a user group, a generic group, a
		// visible external name, and finally the user name.
		if (signer.getUserIdId() != null)
			{
			SecSignID secSignId = getSecSignIdByUserId(signer.getUserIdId(), requestContext, connection);
			Signer2 profile = Signer2.ofSecSignId(secSignId);
			// An unresolved user ID ID still gets a display name, computed from a recipient built
			// on the null ID.
			if (secSignId != null)
				{
				IdProfile userData = getUserProfile(secSignId.getName(), requestContext, connection);
				profile.setProfile(userData);
				globalEmailData.put(firstnameKey, userData.getFirstName());
				globalEmailData.put(lastnameKey, userData.getLastName());
				globalEmailData.put(secsignidKey, secSignId.getName());
				}
			globalEmailData.put(nameKey, EmailPatternUtils.getDisplayName(profile, connection));
			}
		else if (signer.getUserGroupId() != null)
			{
			UserGroup searchPattern = asService(() -> new UserGroupDao(requestContext, null).findByIdAndOrg(
				signer.getUserGroupId(),
				workflowConf.getOrgId(), connection));
			globalEmailData.put(lastnameKey, searchPattern.getName());
			globalEmailData.put(nameKey, searchPattern.getName());
			}
		else if (signer.getGenericUserGroupId() != null)
			{
			BusinessObject groupData = new GenericUserGroupRepository(requestContext, null)
				.getById(signer.getGenericUserGroupId(), connection);

			globalEmailData.put(lastnameKey, groupData.getName());
			globalEmailData.put(nameKey, groupData.getName());
			}
		else if (signer.getExtUserName() != null && SoapUtils.isTrue(signer.isExternalNameVisible()))
			{
			globalEmailData.put(firstnameKey, signer.getSignerFirstName());
			globalEmailData.put(lastnameKey, signer.getSignerLastName());
			globalEmailData.put(secsignidKey, signer.getExtUserName());
			globalEmailData.put(nameKey, EmailPatternUtils.getDisplayName(recipientFromSigner(signer), connection));
			}
		else if (signer.getSignerName() != null)
			{
			IdProfile userData = getUserProfile(signer.getSignerName(), requestContext, connection);
			globalEmailData.put(firstnameKey, userData.getFirstName());
			globalEmailData.put(lastnameKey, userData.getLastName());
			globalEmailData.put(secsignidKey, signer.getSignerName());
			globalEmailData.put(nameKey, EmailPatternUtils.getDisplayName(recipientFromSigner(signer), connection));
			}
		}

	/**
	 * Gets the IDs of the documents the signers of a workflow step have to sign.
	 *
	 * @param connection The database connection.
	 * @param workflowPfId The workflow portfolio step ID.
	 * @return A list of document IDs.
	 * @throws SQLException Thrown in case of an database error.
	 */
	private final List<Long> getInformedSignerIds(Connection connection, Long workflowPfId)
		throws SQLException
		{
		return BlFactory.getInstance(WorkflowPfSignDocSignerDao.class).findSignDocIds(connection, workflowPfId);
		}

	/**
	 * Checks whether the signers of a workflow step have documents to sign.
	 *
	 * @param connection The database connection.
	 * @param workflowPfId The workflow portfolio step ID.
	 * @return <code>true</code> if documents are to sign, otherwise <code>false</code>.
	 * @throws SQLException Thrown in case of an database error.
	 */
	private final Boolean hasInformedSigner(Connection connection, Long workflowPfId)
		throws SQLException
		{
		return BlFactory.getInstance(WorkflowPfSignDocSignerDao.class).hasSignDocs(connection, workflowPfId);
		}

	/**
	 * @return The ID of the tenant of the workflow configuration.
	 */
	public Long getTenantId()
		{
		return tenantId;
		}

	/**
	 * @return The thread cache of the workflow portfolio steps.
	 */
	@NotNull
	private final Cache<Long, WorkflPfStep> getStepCache()
		{
		return CacheManager.getInstance()
			.getOrCreateThreadCache(getClass(), Long.class, WorkflPfStep.class);
		}
	
	/** A store call whose errors are passed on as by {@link #asService(StoreCall)}. */
	private interface StoreCall<R, X extends Exception>
		{
		R call() throws SecSignerException, X;
		}

	/**
	 * Runs a store call; a service error is passed on as it is, any other error of the store as
	 * ServiceException.
	 */
	private static <R, X extends Exception> R asService(StoreCall<R, X> call)
	throws ServiceException, X
		{
		try
			{
			return call.call();
			}
		catch (ServiceException e)
			{
			throw e;
			}
		catch (SecSignerException e)
			{
			throw new ServiceException(e.getMessage(), e);
			}
		}
}
