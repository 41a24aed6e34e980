/*
 * Reads and writes four per-organisation mail configurations (SMTP sign, SMTP check, SMTP inbox
 * and mail admin) for the organisation of the current session, converting between stored business
 * objects and transfer objects. Each setter maps the transfer object into a business object and
 * stamps it with the session org id. It then updates the main record, replaces its child rows,
 * re-reads the result through the matching getter into the organisation's holder, and flushes that
 * configuration. loadStoredSettings seeds missing rows at startup and fills every organisation's
 * holder by running the getters inside a request per organisation.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.bo.Org;
import welroren.secpki.bo.EmailCondition;
import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.MailAdminConfig;
import welroren.secpki.bo.SmtpCheckClient;
import welroren.secpki.bo.SmtpCheckConfig;
import welroren.secpki.bo.SmtpInboxClient;
import welroren.secpki.bo.SmtpInboxConfig;
import welroren.secpki.bo.SmtpSignClients;
import welroren.secpki.bo.SmtpSignConfig;
import welroren.secpki.bo.SmtpSignDivertTo;
import welroren.secpki.bo.SmtpSignSubjRepl;
import welroren.user.bo.UserId;

@ServiceComponent
public class MailConfigService implements SigningConfig {

   @InjectDependency
   private RequestContext daoFactory;

   @InjectDependency
   private Connection connection;

   @InjectDependency
   private SecAppServerThread context;

   /**
    * Loads the stored mail settings of every organisation at the server's start and hands them to
    * the SMTP servers and mail senders. An organisation without stored settings gets those of the
    * settings file first, as the administrator's mail settings are kept up to date with it.
    */
   public static void loadStoredSettings(final RequestContext ctx) throws SQLException, SecSignerException, SecResultException, BoException {
      // A single connection serves the whole startup run and is released in the finally block,
      // even on failure.
      final Connection con = ctx.openConnection();
      try {
         final List<Org> orgs = OrgDao.loadOrgs(ctx, con);
         // These DAOs are built without a thread context because no session exists at startup.
         final SmtpSignConfigDao signDao = new SmtpSignConfigDao(ctx, null);
         final SmtpCheckConfigDao checkDao = new SmtpCheckConfigDao(ctx, null);
         final SmtpInboxConfigDao inboxDao = new SmtpInboxConfigDao(ctx, null);
         final MailAdminConfigManager mailAdminDao = new MailAdminConfigManager(ctx, null);
         // The org ids that already have rows are collected so that only missing rows are inserted
         // and existing settings are never overwritten.
         final Set<Long> signOrgs = signDao.getAllConfigs(con).stream().map(SmtpSignConfig::getOrgId).collect(Collectors.toSet());
         final Set<Long> checkOrgs = checkDao.getAllConfigs(con).stream().map(SmtpCheckConfig::getOrgId).collect(Collectors.toSet());
         final Set<Long> inboxOrgs = inboxDao.getAllConfigs(con).stream().map(SmtpInboxConfig::getOrgId).collect(Collectors.toSet());
         for (final Org org : orgs) {
            final Long orgId = org.getId();
            if (!signOrgs.contains(orgId)) {
               signDao.insert(signDao.readFromProperties(orgId), con);
            }
            if (!checkOrgs.contains(orgId)) {
               // The check config is read from properties without an org id, so the id is set on
               // it afterwards.
               final SmtpCheckConfig checkConfig = checkDao.readFromProperties(ctx, con);
               checkConfig.setOrgId(orgId);
               checkDao.insert(checkConfig, con);
            }
            if (!inboxOrgs.contains(orgId)) {
               inboxDao.insert(inboxDao.readFromProperties(orgId), con);
            }
            // The mail admin config is updated from the properties for every organisation, whether
            // or not a row exists.
            mailAdminDao.updateFromProperties(mailAdminDao.findByOrgId(orgId, con), mailAdminDao.buildFromProperties(orgId), con);
         }
         // The seeded rows are committed before any organisation's holder is filled.
         ctx.commit(con);

         for (final Org org : orgs) {
            // read as a request of the organisation reads them
            ctx.beginRequest();
            final SecAppServerThread orgThread = SecAppServerThread.create();
            final UserId orgUser = new UserId();
            orgUser.setOrgId(org.getId());
            orgThread.setUserId(orgUser);
            ctx.setAttribute(Connection.class, con);
            ctx.setAttribute(SecAppServerThread.class, orgThread);
            try {
               final SigningConfig service = ctx.getMailConfigManager();
               final ComponentHolder stored = ctx.forOrgId(org.getId());
               stored.setSignConfig(service.getSigningProfile());
               stored.setSignatureFormat(service.getTimestampSettings());
               stored.setListSettings(service.getRevocationSettings());
               stored.setMailSettings(service.getPolicy());
            } finally {
               RequestContext.finishRequest();
            }
         }
         // The flushes run once, after every organisation's holder has been filled.
         ctx.flushSmtpSignConfig();
         ctx.flushSmtpCheckConfig();
         ctx.flushSmtpInboxConfig();
         ctx.flushMailAdminConfig();
      } finally {
         ctx.releaseConnection(con);
      }
   }

   @Override
   public SignConfigTo getSigningProfile() throws SecSignerException, SQLException {

      Logger.logDump("Get Smtp Sign Configuration");
      final SmtpSignConfigDao smtpSignConfigDao = new SmtpSignConfigDao(daoFactory, context);
      final SmtpSignClientsDao smtpSignClientsDao = new SmtpSignClientsDao(daoFactory, context);
      final SmtpSignDivertToDao smtpSignDivertToDao = new SmtpSignDivertToDao(daoFactory, context);
      final SmtpSignSubjReplDao smtpSignSubjReplDao = new SmtpSignSubjReplDao(daoFactory, context);
      final SignatureConditionService smtpSignConditionsService = new SignatureConditionService(this.daoFactory, context);

      // The child lists are all loaded by the id of the organisation's sign config.
      final SmtpSignConfig smtpSignConfig = smtpSignConfigDao.getByOrgId(context.getSessionOrgId(), connection);

      final List<SmtpSignDivertTo> divertToList = smtpSignDivertToDao.getByConfigId(smtpSignConfig.getId(), connection);
      final List<SmtpSignClients> smtpSignClientsList = smtpSignClientsDao.getByConfigId(smtpSignConfig.getId(), connection);
      final List<SmtpSignSubjRepl> smtpSignSubjReplList = smtpSignSubjReplDao.getByConfigId(smtpSignConfig.getId(), connection);

      final List<EmailCondition> emailConditions = smtpSignConditionsService.loadSortedConditions(connection);


      final SignConfigTo signConfigTo = TransferObject.copyFromBo(smtpSignConfig, new SignConfigTo());
      signConfigTo.setRecipients(smtpSignClientsList.stream().map(SmtpSignClients::getClientAllowed).collect(Collectors.toList()));
      // Collected into a HashMap so that null keys and values are allowed
      final Map<String, String> headersMap = divertToList.stream().collect(HashMap::new, (m, divertTo)-> m.put(divertTo.getDivertToIn(), divertTo.getDivertToOut()), HashMap::putAll);
      signConfigTo.setHeaders(headersMap);

      final Map<String, String> replacementsMap = smtpSignSubjReplList.stream().collect(HashMap::new, (m, smtpSignSubjRepl)-> m.put(smtpSignSubjRepl.getSubjectReplaceIn(), smtpSignSubjRepl.getSubjectReplaceOut()), HashMap::putAll);
      signConfigTo.setExtraParams(replacementsMap);

      // When conditions load as null, attachments stay unset. Null entries are dropped before
      // copying.
      if(emailConditions != null) {
         final List<AuditRecord> attachments = emailConditions.stream().filter(Objects::nonNull).map(emailSignCon -> TransferObject.copyFromBo(emailSignCon, new AuditRecord())).collect(Collectors.toList());
         signConfigTo.setAttachments(attachments);
      }

      return signConfigTo;
   }

   @Override
   public void setSigningProfile(final SignConfigTo signConfigTo) throws SecSignerException, SQLException, BoException {

      Logger.logDump("Update SmtpSign configuration");
      SmtpSignConfig smtpSignConfig;
      try {
         Logger.logDump("Convert TO to SmtpSignConfig");
         // A mapping failure is logged and rethrown unchanged.
         smtpSignConfig = BaseDao.fillBoFromMap(TransferObject.toMap(signConfigTo), new SmtpSignConfig());
      } catch(AttributeNotFoundException e) {
         Logger.logError("Could not map updated data to SmtpSignConfig BO: " + e.getMessage());
         throw e;
      }

      final Long orgId = context.getSessionOrgId();
      smtpSignConfig.setOrgId(orgId);

      final SmtpSignConfigDao smtpSignConfigDao = new SmtpSignConfigDao(daoFactory, context);
      final SmtpSignClientsDao smtpSignClientsDao = new SmtpSignClientsDao(daoFactory, context);
      final SmtpSignDivertToDao smtpSignDivertToDao = new SmtpSignDivertToDao(daoFactory, context);
      final SmtpSignSubjReplDao smtpSignSubjReplDao = new SmtpSignSubjReplDao(daoFactory, context);

      // The id returned by updateConfig becomes the parent id of every replaced child list.
      final Long id = smtpSignConfigDao.updateConfig(smtpSignConfig, orgId, connection);

      // Recipients, headers and subject replacements each fully replace the stored rows of this
      // config.
      final List<SmtpSignClients> smtpSignClientsList = signConfigTo.getRecipients().stream().map(recipient -> { final SmtpSignClients smtpSignClients = new SmtpSignClients(); smtpSignClients.setClientAllowed(recipient); return smtpSignClients; } ).collect(Collectors.toList());
      smtpSignClientsDao.replaceClients(smtpSignClientsList, id, connection);

      final List<SmtpSignDivertTo> divertToList = signConfigTo.getHeaders().entrySet().stream().map(header -> { final SmtpSignDivertTo smtpSignDivertTo = new SmtpSignDivertTo(); smtpSignDivertTo.setDivertToIn(header.getKey()); smtpSignDivertTo.setDivertToOut(header.getValue()); return smtpSignDivertTo; }).collect(Collectors.toList());
      smtpSignDivertToDao.replaceDivertTos(divertToList, id, connection);

      final List<SmtpSignSubjRepl> smtpSignSubjReplList = signConfigTo.getExtraParams().entrySet().stream().map(replacement -> { final SmtpSignSubjRepl smtpSignSubjRepl = new SmtpSignSubjRepl(); smtpSignSubjRepl.setSubjectReplaceIn(replacement.getKey());smtpSignSubjRepl.setSubjectReplaceOut(replacement.getValue()); return smtpSignSubjRepl; }).collect(Collectors.toList());
      smtpSignSubjReplDao.replaceReplacements(smtpSignSubjReplList, id, connection);

      // Conditions are synced before the re-read below, so the holder receives them.
      syncSmtpSignConditions(signConfigTo.getAttachments());

      // Re-reading from the database stores the saved form, including condition ids just assigned.
      daoFactory.forOrgId(orgId).setSignConfig(getSigningProfile());
      daoFactory.flushSmtpSignConfig();
   }


   /**
    * Makes the stored conditions match the attachment list, including its order. Each condition's
    * super condition is the attachment before it, which turns the list into a chain.
    */
   private final void syncSmtpSignConditions(final List<AuditRecord> attachments) throws SecSignerException, SQLException, BoException {

      // attachment is in fact an SmtpSignCon object
      // if attachment has no id => insert smtpSignCon
      // if attachment has id => update smtpSignCon
      // if id is in database but not in attachment => delete smtpSignCon

      final SignatureConditionService sigSmtpSignConditionDao = new SignatureConditionService(daoFactory, context);

      List<EmailCondition> databaseSmtpCons = sigSmtpSignConditionDao.loadSortedConditions(connection);
      final Long orgId = context.getSessionOrgId();

      // delete conditions
      if (databaseSmtpCons == null) {
         // Null is treated as empty, so every attachment is then handled as an insert or lookup.
         databaseSmtpCons = Collections.emptyList();
      }
      // A stored id missing from the attachments is deleted. For example, stored ids {1, 2, 3}
      // with attachment ids {2, null} delete 1 and 3.
      final List<Long> idsToBeDeleted = databaseSmtpCons.stream().map(EmailCondition::getId).filter(id -> attachments.stream().noneMatch(att -> id.equals(att.getId()))).collect(Collectors.toList());

      for (Long id : idsToBeDeleted) {
         final EmailCondition conToBeDeleted = databaseSmtpCons.stream().filter(con -> con.getId().equals(id)).findFirst().orElseThrow(() -> new SecSignerException("Could not find EmailCondition to be deleted in database, with id: " + id));
         // Each DAO call returns the refreshed list, which replaces the local copy so later
         // lookups see current rows.
         databaseSmtpCons = sigSmtpSignConditionDao.deleteCondition(conToBeDeleted, connection);
      }


      // for each attachment
      final List<EmailCondition> insertedDbSmtpCons = new ArrayList<>();

      // The loop walks a copy of the list but updates the same AuditRecord objects. An id assigned
      // to a newly inserted item is therefore seen as the super id of the item after it.
      for(ListIterator<AuditRecord> it = new LinkedList<>(attachments).listIterator(); it.hasNext(); ) {
         final EmailSignCon smtpSignCon = new EmailSignCon();
         final AuditRecord attachment = it.next();

         smtpSignCon.setId(attachment.getId());
         smtpSignCon.setDescription(attachment.getDescription());
         smtpSignCon.setSignatureMode(attachment.getSignatureMode());
         smtpSignCon.setOrgId(orgId);

         // if there is no attachment before the current one
         if (it.previousIndex() == 0) {
            smtpSignCon.setSuperConditionId((Long) null);
         }
         else {
            it.previous();
            final AuditRecord previous = it.previous();
            smtpSignCon.setSuperConditionId(previous.getId());
            it.next();
            it.next();
         }

         if (attachment.getId() == null) {
            databaseSmtpCons = sigSmtpSignConditionDao.insertCondition(smtpSignCon, connection);
            // take the id of the inserted condition from the returned list
            if (smtpSignCon.getSuperConditionId() == null) {
               // A condition without a super condition is the chain's root.
               attachment.setId(databaseSmtpCons.get(0).getId());
               continue;
            }
            final Long superReferenceId = smtpSignCon.getSuperConditionId();
            // find the inserted condition by its super condition id
            attachment.setId(databaseSmtpCons.stream().filter(databaseCon -> databaseCon.getSuperConditionId() != null).filter(databaseCon -> databaseCon.getSuperConditionId().equals(superReferenceId)).map(EmailCondition::getId).findFirst().orElseThrow(() -> new SecSignerException("Could not find just created EmailCondition in database with superConditionId:" + superReferenceId)));
         } else {
            final EmailCondition databaseCon = databaseSmtpCons.stream().filter(databaseSmtpCon -> databaseSmtpCon.getId().equals(smtpSignCon.getId())).findFirst().orElseThrow(() -> new SecSignerException("Could not find EmailCondition in database for id " + smtpSignCon.getId()));
            // An update is sent only when the description, super condition id or signature mode
            // differs.
            if (!conditionsDiffer(databaseCon, smtpSignCon)) {
               continue;
            }
            databaseSmtpCons = sigSmtpSignConditionDao.updateCondition(smtpSignCon, connection);
         }
      }
   }

   /**
    * Compares only description, super condition id and signature mode, treating two nulls as
    * equal. The ids are not compared.
    */
   private static boolean conditionsDiffer(final EmailCondition con1, final EmailCondition con2) {
      if (con1.getDescription() == null) {
         if (con2.getDescription() != null) {
            return true;
         }
      } else {
         if (!con1.getDescription().equals(con2.getDescription())) {
            return true;
         }
      }

      if (con1.getSuperConditionId() == null) {
         if (con2.getSuperConditionId() != null) {
            return true;
         }
      } else {
         if (!con1.getSuperConditionId().equals(con2.getSuperConditionId())) {
            return true;
         }
      }

      if (con1.getSignatureMode() == null) {
         if (con2.getSignatureMode() != null) {
            return true;
         }
      } else {
         if (!con1.getSignatureMode().equals(con2.getSignatureMode())) {
            return true;
         }
      }

      return false;
   }

   @Override
   public SignatureFormatTo getTimestampSettings() throws SecSignerException, SQLException {
      Logger.logDump("Get SmtpSigcheck configuration");
      final SmtpCheckConfigDao smtpCheckConfigDao = new SmtpCheckConfigDao(daoFactory, context);
      final SmtpCheckClientDao smtpCheckClientDao = new SmtpCheckClientDao(daoFactory, context);

      final SmtpCheckConfig smtpCheckConfig = smtpCheckConfigDao.getByOrgId(context.getSessionOrgId(), connection);
      // The allowed clients are loaded by the check config's id and exposed as the excluded
      // fields.
      final List<SmtpCheckClient> smtpCheckClients = smtpCheckClientDao.getByConfigId(smtpCheckConfig.getId(), connection);

      Logger.logDump("Convert SmtpCheckConfig and SmtpCheckClients to TO");
      final SignatureFormatTo signatureFormatTo = TransferObject.copyFromBo(smtpCheckConfig, new SignatureFormatTo());
      signatureFormatTo.setExcludedFields(smtpCheckClients.stream().map(SmtpCheckClient::getClientAllowed).collect(Collectors.toList()));

      return signatureFormatTo;
   }

   @Override
   public void setTimestampSettings(final SignatureFormatTo signatureFormatTo) throws BoException, SecSignerException, SQLException {
      Logger.logDump("Update SmtpSigcheck configuration");
      SmtpCheckConfig smtpCheckConfig;
      try {
         Logger.logDump("Convert TO to SmtpCheckConfig");
         smtpCheckConfig = BaseDao.fillBoFromMap(TransferObject.toMap(signatureFormatTo), new SmtpCheckConfig());
      } catch(AttributeNotFoundException e) {
         Logger.logError("Could not map updated data to SmtpCheckConfig BO: " + e.getMessage());
         throw e;
      }
      final Long orgId = context.getSessionOrgId();
      smtpCheckConfig.setOrgId(orgId);

      final SmtpCheckConfigDao smtpCheckConfigDao = new SmtpCheckConfigDao(daoFactory, context);
      final SmtpCheckClientDao smtpCheckClientDao = new SmtpCheckClientDao(daoFactory, context);

      // The org id travels on the business object rather than as a separate argument as in the
      // sign update.
      final Long id = smtpCheckConfigDao.updateConfig(smtpCheckConfig, connection);
      Logger.logDump("Convert allowed clients from TO to SmtpCheckClient list");
      // Each client is also given the parent config id before the stored list is replaced.
      final List<SmtpCheckClient> smtpCheckClients = signatureFormatTo.getExcludedFields().stream().map(recipient -> { final SmtpCheckClient smtpCheckClient = new SmtpCheckClient(); smtpCheckClient.setSmtpCheckConfigId(id); smtpCheckClient.setClientAllowed(recipient); return smtpCheckClient; }).collect(Collectors.toList());
      smtpCheckClientDao.replaceClients(smtpCheckClients, id, connection);

      daoFactory.forOrgId(orgId).setSignatureFormat(getTimestampSettings());
      daoFactory.flushSmtpCheckConfig();
   }

   @Override
   public ListSettingsTo getRevocationSettings() throws SecSignerException, SQLException {
      Logger.logDump("Get SmtpInbox configuration");
      final SmtpInboxConfigDao smtpInboxConfigDao = new SmtpInboxConfigDao(daoFactory, context);
      final SmtpInboxClientDao smtpInboxClientDao = new SmtpInboxClientDao(daoFactory, context);

      final SmtpInboxConfig smtpInboxConfig = smtpInboxConfigDao.getByOrgId(context.getSessionOrgId(), connection);
      // The inbox clients are looked up by config id.
      final List<SmtpInboxClient> smtpInboxClients = smtpInboxClientDao.getByConfigId(smtpInboxConfig.getId(), daoFactory, connection);

      Logger.logDump("Convert SmtpInboxConfig and SmtpInboxClients to TO");
      final ListSettingsTo listSettingsTo = TransferObject.copyFromBo(smtpInboxConfig, new ListSettingsTo());
      listSettingsTo.setEntries(smtpInboxClients.stream().map(SmtpInboxClient::getClientAllowed).collect(Collectors.toList()));
      return listSettingsTo;
   }

   @Override
   public void setRevocationSettings(final ListSettingsTo listSettingsTo) throws BoException, SecSignerException, SQLException {
      Logger.logDump("Update SmtpInbox configuration");
      SmtpInboxConfig smtpInboxConfig;
      try {
         smtpInboxConfig = BaseDao.fillBoFromMap(TransferObject.toMap(listSettingsTo), new SmtpInboxConfig());
      } catch(AttributeNotFoundException e) {
         Logger.logError("Could not map updated data to SmtpInboxConfig BO: " + e.getMessage());
         throw e;
      }
      final Long orgId = context.getSessionOrgId();
      smtpInboxConfig.setOrgId(orgId);

      final SmtpInboxConfigDao smtpInboxConfigDao = new SmtpInboxConfigDao(daoFactory, context);
      final SmtpInboxClientDao smtpInboxClientDao = new SmtpInboxClientDao(daoFactory, context);

      final Long id = smtpInboxConfigDao.updateConfig(smtpInboxConfig, connection);
      Logger.logDump("Convert allowed clients from TO to SmtpInboxClient list");
      final List<SmtpInboxClient> smtpInboxClients = listSettingsTo.getEntries().stream().map(recipient -> { final SmtpInboxClient smtpInboxClient = new SmtpInboxClient(); smtpInboxClient.setSmtpInboxConfigId(id); smtpInboxClient.setClientAllowed(recipient); return smtpInboxClient; }).collect(Collectors.toList());
      smtpInboxClientDao.replaceClients(smtpInboxClients, id, connection);

      daoFactory.forOrgId(orgId).setListSettings(getRevocationSettings());
      daoFactory.flushSmtpInboxConfig();
   }

	@Override
	public MailSettings getPolicy() throws SecSignerException, SQLException {
        Logger.logDump("Get MailAdmin configuration");
        // The mail admin config is a single record with no child rows.
        final MailAdminConfig mailAdminConfig = new MailAdminConfigManager(daoFactory, context).findByOrgId(context.getSessionOrgId(), connection);

        return TransferObject.copyFromBo(mailAdminConfig, new MailSettings());
	}

	@Override
	public void setPolicy(final MailSettings mailSettings) throws SecSignerException, SQLException, BoException {

		Logger.logDump("Update MailAdmin configuration");

		MailAdminConfig mailAdminConfig;

		try {
			Logger.logDump("Convert TO to MailAdminConfig");
			mailAdminConfig = BaseDao.fillBoFromMap(TransferObject.toMap(mailSettings), new MailAdminConfig());
		} catch (final AttributeNotFoundException e) {
			Logger.logError("Could not map updated data to MailAdminConfig BO" + e.getMessage());
			throw e;
		}

		final Long orgId = context.getSessionOrgId();
		mailAdminConfig.setOrgId(orgId);

		final MailAdminConfigManager mailAdminConfigManager = new MailAdminConfigManager(daoFactory, context);
		// As with the other setters, the stored record is re-read into the organisation's holder
		// after the update.
		mailAdminConfigManager.updateConfig(mailAdminConfig, connection);

		daoFactory.forOrgId(orgId).setMailSettings(getPolicy());
		daoFactory.flushMailAdminConfig();
	}
}
