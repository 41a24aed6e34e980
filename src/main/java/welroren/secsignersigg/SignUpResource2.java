/*
 * Handles sign-up administration. GET returns either the organisation's invites or the sign-up
 * configurations for use cases 0 and 1, and POST either saves a sign-up configuration or sends
 * invitation emails. sendSignUpInvites lowercases, trims and de-duplicates the addresses, may drop
 * some by username rules and existing SecSignIDs, may attach a user contingent, then creates
 * invites through SignUpInviteService and mails each one. Every step records its counts in the
 * inherited result map. DELETE is rejected, and createPage and createHtml both return null.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserContingentSU;

public class SignUpResource2 extends AbstractRestHandler
{
   @Override
   protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException
   {
      if (isUsingRestDefaults())
      {
         // The first path segment picks the view: "invites" or "config", compared ignoring case.
         // Any other segment, or no path parameter at all, ends in unknownParameter.
         if (getPathParam(0).equalsIgnoreCase("invites"))
         {
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SignUp.getSignUpInviteList", requestContext, connection))
               throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to view the signup invite list.", 403);
            
            Map<String, Object> inviteList = getSignUpInviteList(requestContext, connection);
            // The invite map is keyed by email address and placed under "activeinvites".
            result.put("activeinvites",inviteList); 
         }
         else if(getPathParam(0).equalsIgnoreCase("config"))
         {
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration", requestContext, connection))
               throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get signup configuration.", 403);
            // Both use cases 0 and 1 are returned in one response, each under the name
            // usecaseToString gives it.
            String confLogin = SignUpConfManager.usecaseToString(0);
            result.put(confLogin, getSignUpConfig(0, requestContext, connection));
            String confWebSign = SignUpConfManager.usecaseToString(1);
            result.put(confWebSign, getSignUpConfig(1, requestContext, connection));
         }
         else throw unknownParameter();
            // This return runs after either successful branch. The unknown-segment branch throws
            // before reaching it.
            return;
      }
      throw unknownParameter();
   }
   
   private final Map<String, Object> getSignUpConfig(int useCase, RequestContext requestContext, Connection connection) throws SQLException, SecSignerException
   {
      Map<String, Object> result = new HashMap<>();
      
      final SignUpConfManager signupConfManager = new SignUpConfManager(requestContext, getIdentityProvider());
      // The lookup uses getOrgIdOrDefault(), while updateSignUpConfig saves under
      // getSessionOrgId().
      SignUpConf loginSignupConf = signupConfManager.getSignUpConfByUsecase(useCase, getOrgIdOrDefault(), connection);
      
      // With no stored config the use case maps to an empty map. "items" is added only when the
      // config has at least one sign-up item, as an array of item maps.
      if (loginSignupConf != null)
      {
         result.putAll(toMap(loginSignupConf));
         if (loginSignupConf.getSignUpItems() != null)
         {
            List<SignUpItem> signUpItems = loginSignupConf.getSignUpItems();
            if(!signUpItems.isEmpty())
            {
               List<Object> signUpItemMaps = new ArrayList<>();
               for (SignUpItem signUpItem : signUpItems)
                  signUpItemMaps.add(toMap(signUpItem));
               
               result.put("items", signUpItemMaps.toArray());
            }
         }
      }
      return result;
   }
   private final Map<String, Object> getSignUpInviteList(RequestContext requestContext, Connection connection) throws SecSignerException
   {
      Map<String, Object> result = new HashMap<>();
      final SignUpInviteService siuService = new SignUpInviteService(requestContext, getIdentityProvider());
      List<SignUpInvite> inviteList = siuService.findByOrg(getOrgIdOrDefault(), connection);
      // No invites for the organisation give an empty map rather than an error.
      if(inviteList.isEmpty())
         return result;
      for (SignUpInvite invite : inviteList)
      {
         Map<String, Object> inviteMap = toMap(invite);
         final Date cTime =  invite.getDateCreated();
         if(cTime != null)
            inviteMap.put("datecreated",new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(cTime));
         // Any trailing "/" is removed from the base URL before signupPath is added, so the two
         // parts never produce a double slash. The OTP is URL-encoded as the secret parameter.
         inviteMap.put("inviteurl",StringUtil.removeTrailing(getServerBaseUrl(), "/") + SignUpResource.signupPath + "?secret=" +StringUtil.urlEncodeUtf8(invite.getOtp()));
         // Entries are keyed by email address, so a later invite for the same address replaces an
         // earlier one in the map.
         result.put(invite.getEmailAddress(), inviteMap);
      }
      return result;
   }

   @Override
   protected void doPost(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException
   {
      if (isUsingRestDefaults())
      {
         // "config" saves a sign-up configuration and "emailinvite" sends invites, each behind its
         // own permission key.
         if(getPathParam(0).equalsIgnoreCase("config"))
         {
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration", requestContext, connection))
               throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update signup configuration.", 403);
            updateSignUpConfig(requestContext, connection);
         }
         else if (getPathParam(0).equalsIgnoreCase("emailinvite"))
         {
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite", requestContext, connection))
               throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to invite a user for signup.", 403);
            
            // A single "emailtoinvite" value takes precedence over the CSV form. An empty value is
            // rejected with wrongParameterCount.
            if (hasParameter("emailtoinvite"))
            {
               final String singleEmailToInvite = getFirstParamValue("emailtoinvite");
               if (!StringUtil.isNotEmpty(singleEmailToInvite))
                  throw wrongParameterCount();

               sendSignUpInvites(Collections.singletonList(singleEmailToInvite), getSessionOrgId(), requestContext, connection);
            }
            else if(hasParameter("signup-invite-attr"))//posted csv form data
            {         
               try
               {
                  // The CSV form delivers its addresses in "fieldValues". Any failure, including
                  // the 400 errors thrown inside sendSignUpInvites, is rethrown as a 400 with a
                  // prefixed message. "success" is set only on this path.
                  List<String> entries = Arrays.asList(this.getParameterValues("fieldValues"));
                  sendSignUpInvites(entries, getSessionOrgId(), requestContext, connection);
                  result.put("success", true);
               }
               catch (Exception lexc)
               {
                  String errMsg = "Cannot invite the user for the posted CSV formatted data : " + lexc.getMessage();
                  Logger.logExceptionWithMessage(lexc, errMsg);
                  throw new SecResultException(errMsg, 400);
               }
            }  
            else throw wrongParameterCount();
         }
      }
   }
   
   /**
    * A failed lookup is logged and counts as "no SecSignID", so that address stays eligible for an
    * invite.
    */
   private final boolean hasSecSignId(String email, RequestContext requestContext, Connection connection)
   {
      try
      {
         final SecSignID secsignId =  getSecSignId(email, false, requestContext, connection);
         return secsignId != null;
      }
      catch (SecResultException lexc)
      {
         String msg = "Failed to find the SecSignID";
         Logger.logExceptionWithMessage(lexc, msg);
      }
      return false;
   }
   
   /**
    * The address is checked as a username for getOrgIdOrDefault(). Either exception type marks it
    * as not allowed, and it is dropped.
    */
   private final boolean isInviteAllowed(String email, RequestContext requestContext, Connection connection)
   {
      try
      {
         getMobileAuthService().checkUserNameWithDefaultLength(email, getOrgIdOrDefault(), connection);      
         return true;
      }
      catch (AuthSessionException | SecResultException lexc)
      {
         Logger.logTrace("SignUp: The username '" + email + "' is not allowed and no invite will be send.");
         Logger.logException(lexc);
         return false;
      }
   }

   public void sendSignUpInvites(List<String> nonprocessedEmails, Long orgId, RequestContext requestContext, Connection connection) throws SecResultException, SQLException, SecSignerException
   {
      // A null or empty list is rejected before anything is recorded in result.
      if (CollectionUtils.isEmpty(nonprocessedEmails))
         throw new SecResultException("No emails given", 400);
      
      Logger.logTrace("SignUp: " + nonprocessedEmails.size() + " entries provided to invite.");
      // "entriesprovided" counts raw entries, blanks and duplicates included. For example, [" Ann
      // ", "ann", ""] gives 3 provided but 1 unique entry, "ann".
      result.put("entriesprovided", Long.valueOf(nonprocessedEmails.size()));
      
      //Remove invalid emails: lowercase trim filter(non empty) and make entries unique
      Set<String> emails = nonprocessedEmails.stream().filter(StringUtil::isNotEmpty).map(email -> email.trim().toLowerCase()).collect(Collectors.toSet());
      if (emails.isEmpty())
         throw new SecResultException("No emails given", 400);
      
      SignUpConf loginSignupConf = new SignUpConfManager(requestContext, getIdentityProvider()).getLoginSignUpConf(getOrgIdOrDefault(), connection);
      // The filter runs only when ID reuse is not enabled and "email" is the sole username item.
      // Each address must then pass the username check and must not already have a SecSignID.
      if (SoapUtils.isNotTrue(loginSignupConf.getEnableIdReuse()))
      {
         String[] usernameColumns = loginSignupConf.getValueNamesOfSignUpItemsForUsername();
         //If Id reuse is false SignUp must occure with email as username -> check for unmatched SecSignerIDs
         if (usernameColumns.length == 1 && "email".equalsIgnoreCase(usernameColumns[0]))
         {
            //E-mail instead of Login.username as username
            emails = emails.stream().filter(email -> isInviteAllowed(email, requestContext, connection)).filter(email -> !hasSecSignId(email, requestContext, connection)).collect(Collectors.toSet());
         }
      }
      
      // This second empty check separates "everything was filtered out" from the empty input
      // rejected above.
      if (emails.isEmpty())
         throw new SecResultException("All provided emails were filtered out because they wouldn't be able to create a SecSignID with the current settings.", 400);
      
      Logger.logTrace("SignUp: " + emails.size() + " unique entries were found.");
      result.put("uniqueentries", Long.valueOf(emails.size()));

      // check if there is a user contingent
      UserContingentSU uc = null;
      // A contingent is considered only for a system administrator, and only when contingents are
      // enabled for getOrgIdOrDefault().
      if (permissionChecker.isSysAdmin(requestContext, connection) && UserConfigDao.isEnableUserContngnt(getOrgIdOrDefault()))
      {
         // Each counter defaults to 0 when its parameter is absent. A non-numeric value makes
         // Long.valueOf throw NumberFormatException.
         Long simpleSig = 0L;
         if (hasParameter("simpleSig"))
            simpleSig = Long.valueOf(getFirstParamValue("simpleSig"));

         Long advancedSig = 0L;
         if (hasParameter("advancedSig"))
            advancedSig = Long.valueOf(getFirstParamValue("advancedSig"));

         Long qualifiedSig = 0L;
         if (hasParameter("qualifiedSig"))
            qualifiedSig = Long.valueOf(getFirstParamValue("qualifiedSig"));

         Long simpleRmtSig = 0L;
         if (hasParameter("simpleRmtSig"))
            simpleRmtSig = Long.valueOf(getFirstParamValue("simpleRmtSig"));

         Long advancedRmtSig = 0L;
         if (hasParameter("advancedRmtSig"))
            advancedRmtSig = Long.valueOf(getFirstParamValue("advancedRmtSig"));

         Long qualifiedRmtSig = 0L;
         if (hasParameter("qualifiedRmtSig"))
            qualifiedRmtSig = Long.valueOf(getFirstParamValue("qualifiedRmtSig"));

         Long qualifiedRmtSeal = 0L;
         if (hasParameter("qualifiedRmtSeal"))
            qualifiedRmtSeal = Long.valueOf(getFirstParamValue("qualifiedRmtSeal"));

         Long identification = 0L;

         if (hasParameter("identification"))
            identification = Long.valueOf(getFirstParamValue("identification"));

         // The contingent is created only if at least one counter is positive. With all eight at
         // 0, uc stays null and the invites carry no contingent.
         if (simpleSig.intValue() > 0 || advancedSig.intValue() > 0 || qualifiedSig.intValue() > 0 || simpleRmtSig.intValue() > 0 || advancedRmtSig.intValue() > 0 || qualifiedRmtSig.intValue() > 0 || qualifiedRmtSeal.intValue() > 0 || identification.intValue() > 0)
         {
            Logger.logTrace("Adding User Contingent to Invitation");
            uc = new UserContingentSU();

            uc.setOrgId(getOrgIdOrDefault());
            uc.setDateCreated(new Date());
            uc.setCreatedBy(this.permissionChecker.getCurrentUser().getId());

            uc.setSimpleSig(simpleSig);

            uc.setAdvancedSig(advancedSig);
            // The advanced seal, qualified seal and qualified seal ID fields have no request
            // parameter and are always set to 0.
            uc.setAdvancedSeal(Long.valueOf(0));

            uc.setQualifiedSealId(Long.valueOf(0));
            uc.setQualifiedSig(qualifiedSig);
            uc.setQualifiedSeal(Long.valueOf(0));

            uc.setSimpleRmtSig(simpleRmtSig);
            uc.setAdvancedRmtSig(advancedRmtSig);
            uc.setQualifiedRmtSig(qualifiedRmtSig);
            uc.setQualifiedRmtSeal(qualifiedRmtSeal);
            uc.setIdentification(identification);
         }
      }

      final SignUpInviteService siuService = new SignUpInviteService(requestContext, getIdentityProvider());
      List<SignUpInvite> invites;
      
      Logger.logTrace("SignUp: Checking for pending SignUp invites for the provided emails. If no pending invite is found, a new invite will be created.");
      try
      {
         Long userSessionId = null;
         if (this.permissionChecker != null)
            userSessionId = this.permissionChecker.getCurrentUser().getId();
         // Invites are created for the orgId argument, which both POST paths pass as the session
         // organisation. The configuration and contingent lookups above use getOrgIdOrDefault()
         // instead.
         invites = siuService.createInvites(emails, 21, userSessionId, orgId, uc, connection);
      }
      catch (LengthLimitException lexc)
      {
         String msg = "SignUp: An error occured when determining the SignUp otps for the provided emails.";
         Logger.logExceptionWithMessage(lexc, msg);
         throw new SecResultException(msg, lexc);
      }

      Logger.logTrace("SignUp: Determined a SignUp invite for every provided email.");
      Set<String> failedInvites = new HashSet<>();
      
      // The "language" parameter is used only when it has exactly two characters. Otherwise
      // getLanguage() is used, and if that is null, the request locale's language.
      String langCode = getFirstParamValue("language");
      if (StringUtil.isNullOrEmpty(langCode) || langCode.length() != 2)
         langCode = getLanguage();
      if (langCode == null)
         langCode = requestContext.getLocale().getLanguage();
      Logger.logTrace("SignUp: Start sending invite emails in language '" + langCode + "'.");
      // A failed mail does not stop the loop. Its address is collected and the remaining invites
      // are still sent.
      for (SignUpInvite invite : invites)
      {
         Logger.logTrace("Send new signup invite for email " + invite.getEmailAddress());
         try
         {
            sendInviteMail(invite.getEmailAddress(), invite.getOtp(), langCode, orgId, requestContext, connection);
         }
         catch (Exception lexc2)
         {
            String msg = "SignUp: Failed to invite '" + invite.getEmailAddress() + "'";
            Logger.logExceptionWithMessage(lexc2, msg);
            failedInvites.add(invite.getEmailAddress());
         }
      }

      // The success count is derived from the unique emails, not the invite list. For example, 5
      // unique addresses with 1 failure give "sendinvites" 4 and "unsendinvites" 1.
      Long tmp = Long.valueOf(emails.size() - failedInvites.size());
      Logger.logTrace("SignUp: " + tmp + " invites were successfully send.");
      result.put("sendinvites", tmp);
      
      Logger.logTrace("SignUp: " + failedInvites.size() + " invites couldn't be send.");
      result.put("unsendinvites", Long.valueOf(failedInvites.size()));
   }
   
   private final void sendInviteMail(String email, String inviteOtp, String langaugeCode, Long orgId, RequestContext requestContext, Connection connection) throws SecResultException, SecSignerException
   {
      Logger.logTrace("Sending new signup invite to email " + email);
      // The URL is built the same way as "inviteurl" in the invite list, so the mail link matches
      // what the list shows.
      String url = StringUtil.removeTrailing(getServerBaseUrl(), "/") + SignUpResource.signupPath + "?secret=" + StringUtil.urlEncodeUtf8(inviteOtp);
      // the invite secret is masked in the log
      Logger.logDump("The invite URL for the email " + email + " is : " + url.substring(0, url.lastIndexOf('=') + 1) + "***");
      try
      {
         // The send result is checked: false becomes a 500, and AuthSessionException is logged and
         // wrapped in a SecResultException.
         final boolean success = EmailPatternUtils.create(15, orgId).addParameter("EMAIL_ADDRESS", email).addParameter("SIGNUP_LINK", url).addRecipient(email).send(langaugeCode, connection);
         if (!success)
            throw new SecResultException("Can't reset password because the email can't be sent", 500);
      }
      catch (AuthSessionException lexc)
      {  
         String msg = "Failed to send the invite signup mail for the email '" + email + "'";
         Logger.logTrace(msg);
         Logger.logException(lexc);
         throw new SecResultException(msg, lexc);

      }
   }
   
   private final void updateSignUpConfig(RequestContext requestContext, Connection connection) throws SecSignerException, SQLException, SecResultException
   {
      //The update shall ensure that void parameters are nulled
      if (!hasParameter("usecase")) 
         throw new SecSignerException("The provided SignUp config is missing a usecase!");
      
      // The textual use case is converted with usecaseFromString and widened to Long for the
      // config.
      final Long useCase = (long) SignUpConfManager.usecaseFromString(getFirstParamValue("usecase"));
      final Long orgId  = getSessionOrgId();        
      // Boolean.valueOf yields true only for "true" in any casing, so an absent flag parameter
      // saves false.
      final Boolean twoStepSignUp = Boolean.valueOf(getFirstParamValue("twostepsignup"));
      final String usergroupIds = getFirstParamValue("usergroupIDs");
      final List<?> loginMethodList = getParamStrings("loginMethod");
      String typeIds = null;
      final Long inviteDuration = Long.valueOf(getFirstParamValue("inviteduration"));
      final Boolean publicSignUpPage = Boolean.valueOf(getFirstParamValue("enableselfenroll"));
      final Boolean enableReuse = Boolean.valueOf(getFirstParamValue("enableidreuse"));
      final Boolean enableDifferingMail = Boolean.valueOf(getFirstParamValue("enabledifferingmail"));
      final Boolean eidIdentActive = Boolean.valueOf(getFirstParamValue("eididentactive"));
      final String languageCode = getFirstParamValue("signuplanguage");
      final Long userIdId = permissionChecker.getCurrentUser().getUserIdId();
      if(loginMethodList != null)
         typeIds = loginMethodList.stream().map(Object::toString).collect(Collectors.joining(","));

      // Each entry must be a map whose "field" map holds name, alias, mandatory and username. The
      // entry's position in the list becomes its column index.
      final List<?> signupItemsList = MapHelper.getMapList(getParams(), "signupitems");
      List<SignUpItem> signUpItemList = new ArrayList<>();
      for(int i = 0; i < signupItemsList.size(); i++)
      {
         Map<?,?> fieldMap = (Map<?,?>)((Map<?,?>)signupItemsList.get(i)).get("field");
         SignUpItem signUpItem = new SignUpItem();
         String field = (String)fieldMap.get("name");
         String alias = (String)fieldMap.get("alias");
         Boolean mandatory = (Boolean)fieldMap.get("mandatory");
         Boolean forUserName = (Boolean)fieldMap.get("username");
         // For "ext_custom", the alias is looked up or created as a person data type. The column
         // then becomes "ext_" plus that ID, for example "ext_17", and the alias is cleared.
         if("ext_custom".equals(field))//add the alias to personDataTypes if its missing and replace the field to ext_id
         {
            final PersonDataTypeDao pdTypeDao = new PersonDataTypeDao(requestContext, getIdentityProvider());
            Long personDataTypeId = pdTypeDao.findIdOrCreate(connection, alias, orgId, true);
            if (personDataTypeId == null)
               throw internalError("Failed to create a personDataType for the new custom value!");
            field = "ext_" + personDataTypeId;
            alias = "";
         }
         // A username item is always stored as mandatory, whatever the request said.
         if(forUserName)
            mandatory = true;
         signUpItem.setColumnIndex(i);
         signUpItem.setColumnName(field);
         signUpItem.setColumnAlias(alias);
         signUpItem.setMandatoryColumn(mandatory);
         signUpItem.setForUserName(forUserName);
         signUpItemList.add(signUpItem);
      }
      
      SignUpConf signUpConf = new SignUpConf();
      signUpConf.setUsecase(useCase);
      signUpConf.setOrgId(orgId);
      signUpConf.setTwoStepSignUp(twoStepSignUp);
      signUpConf.setUserGroupIds(usergroupIds);
      signUpConf.setLoginTypeIds(typeIds);
      signUpConf.setInviteDuration(inviteDuration);
      signUpConf.setModifiedBy(userIdId);
      signUpConf.setPubSignUpPage(publicSignUpPage);
      signUpConf.setEnableIdReuse(enableReuse);
      signUpConf.setEnableDiffMail(enableDifferingMail);
      signUpConf.seteIdIdentActive(eidIdentActive);
      signUpConf.setLanguageCode(languageCode);
      
      // With no user group IDs, userGroupIDs is marked as a null attribute so the saved
      // configuration holds no value for it.
      if(StringUtil.isNullOrEmpty(usergroupIds))
         signUpConf.setUpdateNullAttributes("userGroupIDs");
      // The configuration and its item list are saved together for the session organisation.
      new SignUpConfManager(requestContext, getIdentityProvider()).saveSignUpConf(signUpConf, signUpItemList, orgId, connection);
   }
   
   @Override
   protected void doDelete(RequestContext requestContext, Connection connection) throws SecResultException
   {
      // DELETE is refused outright, matching allowedMethods, which lists only GET and POST.
      throw methodNotAllowed();
   }

   @Override
   protected Set<Integer> allowedMethods()
   {
      return methodsGetPost;
   }

   @Override
   public TemplatePage createPage(RequestContext requestContext, Connection connection)
   {
      // No page or HTML is rendered here. Both GET and POST produce only the result data.
      return null;
   }
   
   @Override
   public StringBuilder createHtml()
   {
      return null;
   }
}
