package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrkflSgnrPattern;

/** Abstract base class with some helper methods related to the management of step signers.
 */
public abstract class WorkflowPortfolioBase extends WorkflowPortalBase
{
	/** Builds a step signer from the given receiver map, validates it against the workflow config and saves it for the step.
	 * @param step WorkflowStep or WorkflPfStep
	 * @param workflowPortfolioId the portfolio of the step
	 * @param receiver map with the signer information
	 * @param signerBeforeEdit optional signer which is replaced by the new one
	 * @param ctx the service context
	 * @param connection the database connection
	 * @return the saved signer
	 * @throws SQLException
	 * @throws SecSignerException
	 * @throws SecResultException
	 */
	protected WorkflStepSigner saveStepSigner(final WorkflowStep step,
		final Long workflowPortfolioId,
		final Map<String, Object> receiver,
		final WorkflStepSigner signerBeforeEdit,
		final RequestContext ctx,
		final Connection connection) throws SQLException, SecSignerException, SecResultException
	{
		// The organisation id is read once so the config lookup and the external user record refer
		// to the same organisation.
		final Long ORG_ID = getOrgId();

		final WflStepSignerDao stepSignerDao = new WflStepSignerDao(ctx, getDbAdapter());
		final WorkflowPfStepSignerDao pfStepSignerDao = new WorkflowPfStepSignerDao(ctx, getDbAdapter());
		// The signer is built with config checks enabled, so inform settings that the config
		// forbids are rejected here before any other validation runs.
		final WorkflStepSigner signer = buildStepSigner(step, receiver, null, true, ctx, connection);

		final WorkflowConf conf = loadConfForOrg(ORG_ID, ctx, connection);

		// Computed once and reused for the access type checks, the secret, the contact checks and
		// the external user record below.
		final boolean isExternalSigner = SignerType.isExternalSigner(signer);
		//check if external users are allowed as signers
		if((conf.getAllowPlaceHolder() == null || !conf.getAllowPlaceHolder()) && isExternalSigner)
			throw new SecResultException("External users have been disabled as signer but '" + signer.getSignerName() + "' is an external user with email address'" + signer.getEmailAddress() + "'.", 400);

		//check if usergroups are allowed as signers
		if((conf.getAllowWorkflowMsgs() == null || !conf.getAllowWorkflowMsgs()) && (signer.getWorkflSignerTypeId().intValue() == 2 || signer.getUserGroupId() != null))
			throw new SecResultException("Usergroups have been disabled as signer but '" + signer.getSignerName() + "' is usergroup with ID '"+ signer.getUserGroupId() + "'.", 400);
		//check if placeholders are allowed as signers
		if((conf.getAllowDelegates() == null || !conf.getAllowDelegates()) && SignerType.isPlaceholderSigner(signer))
			throw new SecResultException("Placeholder users have been disabled as signer but '" + signer + "' is a palceholder.", 400);

		// A missing setting counts as not allowed, so substitutes are rejected unless the setting
		// is explicitly true.
		if(SoapUtils.isNotTrue(conf.getAllowClosures()) && SoapUtils.isExactlyTrue(signer.getIsSubstitute()))
			throw new SecResultException("Signer substitutes have been disabled but '" + signer.getSignerName() + "' is set a substitute.", 400);
		// As above, a null setting is treated as disabled and a signer flagged as delegate is
		// rejected.
		if(SoapUtils.isNotTrue(conf.getForbidSameSigner()) && SoapUtils.isExactlyTrue(signer.getIsDelegate()))
			throw new SecResultException("Signer delegates have been disabled but '" + signer.getSignerName() + "' is set a delegate.", 400);

		//validate specific settings are possible for all allowed action options

		final WflActionOptionDao actionOptionDao = new WflActionOptionDao(ctx, getDbAdapter());
		// Every access type of the step action is checked, so a single action option with another
		// access type fails the whole signer.
		final List<Long> accessTypes = actionOptionDao.getAccessTypeIds(step.getWorkflowActionId(), connection);

		//placeholders don't correspond to users and thus cannot authenticate
		if(SoapUtils.isNotTrue(signer.getPlaceholder()) && SoapUtils.isNotTrue(signer.getIsDelegate()))
		{
			// These access checks apply only to signers that are neither placeholders nor
			// delegates, since those cannot authenticate themselves.
			if(isExternalSigner)
			{
				// The SMS setting is checked first; when it is true the mail OTP setting is not
				// looked at.
				if(SoapUtils.isExactlyTrue(conf.getAllowPartialLnEid()))
				{
                    // Any access type other than 3 is rejected; an empty list passes because
                    // anyMatch is false for an empty stream.
                    if(accessTypes.stream().anyMatch((type) -> type.intValue() != 3))
                        throw new SecResultException("The SMS OTP workflow step access is null for the external user '" + signer.getEmailAddress() + "'. But it is required via config, that the external user must authenticate via SMS OTP.", 400);
				}
				else if(SoapUtils.isExactlyTrue(conf.getEnableDocProc()))
				{
					// Same rule for mail OTP: only access type 2 may appear on the action options.
					if(accessTypes.stream().anyMatch((type) -> type.intValue() != 2))
					    throw new SecResultException("The Mail OTP workflow step access is null for the external user '" + signer.getEmailAddress() + "'. But it is required via config, that the external user must authenticate via Mail OTP.", 400);
				}
			}

			//check the approval types of the action options against the config settings
			for(WflActionOption accessOption : actionOptionDao.getActionOptions(step.getWorkflowActionId(), connection))
			{
				final Long actionType = accessOption.getWflActionTypeId();
				final Long approvedTypeId = accessOption.getSigApprovalId();

				//seal actions must be approved with the configured approval type
				if(conf.isSigApprovalForSealNotOne() && WorkflActionTypeDao.isSealType(actionType.intValue()))
				{
					// A missing approval type and approval type 1 are both rejected for seal
					// actions.
					if (approvedTypeId == null || approvedTypeId.equals(1L))
					{
						throw new SecResultException("Workflow signer must approve seal action with "+ WorkflAccessTypeDao.typeToCode(conf.getIntSetting("sig_approval_for_seal")), 412);
					}
					else if (approvedTypeId.intValue() != conf.getIntSetting("sig_approval_for_seal")) //compare as int values
					{
						throw new SecResultException("Workflow signer must approve seal action with " +
							   	WorkflAccessTypeDao.typeToCode(conf.getIntSetting("sig_approval_for_seal")) + " " +
								"but " + WorkflAccessTypeDao.typeToCode(approvedTypeId.intValue()) + " is configured.", 412);
					}
				}
			}
		}

		// Only non legacy steps produce a WflPfStepSigner, so this branch covers portfolio steps.
		if(signer instanceof WflPfStepSigner)
		{
			final WflPfStepSigner pfSigner = (WflPfStepSigner)signer;
			//Set the step id for each signer - important to save every signer to the corresponding portfolio
			pfSigner.setWorkflPfStepId(step.getId3());
			pfSigner.setPortfolioId(workflowPortfolioId);
			pfSigner.setActive(true);
			// Each external signer gets a new secret when saved, so a replacement signer never
			// inherits the secret of the one it replaces.
			if(isExternalSigner)
				pfSigner.setSecret(ExternalSession.generateSecret());

			// On edit, every signer of this step is set inactive before the new signer is
			// inserted; the new one stays active because setActive(true) was called on it above.
			if (signerBeforeEdit != null)
			{
				//remember the replaced signer and set the signers of this step inactive
				pfSigner.setReplacedSignerId(signerBeforeEdit.getId3());

				final WflPfStepSigner signerToReplace = new WflPfStepSigner();
				signerToReplace.setWorkflPfStepId(step.getId3());

				final WflPfStepSigner values = new WflPfStepSigner();
				values.setActive(false);

				try
                {
                    // The first argument holds the values to write and the second the match
                    // criteria, here the step id, so all signers of the step are affected.
                    pfStepSignerDao.saveSigner(values, signerToReplace, connection);
                }
                catch(DatabaseException | SecSignerException | SQLException e)
                {
                    throw wrapError("Cannot set workflow portfolio step signer inactive in step "+ step.getId3(), e);
                }
			}
		}
		else
		{
			//Set the step id for each signer - important to save every signer to the corresponding portfolio
			signer.setWorkflowStepId(step.getId3());
		}

		final String mailRecipient = signer.getEmailAddress();
		final String mobileMailRecipient = signer.getMobilePhoneNr();
		if(isExternalSigner)
		{
			// getAllowPartialLnEid is unboxed here, so a null setting throws a
			// NullPointerException for external signers.
			if(conf.getAllowPartialLnEid() && StringUtil.isNullOrEmpty(mobileMailRecipient))
				throw new SecResultException("The mobile phone number for the external user '" + signer.getEmailAddress() + "' is empty. But it is required via config, that the external user must authenticate via SMS OTP.", 400);

			// getEnableDocProc is also unboxed and a null value throws in the same way.
			if(conf.getEnableDocProc() && StringUtil.isNullOrEmpty(mailRecipient))
            {
                throw new SecResultException("The email address for the external user is empty. But it is required via config, that the external user must authenticate via email OTP.", 400);
            }

			if(!StringUtil.isNullOrEmpty(mailRecipient))
			{
				// getIsSubstitute is unboxed; the signer was built from getBooleanParam, so a null
				// value would throw here.
				if(!signer.getIsSubstitute())
				{
					// mailRecipient was read from the same getter, so this comparison only fails
					// if the address changes between the two reads.
					if (signer.getEmailAddress() != null && !signer.getEmailAddress().equalsIgnoreCase(mailRecipient))
					{
						throw new SecResultException("The email address for mail OTP differs from the email address of the external user.", 400);
					}

				}

			}
			else if(signer.getIsDelegate())
			{
				// For delegates without an email address, the signer name is compared with the
				// email address ignoring case.
				if(signer.getSignerName() != null && !signer.getSignerName().equalsIgnoreCase(signer.getEmailAddress()))
				{
					throw new SecResultException("The email address for mail OTP differs from the email address of the delegated external user.", 400);
				}
			}
		}

		if(isExternalSigner)
		{
			// The anonymize flag comes from the organisation config and is passed on when the
			// external user is stored.
			boolean anonymize = conf.isAnonymizeExternalUser();

			final ExternalUserDao extUserDao = new ExternalUserDao(ctx, getDbAdapter());
			// The external user is stored before the limit is checked, so the count below already
			// includes this user.
			extUserDao.saveExternalUser(signer.getSignerName(),
					signer.getMobilePhoneNr(),
					signer.getSignerTitle(),
					signer.getSignerFirstName(),
					signer.getSignerLastName(),
					signer.getMailLanguage(),
					anonymize,
					ORG_ID,
					connection);
			//check whether the maximum of external users is exceeded
			long maxExtUsers = ctx.getConfig().getMaxExternalUsers();
			// A limit of 0 or less disables the check; the count must exceed the limit, so
			// reaching it exactly is still allowed.
			if(maxExtUsers > 0 && extUserDao.countAll(connection) > maxExtUsers)
				throw new SecResultException("Cannot create workflow step signer for external user '" + signer.getSignerName() + "'. Maximum number of allowed external users is exceeded.", 500);
		}

		try
		{
			// Legacy steps go to the step signer table; portfolio steps go to the portfolio step
			// signer table.
			if (step.isLegacy())
			{
				stepSignerDao.insert(signer, connection);
			}
			else
			{
				pfStepSignerDao.insert(signer, connection);
			}

		}
		catch(final DatabaseException e)
		{
			throw wrapError("Cannot save the signer for workflow step", e);
		}

		return signer;
	}

	/**
	 * Builds an unsaved signer from the request map. rootInfo may be null and supplies the phone
	 * number and email address only when signerInfo lacks them. With checkConfig set, inform flags
	 * that the config forbids either throw or are dropped.
	 */
	protected WorkflStepSigner buildStepSigner(final WorkflowStep step, final Map<String, Object> signerInfo, final Map<String, Object> rootInfo, final boolean checkConfig, final RequestContext ctx, final Connection connection) throws SecResultException, SQLException, SecSignerException
	{
        // The config is loaded here as well as in saveStepSigner, because this method can be
        // called on its own.
        final WorkflowConf conf = loadConfForOrg(getOrgId(), ctx, connection);

        String signerTitle = null;
        // When the workflow or portfolio flag is set, the name of the current session user
        // replaces the name given in the map.
        if(step.isLegacy())
        {
            if(SoapUtils.isExactlyTrue(getWorkflow(step.getWorkflowId(), ctx, connection).getAllowInitials()))
            {
                signerTitle = getUserNameForSession(getAuthSessionId(), ctx, connection);
            }
        }
        else
        {
            if(SoapUtils.isExactlyTrue(getPortfolio(((WorkflPfStep)step).getPortfolioId(), ctx, connection).getAllowClosures()))
            {
                signerTitle = getUserNameForSession(getAuthSessionId(), ctx, connection);
            }
        }


		// A name is required only when no session user name was taken above.
		if(signerInfo.get("name") == null && signerTitle == null)
			throw new SecResultException("No name is specified for signer " + signerInfo + ".", 400);

		if(signerTitle == null)
			signerTitle = String.valueOf(signerInfo.get("name"));

		if(signerInfo.get("signer_type") == null)
			throw new SecResultException("No signer_type is specified for signer " + signerInfo + ".", 400);

		//use the referenced signer pattern if there is one, otherwise the given signer type
		WrkflSgnrPattern pattern = null;
		final Long wrkflSgnrPatternId = getLongParam("wrkflsgnrpatternid", signerInfo);
		// A pattern id that matches no pattern falls back to the signer_type value below.
		if(wrkflSgnrPatternId != null)
		{
			pattern = new SignerPatternDao(ctx, getDbAdapter()).findPattern(wrkflSgnrPatternId, connection);
		}

		final SignerType st;
		if(pattern != null)
		{
            st = new SignerType(pattern);
		}
		else
		{
            st = new SignerType(MapHelper.getString(signerInfo, new String[]{"signer_type"}));
		}

		final WorkflStepSigner s;
		if(step.isLegacy())
			s = new WorkflStepSigner();
		else
		{
			s = new WflPfStepSigner();
			((WflPfStepSigner) s).setPortfolioId(((WorkflPfStep) step).getPortfolioId());
		}

		s.setSignerName(signerTitle);

		if(signerInfo.get("signerid") != null)
			s.setId(getLongParam("signerid", signerInfo));

		//as first: Procuration short name (overrides the procuration id, if both sent)
		final String procurationName = getStringParam(new String[]{"procuration"});
		if(!StringUtil.isNullOrEmpty(procurationName))
		{
			// The id found for the short name is overwritten further down by procurationid from
			// the map, which may be null.
			s.setProcurementId(new ProcurationDao(ctx, getDbAdapter()).findByShortName(procurationName, getOrgId(), connection).getId3());
		}
		else
		{
			//as next: Procuration id
			if(signerInfo.get("procurationid") != null)
			{
				final Long procurationId = MapHelper.getLong(signerInfo, new String[]{"procurationid"});
				//Check if the procuration exists
				new ProcurationDao(ctx, getDbAdapter()).exists(procurationId, getOrgId(), connection);
				s.setProcurementId(procurationId);
			}
		}

		s.setIsSubstitute(getBooleanParam("issubstitute", signerInfo));
		s.setIsDelegate(getBooleanParam("isdelegate", signerInfo));
		// The extern flag follows the signer type: only the user type counts as extern.
		s.setIsExtern(st.isUser());
		s.setWorkflSignerTypeId(Long.valueOf(st.getTypeCode()));
		s.setMailsender(MapHelper.getString(signerInfo, new String[]{"mailsender"}));
		s.setMailsubject(MapHelper.getString(signerInfo, new String[]{"mailsubject"}));
		s.setMailtext(MapHelper.getString(signerInfo, new String[]{"mailtext"}));
		// This runs unconditionally and replaces the procuration id set above with the map value,
		// or with null if the map has none.
		s.setProcurementId(MapHelper.getLong(signerInfo, new String[]{"procurationid"}));

		final String mailLanguage = MapHelper.getString(signerInfo, new String[]{"maillanguage"});

		// The mail language is kept only if LanguageDao knows it, which it signals with a non zero
		// id; otherwise it stays unset.
		if (LanguageDao.getLanguageId(mailLanguage) != 0)
			s.setMailLanguage(mailLanguage);

		// A signer is a placeholder if its type is a placeholder or if the map flags it as one.
		s.setIsPlaceholder(st.isPlaceholder() || getBooleanParam("isplaceholder", signerInfo));

		final Long tmpPatternId = getLongParam("wrkflsgnrpatternid", signerInfo);
		if(tmpPatternId != null)
			s.setWrkflSgnrPatternId(tmpPatternId);

		// With originalState present, a forbidden inform flag is silently dropped instead of
		// rejected, so stored values can be resent without error.
		final boolean originalStateSet = signerInfo.containsKey("originalState");

		final Boolean signerSpecificInformSetting = MapHelper.getBoolean(signerInfo, new String[]{"signerspecificinformsetting"});

		Boolean informMeToSign = MapHelper.getBooleanOrNull(signerInfo, "informsignertosign");
		// An explicit false in signerspecificinformsetting discards the per signer inform flag,
		// and null is stored instead.
		if(Boolean.FALSE.equals(signerSpecificInformSetting))
			informMeToSign = null;
		if(informMeToSign != null)
		{
			if(checkConfig)
			{
				// API sessions and interactive sessions are governed by different config switches.
				if(permissionChecker.isApiSession())
				{
					if(!conf.getBooleanSetting("signature_portal_api_overrides_signer_mail_config"))
					{
						if (originalStateSet)
						{
							informMeToSign = null;
						}
						else
						{
							throw new SecResultException("Cannot set value 'informsignertosign' in API session. This must be allowed in the workflow config.", 489);
						}
					}
				}
				else
				{
					if(!conf.getBooleanSetting("workflow_starter_overrides_signer_mail_config"))
					{
						if (originalStateSet)
						{
							informMeToSign = null;
						}
						else
						{
							throw new SecResultException("Cannot set value 'informsignertosign' by template editor or workflow starter. This must be allowed in the workflow config.", 489);
						}
					}
				}
			}
			s.setInformSignerToSign(informMeToSign);
		}
		else
			s.setInformSignerToSign((Boolean)null);

		// Same rules as informsignertosign: dropped by the signer specific switch, and either
		// checked against config or ignored when originalState is set.
		Boolean informMeAtEnd = MapHelper.getBooleanOrNull(signerInfo, "informsigneratend");
		if(Boolean.FALSE.equals(signerSpecificInformSetting))
			informMeAtEnd = null;

		if(informMeAtEnd != null)
		{
			if(checkConfig)
			{
				if(permissionChecker.isApiSession())
				{
					if(!conf.getBooleanSetting("signature_portal_api_overrides_signer_mail_config"))
					{
						if (originalStateSet)
						{
							informMeAtEnd = null;
						}
						else
						{
							throw new SecResultException("Cannot set value 'informsigneratend' in API session. This must be allowed in the workflow config.", 489);
						}
					}
				}
				else
				{
					if(!conf.getBooleanSetting("workflow_starter_overrides_signer_mail_config"))
					{
						if (originalStateSet)
						{
							informMeAtEnd = null;
						}
						else
						{
							throw new SecResultException("Cannot set value 'informsigneratend' by template editor or workflow starter. This must be allowed in the workflow config.", 489);
						}
					}
				}
			}
			s.setInformSignerAtEnd(informMeAtEnd);
		}
		else
			s.setInformSignerAtEnd((Boolean)null);

		// The user is looked up by SecSign ID first, then in Azure AD when the session came
		// through Azure, then in LDAP; the first match wins.
		if(st.isGroup() || st.isSecSignIdUser())
		{
			//create a local signer either with the secsignid or with the user name of an external system
			SecSignID secsignid = getSecSignIdByName(signerTitle, false, ctx, connection);
			if(secsignid == null)
			{
				Logger.logTrace("No SecSign ID found with username '" + signerTitle + "'. Check external systems connected to the SecSign ID Server.");
				boolean userFound = false;

				if(permissionChecker instanceof ExternalUserLinkRequest)
				{
					//Search in Azure AD for this user
					Logger.logTrace("Search for user '" + signerTitle + "' in Azure AD since the current user has logged in via Azure.");
					ExternalUserLinkRequest perm = (ExternalUserLinkRequest)permissionChecker;
					if(perm.getIdentityProvider().isMicrosoftOnline())
					{
						GraphApiClient graphClient = perm.getGraphClient();
						//check, if there is one user found
						try
						{
							String[] aadMailaddresses = graphClient.searchUserEmails(signerTitle);
							// A null result and an empty result both mean that no user was found.
							if(aadMailaddresses == null || aadMailaddresses.length < 1)
							{
								Logger.logTrace("Found no user for '" + signerTitle + "' in Azure AD.");
							}
							else
							{
								userFound = true;
							}
						}
						catch(SecSignerException | ParseException e)
						{
							throw wrapError("Cannot search for user with name '" + signerTitle + "'", e);
						}
					}
				}
				else
				{
					Logger.logTrace("No identity broker session. Cannot check Azure AD whether username '" + signerTitle + "' exists.");
				}
				//if not found in Azure AD, check LDAP if active
				if(!userFound)
				{
					DirectoryDao directoryDao = new DirectoryDao(ctx, getDbAdapter());
					ExtLdapDir directory = permissionChecker.getLdapDir();
					if(directory != null)
					{
						DirectoryEntry entry = directoryDao.getDirectory(directory.getOrgId(), getOrgId(), true, connection);
						// The session's LDAP directory is used only if it is enabled for use case
						// 14 or 3.
						if(isOtpValid(entry.getUseCases(), 14, connection) ||
								isOtpValid(entry.getUseCases(), 3, connection))
						{
							//search in LDAP
							if(entry.userExists(signerTitle))
								userFound = true;
							else
								Logger.logTrace("Found no user for '" + signerTitle + "' in Active Directory/LDAP " + entry.getUrl() + ".");
						}
						else
							Logger.logTrace("Cannot check username in Active Directory/LDAP " + entry.getUrl() + " as the Active Directory/LDAP is not suitable for the usecases 'dashboard login' or 'signature portal search'.");
					}
					else if(permissionChecker.isLdapAvailable())
					{
						//Check the defaults for the organization
						final Set<DirectoryEntry> directories = directoryDao.getConnectorsForUseCases(
								new int[]{14, 3},
								getOrgId(),
								connection);
						// Without a session directory, the organisation's connectors for the same
						// use cases are searched, and the search stops at the first match.
						if(CollectionUtils.isNotEmpty(directories))
						{
							for(DirectoryEntry entry : directories)
							{
								if(entry.userExists(signerTitle))
								{
									userFound = true;
									break;
								}
								else
									Logger.logTrace("Found no user for '" + signerTitle + "' in Active Directory/LDAP " + entry.getUrl() + ".");
							}
						}
						else
							Logger.logTrace("No external LDAP directory found. Cannot check LDAP directory whether username '" + signerTitle + "' exists.");
					}
				}
				// Remote users found this way are stored by lowercase user name; SecSign ID users
				// are stored by user id instead.
				if(!userFound)
					throw new SecResultException("Did not find a SecSign ID nor a remote user for user name '" + signerTitle + "'", 404, signerTitle);
				else
					s.setUserName(signerTitle.toLowerCase());
			}
			else
			{
				s.setUserIdId(secsignid.getUserIdId());
			}
		}
		else if(st.isRemoteUser() || st.isRemoteGroup())
		{
			//remote user or remote group:
			//create an internal usergroup signer with this group
			Long signerGroupId = findUserGroupId(signerTitle, true, ctx, connection);

			// An internal group is preferred; a generic external group mapping is only the
			// fallback.
			if(signerGroupId == null)
			{
				//no normal group found with this title. Try if there is a generic user group mapping
				//search for external signer group
				GenericGroup userGroup = findExternalUserGroup(signerTitle, ctx, connection);
				if(userGroup == null)
				{
					throw new SecResultException("Did not find a remote usergroup for usergroup name '" + signerTitle + "'", 404, signerTitle);
				}
				else
				{
					s.setExtUserGroup(signerTitle);
					s.setGenericUserGroupId(userGroup.getExternalId(connection));
				}
			}
			else
			{
				s.setUserGroupId(signerGroupId);
				final String contactEmailAddress = MapHelper.getString(signerInfo, new String[]{"contactemailaddress"});
				if(!StringUtil.isNullOrEmpty(contactEmailAddress))
					s.setContactEmailAddr(contactEmailAddress);
			}
		}
		else if(st.isUser())
		{
			s.setEmailAddress(signerTitle);
			// For external users the name must be a valid email address, with a DNS check if the
			// config asks for one.
			if(!EmailAddressValidator.isValidEmailAddress(signerTitle, conf.getBooleanSetting("dnscheck_email_address"), true))
			{
				throw new SecResultException("The given email address '" + signerTitle + "' for the external signer is not a valid email address.", 400, signerTitle);
			}
		}

		//set values
		s.setMobilePhoneNr(getSignerFromMap(signerInfo));
		if(!st.isUser())
		{
			// The user type keeps its name as email address; every other type takes the address
			// from the map.
			s.setEmailAddress(getExtUserNameFromMap(signerInfo));
		}
		if(rootInfo != null)
		{
			if(StringUtil.isNullOrEmpty(s.getMobilePhoneNr()))
			{
				s.setMobilePhoneNr(getSignerFromMap(rootInfo));
			}
			if(StringUtil.isNullOrEmpty(s.getEmailAddress()))
			{
				s.setEmailAddress(getExtUserNameFromMap(rootInfo));
			}
		}
		final Object firstname = signerInfo.get("firstname");
		if(firstname != null)
			s.setSignerFirstName(String.valueOf(firstname));
		final Object lastname = signerInfo.get("lastname");
		if(lastname != null)
			s.setSignerLastName(String.valueOf(lastname));
		final Object title = signerInfo.get("title");
		if(title != null)
			s.setSignerTitle(String.valueOf(title));

		return s;
	}

	/**
	 * User, placeholder and delegated signers are skipped; only the other signer types are
	 * recorded through the manager DAO.
	 */
	protected void saveSigner(WflPfStepSigner s, Long workflowId, RequestContext ctx, Connection connection) throws SecSignerException, SQLException
	{
		final SignerType st = new SignerType(s);
		if(st.isUser() || st.isPlaceholder() || st.isDelegated())
			return;

		final WorkflPfManagerDao managerDao = new WorkflPfManagerDao(ctx, getDbAdapter());
		managerDao.saveEntry(s, workflowId, connection);
	}

	/**
	 * The same signer types are skipped here, so only the others become observers of the
	 * portfolio.
	 */
	protected void saveSignerForPortfolio(WflPfStepSigner s, Long portfolioId, RequestContext ctx, Connection connection) throws SecSignerException, SQLException
	{
		final SignerType st = new SignerType(s);
		if(st.isUser() || st.isPlaceholder() || st.isDelegated())
			return;

		final WorkflPfObserverDao observerDao = new WorkflPfObserverDao(ctx, getDbAdapter());
		observerDao.setSignerAsObserver(s, portfolioId, connection);
	}

	/**
	 * Returns a map with portfolioid, docids and docinfo. An empty or null file list gives an
	 * empty map and no portfolio is created. A missing portfolio id creates a new portfolio.
	 */
	protected Map<String, Object> createDocumentsForPortfolio(Long workflowId,
		Long workflowPortfolioId,
		Long folderId,
		Long templateId,
		Long layeredDocId,
		List<DocumentContent> uploadedFiles,
		Map<String, String> docpatterns,
		RequestContext ctx,
		Connection connection) throws SecResultException, SecSignerException, SQLException
	{
		final Map<String, Object> map = new HashMap<>();
		if (CollectionUtils.isEmpty(uploadedFiles))
		{
			Logger.logTrace("Cannot create workflow documents and add to portfolio. File list is null.");
			return map;
		}

		final WorkflowConf conf = loadConfForOrg(getOrgId(), ctx, connection);
		if(conf.getBooleanSetting("decrypt_purview_pdfs"))
			decryptDocuments(uploadedFiles, ctx);

		final WorkflDocumentDao documentDao = new WorkflDocumentDao(ctx, getDbAdapter());

		final List<Long> wrkflDocIds = new ArrayList<>(uploadedFiles.size());
		final List<Map<String, Object>> wrkflDocInfolost = new LinkedList<>();

		//map the documents names and their selected patterns
		final Map<String, String> calculatedDocumentPatterns;
		if(docpatterns != null)
		{
			// Patterns are checked before anything is created, so an invalid pattern fails without
			// leaving any documents behind.
			validateDocumentPatterns(docpatterns, uploadedFiles, ctx, connection);
			calculatedDocumentPatterns = docpatterns;
		}
		else
		{
			calculatedDocumentPatterns = Collections.emptyMap();
		}

		WorkflPortfolio portfolio = null;

		if(workflowPortfolioId == null)
		{
			portfolio = createPortfolio(defaultWorkflowName(null, ctx, connection), folderId, templateId, getDefaultPortfolioNote(), getOrgId(), ctx, connection);
			workflowPortfolioId = portfolio.getId3();
		}
		else
			portfolio = getPortfolio(workflowPortfolioId, ctx, connection);

		//check that the user has access to the data and uploading documents to the portfolio
		checkPortfolioAccess(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument", false, true, ctx, connection);

		// This starts as the org setting, but when a workflow is given, the workflow flag replaces
		// it in both directions.
		boolean pdfOnly = conf.getBooleanSetting("enforcepdfonly");

		if(workflowId != null)
		{
			final Workflow workflow = getWorkflow(workflowId, ctx, connection);

			final long numDocsAlreadyInPF = documentDao.countByPortfolio(workflowPortfolioId, connection);
			final long numDocsUploaded = uploadedFiles.size();

			long maxNumOfDocs = 0;
			long minNumOfDocs = 0;

			final long numOfDocsAfterUpload = numDocsUploaded + numDocsAlreadyInPF;

			if (workflow.getMinNumOfDocs() != null)
				minNumOfDocs = workflow.getMinNumOfDocs().intValue();

			if(workflow.getMaxNumOfDocs() != null)
			{
				maxNumOfDocs = workflow.getMaxNumOfDocs().intValue();
				// A maximum of 0 disables the limit. For example, max 5 with 3 stored and 3
				// uploaded gives 6 and is rejected. The minimum is read but never enforced here.
				if (maxNumOfDocs > 0 && maxNumOfDocs < numOfDocsAfterUpload)
				{
					throw new SecResultException("Cannot process uploaded documents. To many documents uploaded or already in the portfolio. Max " + maxNumOfDocs + " documents allowed.", 400);
				}
			}

			pdfOnly = workflow.isPdfOnly();
		}

		final List<DocumentContent> initial = new ArrayList<>();
		// A LinkedHashMap keeps upload order, so document indexes follow the order of the uploaded
		// files.
		final Map<String, LinkedList<Pair<DocumentContent, DocumentContent>>> documents = new LinkedHashMap<>();

		//Pass 1:
		//Group all documents with the same name together and collect the .p7s and DER signature files to be processed in pass 2
		for(DocumentContent file : uploadedFiles)
		{
			// Files detected as PKCS#7 by name or as DER by content are treated as signatures and
			// paired in the second pass.
			if(EnvPathUtils.isPkcs7File(file.getName()) || StringUtil.isDerSequence(file.getContent()))
			{
				initial.add(file);
			}
			else
			{
				documents.computeIfAbsent(file.getName(), k -> new LinkedList<>())
					.add(Pair.of(file, null));
			}
		}

		//Pass 2:
		//attach each signature to the document with the same name without extension
		if(!initial.isEmpty())
		{
			for(DocumentContent signature : initial)
			{
				// A signature named "a.pdf.p7s" pairs with the document "a.pdf".
				final String signatureFileNameWithoutExtension = EnvPathUtils.stripExtension(signature.getName());

				final LinkedList<Pair<DocumentContent, DocumentContent>> pairs = documents.get(signatureFileNameWithoutExtension);

				// if we don't have a matching document, the signature is added on its own
				if(pairs != null && !pairs.isEmpty())
				{
					// With a single document of that name, the signature is attached without
					// checking that it verifies.
					if(pairs.size() == 1)
					{
						pairs.getFirst().setValue(signature);
					}
					else
					{
						// With several documents of the same name, the signature goes to the first
						// one it verifies against. If none matches, it is stored on its own under
						// its own name.
						try
						{
	                        boolean found = false;
							final SignedDocument sig = SignedDocumentFactory.open(signature.getContent());
							for(final Pair<DocumentContent, DocumentContent> pair : pairs)
							{
								// the pair should always have a document. we check anyway.
								if(pair.getKey() != null && SignatureVerifier.verify(pair.getKey().getContent(), sig))
								{
									pair.setValue(signature);
                                    //the signature belongs to this document, stop searching
                                    found = true;
									break;
								}
							}

                            if(!found)
                            {
                                documents.computeIfAbsent(signature.getName(), k -> new LinkedList<>())
                                    .add(Pair.of(null, signature));
                            }
						}
						catch(Exception e)
						{
							Logger.logException(e);
							// If opening or verifying fails, the signature is added as a
							// standalone entry to the same name group.
							pairs.add(Pair.of(null, signature));
						}
					}
				}
				else
				{
				    documents.computeIfAbsent(signature.getName(), k -> new LinkedList<>())
				    	.add(Pair.of(null, signature));
				}
			}
		}

		//final Pass: Create documents from pairs
		final List<Pair<DocumentContent, DocumentContent>> finalLoop = documents.values().stream()
			.flatMap(Collection::stream)
			.collect(Collectors.toList());

        //counter for the document index in the portfolio
		int docIndex = 0;

		for(final Pair<DocumentContent, DocumentContent> tuple : finalLoop)
		{
			final DocumentContent os = tuple.getKey();
			final DocumentContent sig = tuple.getValue();

			//case: neither the document nor the signature is set
			if(os == null && sig == null)
			{
				Logger.logTrace("Found a tupel in uploaded document where neither the document is set nor the signature.");
				continue;
			}

            final WorkflDocument document;

			if(os == null && sig != null)
			{
				//the tuple has a p7s or DER signature file with no matching document
				Logger.logTrace(describeDocument(null, sig.getContent(), false, ctx, connection).toString());

				// os is null here, so a document is created from the signature alone.
				document = createTemplateDocument(workflowPortfolioId, layeredDocId, os, sig, docIndex, ctx, connection);

				//collect the document information and the document id
				wrkflDocInfolost.add(documentToMap(document));
				wrkflDocIds.add(document.getId3());

				//increase the document index
				docIndex++;
			}
			else
			{
				//case where there is no signature
				if(sig == null)
				{
					//get the filename and extension of the current document
					final String filename = os.getName();
					// A name without a dot yields the whole name as the extension, because
					// lastIndexOf returns -1.
					final String fileExt = filename.substring(filename.lastIndexOf('.') + 1);

					//get all convertible extensions
					final String[] convertibleExtensions = ctx.getServiceSettings().getConvertibleExtensions();
					boolean autoConvertForExt = false;
					for (final String extension : convertibleExtensions)
					{
						if(extension.equalsIgnoreCase(fileExt))
						{
							autoConvertForExt = true;
							break;
						}
					}

					final boolean autoConvertEnabled;
					final boolean convertDocuments;

					autoConvertEnabled = ctx.getConfig().isAutoConvertEnabled();
					convertDocuments = conf.getBooleanSetting("convert_documents");

					//convert the document to pdf if conversion is enabled and the file extension is convertible
					if (autoConvertEnabled && convertDocuments && autoConvertForExt)
					{
						final DocumentConverter converter = new DocumentConverterImpl(ctx);
						final String sourceFileNameWithoutExtension = filename.substring(0, filename.lastIndexOf('.'));
						final byte[] targetDocument = converter.convert(os.getContent(), fileExt, "pdf");

						os.setContent(targetDocument);
						os.setName(sourceFileNameWithoutExtension + ".pdf");
					}
				}

				//if only pdf documents are allowed, check the header of the document
				if (pdfOnly)
				{
					final boolean hasValidHeader = os.hasValidHeader();
					if (!hasValidHeader)
					{
						throw new SecResultException("Cannot process uploaded documents. Only pdf documents are allowed.",400, Collections.singletonMap(os.getName(),os.getName()),null,null);
					}
				}

				//get and check the chosen docpattern
				final String selectedpattern = calculatedDocumentPatterns.get(os.getName());
				if(selectedpattern != null)
				{
					// A matching pattern replaces layeredDocId for this file and for all later
					// files too, since the parameter itself is reassigned.
					layeredDocId = new WorkflDocPatternDao(ctx, getDbAdapter()).findPattern(selectedpattern, getOrgId(), connection).getId3();
				}

				document = createTemplateDocument(workflowPortfolioId, layeredDocId, os, sig, docIndex, ctx, connection);

				//collect the document information and the document id
				wrkflDocInfolost.add(documentToMap(document));
				wrkflDocIds.add(document.getId3());

				//increase the document index
				docIndex++;
			}

			// Uploads into a completed portfolio are recorded as an access event with the document
			// hash.
			if (WorkflPortfolioJob.isCompletedState(portfolio))
			{
				final WorkflPfStep portfolioStep = getPortfolioStep(portfolio.getCurrentStepId(), ctx, connection);
				// os is null for a signature-only entry, so this line throws when the portfolio is
				// completed.
				final String docName = os.getName();
				final DocumentDigest digest = ctx.getDigestService().hash(document);
				final String docHash = HexUtil.toHex(digest.getDigest());
				final String docHashAlgo = digest.getAlgorithm();
				final DocAccessEvent docAccessEvent = new DocAccessEvent(docName, docHash, docHashAlgo);
				ctx.getEventService().record(portfolio, portfolioStep, docAccessEvent, WorkflowTask.create(35), null);
			}
		}

		map.put("portfolioid", workflowPortfolioId);
		map.put("docids", wrkflDocIds);
		map.put("docinfo", wrkflDocInfolost);
		return map;
	}

}
