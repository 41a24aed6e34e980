package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.bo.Language;
import welroren.user.bo.SmsProvConfig;

/**
 * REST service to get list of e-mail templates or details of an e-template.
 */
public class EMailTemplateResource extends RestRequest
{
   private static final String[] keys = new String[] {"list"};

   /**
    * Set on each GET and read by toMap for every template map of the request.
    */
   private String defaultSenderAddress;
   /**
    * Set by listTemplates, getTemplateDetails and createTemplate. buildEditorHtml reads it later,
    * so it must be assigned before getContent runs.
    */
   private EMailGroup emailGroup;

   @Override
   protected void doGet(RequestContext requestContext, Connection con) throws SQLException, SecSignerException, SecResultException
   {
      // Angle brackets are replaced by spaces so the address cannot add markup to the JSON or HTML
      // output. The value is stored in a field because toMap copies it into every template map.
      defaultSenderAddress = requestContext.getComponentHolder().getMailSettings().getFromAddress();
      if (defaultSenderAddress != null)
         defaultSenderAddress = defaultSenderAddress.replaceAll("[<>]", " ");

      if (isUsingRestDefaults())
      {
         Long patternTypeId = getPathParamLong("EMailPatternType");
         Long emailGroupId = getPathParamLong("EMailGroup");
         Long languageId = getPathParamLong("Language");

         // The language may be sent as a code instead of a number. In that case the numeric parse
         // gives null and the code is resolved through LanguageDao.
         if (languageId == null && getPathParam("Language") != null)
            languageId = (long)LanguageDao.getLanguageId(getPathParam("Language"));

         // At least one of group and type is needed. Without both, the request is rejected instead
         // of listing everything.
         if (patternTypeId == null && emailGroupId == null)
            throw unknownParameter();

         // Without a language, the request lists all versions. With one, it returns the single
         // matching template.
         if (languageId == null)
         {
            result = listTemplates(emailGroupId, patternTypeId, null, requestContext, con);
         }
         else
         {
            result = getTemplateDetails(emailGroupId, patternTypeId, languageId, requestContext, con);
         }
      }
      else
      {
         // Without the REST default parameters, every template of the organisation is listed.
         result = listTemplates(null, null, null, requestContext, con);
      }
   }

   @Override
   protected void doPost(RequestContext requestContext, Connection con) throws SQLException, SecSignerException, SecResultException
   {
      if (isUsingRestDefaults())
      {
         Long patternId = getPathParamLong(0);
         if (patternId == null)
            throw unknownParameter();

         result = updateTemplate(patternId, requestContext, con);
      }
      else
      {
         result = createTemplate(requestContext, con);
      }
   }

   @Override
   protected void doDelete(RequestContext requestContext, Connection con) throws SQLException, SecSignerException, SecResultException
   {
      if (getPathParamCount() == 1)
      {
         Long patternId = getPathParamLong(0);
         if (patternId == null)
            throw unknownParameter();

         result = deleteTemplate(patternId, requestContext, con);
      }
      else
      {
         throw wrongParameterCount();
      }
   }

   @Override
   public String getStartPath(RequestContext requestContext, Connection con)
   {
      String emailGroupId = getFirstParamValue("EMailGroup");
      return EMailTemplateGroupResource.restPath + '/' + emailGroupId;
   }

   /**
    * Get list of e-mail templates.
    *
    * @param emailGroupId       ID of the e-mail group. Can be <code>null</code>.
    * @param patternType        Type of the e-mail group pattern. Can be <code>null</code> to get list of templates for
    *                           all e-mail groups.
    * @param languageId         Language code of the templates. Can be <code>null</code>.
    * @param requestContext     The request context.
    * @param con                The DB connection.
    * @see #doGet
    */
   final Map<String, Object> listTemplates(Long emailGroupId, Long patternType, String languageId,
      RequestContext requestContext, Connection con) throws SQLException, SecSignerException, SecResultException
   {
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList", requestContext, con))
         throw new SecResultException("User '" + permissionChecker.getUserName()
            + "' is not allowed to get list of email templates.", HttpURLConnection.HTTP_FORBIDDEN);

      emailGroup = emailGroupId == null ? null : BlFactory.getInstance(EMailGroupDao.class).getByIdAndOrg(emailGroupId, getSessionOrgId(), con);

      Map<String, Object> map = new HashMap<String, Object>();
      List<EMailPattern> list;

      if (patternType != null)
      {
         // With no group given, the default group of that pattern type is used. A type alone still
         // narrows the list to one group.
         if (emailGroupId == null)
            emailGroupId = DefaultEmailGroup.getDefaultEmailGroupId(patternType.intValue(), getSessionOrgId(), con);
         else
         {
            // The type is checked only when the group exists in this organisation. An unknown
            // group ID skips the check and simply finds nothing.
            if (emailGroup != null)
               checkPatternType(patternType, emailGroup);
         }
      }

      EMailPatternManager emailPtrnMngr = BlFactory.getInstance(EMailPatternManager.class);

      // This is reached only when neither a group nor a type was given, or when no default group
      // exists for the type.
      if (emailGroupId == null)
      {
         list = emailPtrnMngr.findPatternsByOrg(getSessionOrgId(), con);
      }
      else
      {
         if (StringUtil.isNotEmpty(languageId))
         {
            // Find patterns having the email group ID, patterm type and language ID.
            list = emailPtrnMngr.findPatternsInGroupByType(emailGroupId, patternType,
               LanguageDao.getLanguageId(languageId), false, getSessionOrgId(), con);
         }
         else
         {
            // Find patterns having the email group ID and patterm type.
            list = emailPtrnMngr.findPatternsInGroup(emailGroupId, patternType, false, getSessionOrgId(), con);
         }
      }

      if (!list.isEmpty())
      {
         // Create a hash of the email pattern type to a Set<String> of all language codes
         // code for that type exists.
         Map<String, Set<String>> typeToLangCodesMap = new HashMap<String, Set<String>>();
         Map<String, Set<String>> typeToLangNamesMap = new HashMap<String, Set<String>>();
         for (EMailPattern pattern : list)
         {
            Map<String, Object> recipientMap = toMap(DefaultEmailGroup.toPattern(pattern), requestContext, con);

            String typeString = String.valueOf(pattern.getEMailPttrnTypeId());
            // All patterns of one type share the same Set instances. After the loop, every
            // template map of a type lists every language found for that type, in first-seen
            // order. For example, a type with de and en versions gives both maps ["de","en"].
            Set<String> langCodes = typeToLangCodesMap.computeIfAbsent(typeString, k -> new LinkedHashSet<>());
            langCodes.add((String) recipientMap.get("languagecode"));

            Set<String> langNames = typeToLangNamesMap.computeIfAbsent(typeString, k -> new LinkedHashSet<>());
            langNames.add((String) recipientMap.get("language"));

            // The shared sets are stored, not copies. Later additions for the same type show up in
            // maps that were filled earlier.
            recipientMap.put("languagecodes", langCodes);
            recipientMap.put("languagenames", langNames);

            // Keyed by pattern ID, so versions in different languages stay separate entries.
            map.put(pattern.getId().toString(), recipientMap);
         }
      }

      return map;
   }

   /**
    * Check that the given pattern type ID is one of the patterns within the email group.
    *
    * @param pattern   The email pattern type ID to check.
    * @param group     The email group object.
    * @throws SecResultException On invalid pattern type ID.
    */
   private final void checkPatternType(Long pattern, EMailGroup group)
      throws SecResultException, SecSignerException
   {
      // A pattern type belongs to exactly one default group type. A group of a different type
      // cannot hold it, so the request is answered with 400.
      DefaultEmailGroup defaultGroup = DefaultEmailGroup.getGroupForType(pattern.intValue());
      if (group.getEMailGroupTypeId() != defaultGroup.getGroupType())
         throw new SecResultException("The email pattern " + pattern + " does not belong to the type of email group "
         + group.getEMailGroupTypeId() + ".", HttpURLConnection.HTTP_BAD_REQUEST);
   }

   /**
    * Get details of an e-mail template.
    *
    * @param emailGroupId       ID of the e-mail group.
    * @param patternType        Type of the e-mail group pattern.
    * @param language           ID of the language.
    * @param requestContext     The request conetxt.
    * @param con                The DB connection.
    *
    * @see #doGet
    */
   private final Map<String, Object> getTemplateDetails(Long emailGroupId, Long patternType, Long language,
      RequestContext requestContext, Connection con) throws SQLException, SecSignerException, SecResultException
   {
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails", requestContext, con))
         throw new SecResultException("User '" + permissionChecker.getUserName()
            + "' is not allowed to get details of email template.", HttpURLConnection.HTTP_FORBIDDEN);

      if (emailGroupId == null)
         throw new SecResultException("Email group id is null.", HttpURLConnection.HTTP_BAD_REQUEST);
      if (patternType == null)
         throw new SecResultException("Email pattern type id is null.", HttpURLConnection.HTTP_BAD_REQUEST);
      // A language is needed to pick one version. Group and type alone may match several
      // languages.
      if (language == null)
         throw new SecResultException("Could not find instance of email pattern with type id '" + patternType
            + "' for email group with ID '" + emailGroupId + "'. Language id is null.", HttpURLConnection.HTTP_BAD_REQUEST);
      Long orgId = getSessionOrgId();
      EMailPattern param = new EMailPattern();
      param.setOrgId(orgId);
      param.setEMailGroupId(emailGroupId);
      param.setEMailPttrnTypeId(patternType.intValue());
      param.setLanguageId(language);

      List<EMailPattern> list = BlFactory.getInstance(EMailPatternManager.class).findByExample(param, con);
      if (list.isEmpty())
         throw new SecResultException("Could not find instance of email pattern with type ID '" + patternType
            + "' for email group with ID '" + emailGroupId + "' for language '"
            + LanguageDao.getLanguageCode(language.intValue()) + " (" + language + ")'", HttpURLConnection.HTTP_NOT_FOUND);
      // Group, type, language and org should identify one row. Several matches mean inconsistent
      // data, so this is a 500 and not a client error.
      if (list.size() != 1)
         throw new SecResultException("Found " + list.size() + " instances of email pattern with type ID '" + patternType
            + "' for email group with ID '" + emailGroupId + "' for language '"
            + LanguageDao.getLanguageCode(language.intValue()) + " (" + language + ")' in database.", HttpURLConnection.HTTP_INTERNAL_ERROR);

      Map<String, Object> details = toMap(DefaultEmailGroup.toPattern(list.get(0)), requestContext, con);
      String languageCode = MapHelper.getString(details, "languagecode");

      // The group is loaded after the pattern was found, so a missing pattern gives 404 before any
      // group check.
      emailGroup = BlFactory.getInstance(EMailGroupDao.class).getByIdAndOrg(emailGroupId, orgId, con);
      checkPatternType(patternType, emailGroup);

      // The group and theme are rendered in the template's own language, not the UI language.
      details.put("emailgroup", EMailGroupDao.getEMailGroupMap(emailGroup, getLanguageValue(languageCode), requestContext, con));
      details.put("emailtheme",
         MapHelper.put(TransferObject.toMap(EMailGroupDao.getTheme(emailGroup, languageCode, getSessionOrgId(), requestContext, con)),
         "emaillogo", requestContext.getOrgTheme(getSessionOrgId()).getGroupLogoDataUri(emailGroup, con)));

      // Unlike the list view, details report only the language of this one template.
      details.put("languagecodes", Collections.singletonList(languageCode));
      details.put("languagenames", Collections.singletonList(details.get("language")));

      return details;
   }

   /**
    * Update an e-mail template with the request parameters.
    *
    * @param emailPptrntypeid      ID of the e-mail pattern.
    * @param requestContext        The request context.
    * @param con                   The DB connection.
    *
    * @see #doPost
    */
   private final Map<String, Object> updateTemplate(Long emailPptrntypeid,
      RequestContext requestContext, Connection con) throws SecResultException, SecSignerException, SQLException
   {
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate", requestContext, con))
         throw new SecResultException("User '" + permissionChecker.getUserName()
            + "' is not allowed to update email template.",
            HttpURLConnection.HTTP_FORBIDDEN);

      Long orgId = getSessionOrgId();

      EMailPatternManager manager = BlFactory.getInstance(EMailPatternManager.class);

      // Check that the passed pattern exists.
      EMailPattern lastPttn = BlFactory.getInstance(EMailPatternManager.class).findPatternById(emailPptrntypeid, orgId, con);

      if (lastPttn == null)
      {
         // The ID is looked up within the caller's organisation, so patterns of other
         // organisations count as not found.
         throw notFound("EMailPattern", emailPptrntypeid);
      }

      // A reset ignores all other request parameters. It runs only after the permission and
      // existence checks above.
      if (hasParameter("reset"))
         return resetTemplate(emailPptrntypeid, requestContext, con);

      // The conversion mode follows the stored pattern. Per SoapUtils.isExactlyFalse, a pattern
      // stored with oldFormat set to false has its new body always converted from editor HTML.
      // Otherwise the request's oldformat flag decides.
      boolean wantedOldFormat = SoapUtils.isExactlyFalse(lastPttn.getOldFormat());

      EMailPattern filter = new EMailPattern();
      filter.setId(emailPptrntypeid);

      EMailPattern newPttrn = buildPattern(wantedOldFormat);

      try
      {
         long countChanged = manager.update(newPttrn, filter, con);
         // Zero updated rows is not treated as an error here. Only more than one row for a single
         // ID is.
         if (countChanged > 1)
            throw new SecResultException("Updated " + countChanged + " instance of email templates with the id '" + emailPptrntypeid
               + "'.", HttpURLConnection.HTTP_INTERNAL_ERROR);
      }
      catch (BoException e)
      {
         throw new SecResultException(e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
      }

      // Update description of the template
      Long emailGroupId = lastPttn.getEMailGroupId();
      Integer emailPattern = lastPttn.getEMailPttrnTypeId();

      filter = new EMailPattern();
      filter.setEMailGroupId(emailGroupId);
      filter.setEMailPttrnTypeId(emailPattern);
      filter.setOrgId(orgId);

      EMailPattern pattern = new EMailPattern();
      // Only the description is set, so the other columns of the sibling versions keep their
      // values.
      pattern.setDescription(newPttrn.getDescription());

      try
      {
         long countChanged = manager.update(pattern, filter, con);
         Logger.logTrace("Updated description of " + countChanged + " email pattern of type '" + emailPattern
            + "' in email pattern group with ID '" + emailGroupId + "' in org with ID '" + orgId + "'.");
      }
      catch (BoException e)
      {
         throw new SecResultException(e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
      }

      // The response combines the stored values loaded before the update with the fields just
      // sent. Stored values that were not sent are shown as they were.
      Map<String, Object> map = toMap(DefaultEmailGroup.toPattern(lastPttn), requestContext, con);
      addPatternFields(map, newPttrn);
      return map;
   }

   /**
    * Reset e-mail template to state, when it was created.
    *
    * @param patternId       ID of the e-mail pattern.
    * @param requestContext  The request conetxt.
    * @param con             The DB connection.
    *
    * @see #updateTemplate
    */
   private final Map<String, Object> resetTemplate(Long patternId, RequestContext requestContext, Connection con)
      throws SecResultException, SecSignerException, SQLException
   {
      // Check that the passed pattern exists.
      EMailPatternManager manager = BlFactory.getInstance(EMailPatternManager.class);
      EMailPattern lastPttn = manager.findPatternById(patternId, getSessionOrgId(), con);

      if (lastPttn == null)
         throw notFound("EMailPattern", patternId);

      Date now = new Date();
      Long userId = getSessionUserIdId();

      // Type and language are needed to find the built-in default. Without them the reset cannot
      // pick a source, which is a server-side data problem.
      if (lastPttn.getEMailPttrnTypeId() == null || lastPttn.getLanguageId() == null)
         throw internalError("Email pattern with ID '" + lastPttn + "' does not have an email pattern type or a language.");

      int langId = lastPttn.getLanguageId().intValue();

      // Load the default patterns for the template type and language.
      List<EMailPattern> list = DefaultEmailGroup.loadPatterns(lastPttn.getEMailPttrnTypeId(), langId,
         lastPttn.getEMailGroupId(), lastPttn.getOrgId(), con);

      // 422 marks a valid request that cannot be met because no built-in default exists for this
      // language.
      if (list.isEmpty())
         throw new SecResultException("Did not find an email pattern for language '"
            + LanguageDao.getLanguageCode(langId) + "'.", 422);

      Logger.logTrace("Reset email pattern '" + lastPttn + "' and update with values loaded from server jar.");

      EMailPattern filter = new EMailPattern();
      filter.setId(lastPttn.getId());

      // Only the first default is used if several are loaded.
      EMailPattern originalPatern = list.get(0);

      // set fields in database, which shall be updated with the reset template.
      EMailPattern newPattern = new EMailPattern();
      newPattern.setSubject(originalPatern.getSubject());
      newPattern.setEmailBody(originalPatern.getEmailBody());
      newPattern.setDescription(originalPatern.getDescription());
      newPattern.setOldFormat(originalPatern.getOldFormat());
      // The reset is recorded as a modification by the session user at the current time.
      newPattern.setEndDate(now);
      newPattern.setTertiaryId(userId);

      try
      {
         long countChanged = manager.update(newPattern, filter, con);
         // Exactly one row must change, since the filter is the primary key.
         if (countChanged != 1)
            throw internalError("Updated " + countChanged + " email pattern in database. Must be exactly 1.");
      }
      catch (BoException | SecSignerException | SQLException e)
      {
         throw internalError("Could not update email pattern in database", e);
      }

      // Update the fields in the object loaded from database
      BaseDao.copyValuesFlag(newPattern, lastPttn, true);

      return toMap(lastPttn);
   }

   /**
    * Create an e-mail template with the request parameters.
    *
    * @param requestContext     The request context.
    * @param con                The DB connection.
    *
    * @see #doPost
    */
   private final Map<String, Object> createTemplate(RequestContext requestContext, Connection con)
      throws SecResultException, SecSignerException, SQLException
   {
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate", requestContext, con))
         throw new SecResultException("User '" + permissionChecker.getUserName()
            + "' is not allowed to create email template.",
            HttpURLConnection.HTTP_FORBIDDEN);

      // New templates always have their body converted from editor HTML.
      EMailPattern newPattern = buildPattern(true);

      if (newPattern.getEMailGroupId() == null)
         throw new SecResultException("Cannot create a new email template. The email group id is null.",
            HttpURLConnection.HTTP_BAD_REQUEST);

      if (newPattern.getEMailPttrnTypeId() == null)
         throw new SecResultException("Cannot create a new email template. The email pattern type id is null.",
            HttpURLConnection.HTTP_BAD_REQUEST);

      // Do not create an old pattern format.
      newPattern.setOldFormat(Boolean.FALSE);

      // The group is looked up within the caller's organisation. A group of another organisation
      // gives 404.
      emailGroup = BlFactory.getInstance(EMailGroupDao.class).getByIdAndOrg(newPattern.getEMailGroupId(), getSessionOrgId(), con);

      if (emailGroup == null)
         throw new SecResultException("Cannot create a new email template. The email group was not found.",
            HttpURLConnection.HTTP_NOT_FOUND);

      // The org ID comes from the group found, not from the request.
      newPattern.setOrgId(emailGroup.getOrgId());

      try
      {
         BlFactory.getInstance(EMailPatternManager.class).save(newPattern, con);
      }
      catch (BoException e)
      {
         throw internalError("Could not create a new email template", e);
      }

      return toMap(DefaultEmailGroup.toPattern(newPattern), requestContext, con);
   }

   /**
    * Delete an e-mail template with the given ID in the request parameters.
    *
    * @param emailPptrntypeid   ID of the e-mail template.
    * @param requestContext     The request context.
    * @param con                The DB connection.
    *
    * @see #doDelete
    */
   private final Map<String, Object> deleteTemplate(Long emailPptrntypeid, RequestContext requestContext, Connection con)
      throws SecResultException, SecSignerException, SQLException
   {
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate", requestContext, con))
         throw new SecResultException("User '" + permissionChecker.getUserName()
            + "' is not allowed to delete email template.",
            HttpURLConnection.HTTP_FORBIDDEN);

      EMailPatternManager mngr = BlFactory.getInstance(EMailPatternManager.class);
      EMailPattern pattern = mngr.findPatternById(emailPptrntypeid, getSessionOrgId(), con);
      if (pattern == null)
         throw notFound("EMailPattern", emailPptrntypeid);

      // If there is only one version of the email pattern,
      // the user has to create another version of the template, before delete the only version.
      EMailPattern filter = new EMailPattern();
      filter.setEMailPttrnTypeId(pattern.getEMailPttrnTypeId());
      filter.setEMailGroupId(pattern.getEMailGroupId());

      // Versions are counted per type and group across languages. The last remaining version
      // cannot be removed, so every type in a group keeps at least one template.
      long cntValue = mngr.countBo(filter, con);
      if (cntValue == 0)
         throw notFound("EMailPattern", emailPptrntypeid);
      else if (cntValue == 1)
         throw new SecResultException("Cannot delete email template with ID '" + emailPptrntypeid
            + "'. It is the only version of this email template in th email group with ID '"
            + pattern.getEMailGroupId()
            + "'.", HttpURLConnection.HTTP_FORBIDDEN);

      filter = new EMailPattern();
      filter.setId(emailPptrntypeid);

      // The ID must match exactly one row. More than one is inconsistent data and gives 500.
      cntValue = mngr.countBo(filter, con);

      if (cntValue > 1)
         throw new SecResultException("Could not delete email template. Found " + cntValue
            + " instances with ID '" + emailPptrntypeid
            + "' in database. Must be exactly 1.", HttpURLConnection.HTTP_INTERNAL_ERROR);

      if (cntValue == 0)
         throw notFound("EMailPattern", emailPptrntypeid);

      mngr.delete(filter, con);
      return toMap(pattern);
   }

   /**
    * Put the fields of a pattern just sent over those of its stored version in a map of
    * {@link #toMap(RecipientData, RequestContext, Connection)}: the subject, if sent, the body and
    * the description.
    *
    * @param map    The map of the stored version.
    * @param sent   The pattern built from the request parameters.
    */
   private static final void addPatternFields(Map<String, Object> map, EMailPattern sent)
   {
      if (sent.getSubject() != null)
      {
         map.put("subject", sent.getSubject());
         map.put("label", sent.getSubject());
      }
      map.put("certificate", sent.getEmailBody());
      map.put("message", new String(sent.getEmailBody(), StandardCharsets.UTF_8));
      map.put("description", sent.getDescription());
   }

   /**
    * Convert a recipient data to a map to encode as JSON.
    *
    * @param item            The recipient data.
    * @param requestContext  The request context.
    * @param con             The DB connection.
    */
   final Map<String, Object> toMap(RecipientData item, RequestContext requestContext, Connection con)
      throws SQLException, SecSignerException
   {
      Map<String, Object> map = TransferObject.toMap(item);

      map.put("subject", item.getLabel());
      map.put("type", item.getSortIndex());
      map.put("emailtemplateid", item.getGroupId());
      map.put("defaultsenderaddress", defaultSenderAddress);

      // Stays empty when no SMS sender is configured or the configuration cannot be read.
      String defaultSender = "";

      try
      {
         SmsProvConfigDao smsProvDao = BlFactory.getInstance(SmsProvConfigDao.class);
         // The organisation ID is taken from the recipient ID of the converted pattern.
         SmsProvConfig smsProvCfg = smsProvDao.getByOrgId(item.getRecipientId(), con);

         if (smsProvCfg.getSenderNameOrNmbr() != null)
            defaultSender = smsProvCfg.getSenderNameOrNmbr();
      }
      catch (Exception e)
      {
         Logger.logException(e);
         Logger.logError("Can't get SMS Provider Config to read default sender: " + e.getMessage());
      }

      map.put("defaultsendersms", defaultSender);

      // The channel is derived from the pattern type. SMS types are checked first, then push
      // (secondary) types, and all others are e-mail.
      if (DefaultEmailGroup.isSmsPatternType(item.getSortIndex()))
      {
         map.put("smsemail-localized", translate("71000028"));
         map.put("smsemail", "sms");
      }
      else if (DefaultEmailGroup.isSecondaryPatternType(item.getSortIndex()))
      {
         map.put("smsemail-localized", translate("70004760"));
         map.put("smsemail", "push");
      }
      else
      {
         map.put("smsemail-localized", translate("71000026"));
         map.put("smsemail", "email");
      }

      Long languageId = item.getParentId();
      // Patterns without a language are reported as English, so languagecode is always set.
      if (languageId == null)
      {
         // Set language id to ID of language 'en'
         languageId = (long)LanguageDao.getLanguageId("en");
      }

      map.put("languageid", languageId);
      map.put("languagecode", LanguageDao.getLanguageCode(languageId.intValue()));

      if (item.getCertificate() != null)
      {
         // The stored body is bytes and is decoded as UTF-8, the same charset buildPattern uses to
         // encode it.
         map.put("message", new String(item.getCertificate(), StandardCharsets.UTF_8));
      }

      // Resolve language to name
      LanguageDao dao = BlFactory.getInstance(LanguageDao.class);
      Language lang = dao.getLanguage(languageId.intValue(), con);
      if (lang != null)
      {
         // Only a German UI gets German language names. Every other UI language gets the English
         // name.
         if (getLanguage().equals("de"))
            map.put("language", lang.getGermanName());
         else
            map.put("language", lang.getEnglishName());
      }
      else
         map.put("language", "unknown (" + languageId + ")");

      return map;
   }

   /**
    * Build an EMailPattern from the requst parameters.
    *
    * @param oldFormat       <code>true</code> to always convert the body from editor HTML to plain text,
    *                         <code>false</code> to convert it only if oldformat is not set in URI.
    */
   private final EMailPattern buildPattern(boolean oldFormat)
      throws SecResultException
   {
      EMailPattern newPattern = new EMailPattern();

      Integer emailPptrntypeid = getParamInt(
         "emailpttrntypeid");
      if (emailPptrntypeid != null)
         newPattern.setEMailPttrnTypeId(emailPptrntypeid);

      Long emailGroupId = getParamLong("emailgroupid");
      if (emailGroupId != null)
         newPattern.setEMailGroupId(emailGroupId);

      String languageId = getFirstParamValue("languageid");
      String languageCode = getFirstParamValue("languagecode");

      // Both parameters name the language, so allowing both could give conflicting values.
      if (languageId != null && languageCode != null)
         throw new SecResultException("Both values languageid and languagecode cannot be set at the same time.",
            HttpURLConnection.HTTP_BAD_REQUEST);

      if (languageId != null)
      {
         // languageid accepts either a language code or a number. A known code gives an ID above
         // 0. Anything else is parsed by Long.decode, which also accepts hex such as "0x1F", and
         // throws NumberFormatException on text that is not a number.
         int i = LanguageDao.getLanguageId(languageId);
         if (i > 0)
            newPattern.setLanguageId((long)i);
         else
            newPattern.setLanguageId(Long.decode(languageId));
      }
      else if (languageCode != null)
      {
         int i = LanguageDao.getLanguageId(languageCode);
         // 0 means the code is unknown, and that is rejected with 400.
         if (i == 0)
            throw new SecResultException("Could not get language id from language code '" + languageCode + "'.",
               HttpURLConnection.HTTP_BAD_REQUEST);
         newPattern.setLanguageId((long)i);
      }

      String desc = getFirstParamValue("description");
      // The description is never null. A missing parameter is stored as an empty string.
      if (desc == null)
         desc = "";
      newPattern.setDescription(desc);

      newPattern.setModified(Boolean.TRUE);

      newPattern.setSubject(getFirstParamValue("subject"));

      // Turned into a non-null string, so the replacements below cannot fail on a missing body.
      String pttrn = StringUtil.nonNullOrEmpty(getFirstParamValue("body"));

      int oldFormatFlag = 0;
      // The flag counts only when present and parsed as true. Any other value means false.
      if (hasParameter("oldformat") && Boolean.parseBoolean(getFirstParamValue("oldformat")))
         oldFormatFlag = 1;

      // The editor HTML is turned into plain text. Block tags are removed and their end tags
      // become line breaks, <br> becomes a line break, and runs of blank lines are collapsed. For
      // example, "<p>Hi</p><div>A<br>B</div>" becomes "Hi\nA\nB".
      if (oldFormat || oldFormatFlag == 0)
      {
         pttrn =  pttrn.replaceAll("(<div>|<p>)", "");
         pttrn =  pttrn.replaceAll("(</div>|</p>)", "\n");
         pttrn = StringUtil.brToNewlines(pttrn);
         pttrn = StringUtil.collapseNewlines(pttrn, 2).trim();
      }

      // Stored as UTF-8 bytes, which toMap decodes with the same charset.
      newPattern.setEmailBody(pttrn.getBytes(StandardCharsets.UTF_8));

      return newPattern;
   }

   @Override
   public StringBuilder createHtml()
   {
      if (isUsingRestDefaults())
         return buildEditorHtml();

      return buildDefaultHtml();
   }

   @Override
   protected String[] getInfoParamNames()
   {
      return keys;
   }

   @Override
   protected Set<Integer> allowedMethods()
   {
      return methodsGetPostDelete;
   }

   /**
    * Build list of e-mail templates for HTML view.
    */
   private final StringBuilder buildDefaultHtml()
   {
      // Used when the result is a list keyed by pattern ID, as returned by listTemplates.
      return buildTemplateList(result.values(), true);
   }

   /**
    * Build HTML list of e-template.
    *
    * @param collection Collection with template to render. The objects in the collection must be of type Map.
    */
   final StringBuilder buildTemplateList(Collection<?> collection, boolean escaped)
   {
      String currentLanguage = getLanguage();
      Map<String, Object> tmplMap = new HashMap<String, Object>();

      // Store all email templates with the type as key. For each type store the
      // localized version, if it exists, otherwise the one for 'en', if it exists.
      // If also no such template, store any existing one for that type
      for (Object tplObj: collection)
      {
         @SuppressWarnings("unchecked")
         Map<String, Object> tplMapObj = (Map<String, Object>) tplObj;
         String typeId = String.valueOf(tplMapObj.get("emailpttrntypeid"));
         // Priority is the UI language, then English, then the first version seen. The order of
         // the collection matters only in the last case.
         if (currentLanguage.equalsIgnoreCase((String)tplMapObj.get("languagecode")))
         {
            // This is a template for the current UI language
            tmplMap.put(typeId, tplMapObj);
         }
         else if ("en".equalsIgnoreCase((String)tplMapObj.get("languagecode")))
         {
            // This is a template for the English language. Do not replace a template
            // for the current UI language that was found before.
            @SuppressWarnings("unchecked")
            Map<String, Object> previous = (Map<String, Object>) tmplMap.get(typeId);
            // English replaces a first-seen other language, but never a template already found in
            // the UI language.
            if (previous == null || !currentLanguage.equalsIgnoreCase((String)previous.get("languagecode")))
               tmplMap.put(typeId, tplMapObj);
         }
         else if (!tmplMap.containsKey(typeId))
         {
            // This is a template for a language that is neither the current UI language
            // nor English, but this is the first found for this type. Store it, until
            // we hopefully find one of the previous and preferred category. If not,
            // this will be the choice used.
            tmplMap.put(typeId, tplMapObj);
         }
      }

      return renderItem(tmplMap, "emailtemplate", escaped);
   }

   /**
    * Build HTML code the e-template group details.
    */
   private final StringBuilder buildEditorHtml()
   {
      // With email-settings, the page edits the organisation theme, so all font faces are written
      // instead of those of one group.
      final boolean updateCss = hasParameter("email-settings");

      StringBuilder sb = new StringBuilder(getPatternText("pattern/js/pattern_summernote.js"));

      if (updateCss)
      {
         // If local theme is to be updated, just write all font styles and not the styles for the specific email group.
         try
         {
            sb.append(RequestContext.getInstance().getEmailGroupStyles().buildThemeCss(getSessionOrgId(), true));
         }
         catch (RuntimeException e)
         {
            Logger.logExceptionWithMessage(e, "Cannot create org theme font font faces CSS code: "
                  + e.getMessage());
         }
      }
      else if (emailGroup != null)
      {
         // Add specific CSS code for the fonts used by the current email group.
         try
         {
            sb.append("<style>")
               .append(RequestContext.getInstance().getEmailGroupStyles().buildGroupCss(emailGroup))
               .append(getPatternText("css/secsignid_email_pattern.css"))
               .append("</style>");
         }
         catch (RuntimeException e)
         {
            Logger.logExceptionWithMessage(e, "Cannot add email group sepcific CSS code.");
         }
      }

      sb.append(getPatternText("pattern/pattern_emailtemplate_details.html"));

      if (updateCss)
         sb.append(getPatternText("pattern/pattern_custom_email_settings_editor.html"));
      else
         sb.append(getPatternText("pattern/pattern_emailtemplate_details_email_editor.html"));

      Map<String, Object> data = null;
      // A details result has its own emailpttrntypeid. A list result has pattern maps as values
      // and no such key.
      if (result.get("emailpttrntypeid") == null)
      {
         for (Object value : result.values())
         {
            Map<String, Object> patternData = (Map<String, Object>) value;
            if (data == null)
            {
               data = patternData;
            }

            // The English version is preferred. Without one, the first value iterated is shown.
            if (patternData.get("languagecode").equals("en"))
            {
               data = patternData;
               break;
            }
         }
      }
      else
      {
         data = result;
      }

      // data stays null when the list is empty.
      StringUtil.replaceKeysWithFlag(sb, toReplaceValues(data), false);

      return sb;
   }
}
