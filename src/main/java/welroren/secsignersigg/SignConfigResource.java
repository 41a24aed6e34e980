/*
 * Maps HTTP requests onto SignConfig records through SignConfigDao: GET gives one config's details
 * or the list for the session organisation, POST updates or creates, and DELETE removes one or
 * more IDs. Whether the path carries IDs (isUsingRestDefaults) picks between the single-record and
 * the collection branch in every method. Each handler stores its response map in the inherited
 * result field, which createHtml later renders into an HTML dialog. Update and delete build a
 * prototype holding the ID and the session organisation ID, pass it to the DAO, and accept the
 * outcome only when exactly one row changed.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.workflow.bo.SignConfig;

/**
 * REST handler for sign configurations, always scoped to the organisation returned by getSessionOrgId();
 * every operation checks its own permission key before touching the database.
 */
public class SignConfigResource extends AbstractRestHandler
{
   @Override
   protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException, ConfigException
   {
      // With an ID in the path, the first path parameter is read as that ID and only its details
      // are returned. Without one, the list for the session organisation is returned.
      if (isUsingRestDefaults())
      {
         result = getSignConfigDetails(getPathParamLong(0), requestContext, connection);
         return;
      }
      
      result = getSignConfigList(requestContext, connection);
   }   
         
   @Override
   protected void doPost(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException, ConfigException
   {   
      // A path ID means update of that record. No path ID means create a new one from the request
      // parameters.
      if (isUsingRestDefaults())
      {
         result = updateSignConfig(getPathParamLong(0), requestContext, connection);
         return;
      }
      
      result = createSignConfig(requestContext, connection);
   }
   
   @Override
   protected void doDelete(RequestContext requestContext, Connection connection) throws SecResultException
   {
      if (isUsingRestDefaults())
      {
         // getPathParamLongs(0) may yield several IDs, which deleteSignConfigs removes one after
         // another. There is no collection-wide delete, so a request without IDs is rejected with
         // wrongParameterCount.
         deleteSignConfigs(getPathParamLongs(0), requestContext, connection);
         return;
      }
      throw wrongParameterCount();
   }

   private final Map<String, Object> updateSignConfig(Long id, RequestContext requestContext, Connection connection) throws SecResultException, SecSignerException, SQLException, ConfigException
   {
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SignConfig.updateSignConfig", requestContext, connection))
         throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update a sign config.", 403);

      try
      {
         SignConfigDao dao = new SignConfigDao(requestContext, getIdentityProvider());

         Logger.logInfo("Updating the sign configuration with ID " + id + ".");
         List<String> nullAttributes = new LinkedList<String>();
         
         // The prototype holds the ID together with the session organisation ID and goes to
         // dao.update beside the changes. An ID that belongs to another organisation therefore
         // pairs with the session's org, not its own.
         SignConfig proto = new SignConfig();
         proto.setId(id);
         proto.setOrgId(getSessionOrgId());

         // update=true leaves the org ID off the changes, so the update cannot move a config to
         // another organisation. nullAttributes gathers the property names whose parsed ID came
         // back null and hands them over through setUpdateNullAttributes.
         SignConfig updates = createSignConfigFromRequestData(true, nullAttributes, connection);
         if (!nullAttributes.isEmpty())
            updates.setUpdateNullAttributes(nullAttributes.toArray(new String[0]));
         
         final long updateCount = dao.update(updates, proto, connection);
         // Any count other than one becomes a 500 error. For example, 0 rows for an unmatched
         // ID/org pair, or 2 rows, both fail.
         if (1 != updateCount)
            throw new SecResultException("The database update of sign configuration " + id + " has changed " + updateCount + " database rows instead of 1.", 500);
      }
      catch (BoException cause)
      {
         Logger.logException(cause);
         throw new SecResultException("A sign configuration shall be updated but a database error occured: " + cause.getMessage(), 500);
      }

      // The response re-reads the record through getSignConfigDetails, which checks its own
      // permission key and the path parameter count again.
      return getSignConfigDetails(id, requestContext, connection);
   }
   
   private final Map<String, Object> createSignConfig(RequestContext requestContext, Connection connection) throws SecResultException, SQLException, SecSignerException, ConfigException
   {
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SignConfig.createSignConfig", requestContext, connection))
         throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create a sign configuration.", 403);

      // update=false makes the new config take the session organisation ID. The null-attribute
      // list is thrown away because an insert has nothing to clear.
      SignConfig config = createSignConfigFromRequestData(false, new LinkedList<String>(), connection);

      Logger.logInfo("Creating the sign config '" + config.getId() + "'.");
      SignConfigDao dao = new SignConfigDao(requestContext, getIdentityProvider());
      
      try
      {
         // Every exception from the insert is logged and reported as a 400 carrying the cause's
         // message.
         dao.insert(config, connection);
      }
      catch (Exception cause)
      {
         Logger.logException(cause);
         throw new SecResultException("sign configuration could not be created: " + cause.getMessage(), 400);
      }

      return toMap(config, requestContext, connection);
   }
   
   private final void deleteSignConfigs(Long idArray[], RequestContext requestContext, Connection connection) throws SecResultException
   {
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SignConfig.deleteSignConfig", requestContext, connection))
         throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete a sign configuration.", 403);

      // The permission check runs first, so a caller without rights is refused even when no IDs
      // are given. A null array then ends the call without deleting anything or raising an error.
      if (idArray == null)
         return;
      
      SignConfigDao dao = new SignConfigDao(requestContext, getIdentityProvider());
      
      // IDs are processed in order, and the first failure throws out of the loop. With IDs 1, 2, 3
      // where 2 fails, this method has already deleted 1 and never attempts 3.
      for (Long id : idArray)
      {
         Logger.logInfo("Deleting sign configuration " + id + ".");
         SignConfig proto = new SignConfig();
         proto.setId(id);
         proto.setOrgId(getSessionOrgId());
         long deleteCount;
         try
         {
            deleteCount = dao.delete(proto, connection);
         }
         catch (Exception cause)
         {
            Logger.logException(cause);
            throw new SecResultException("Sign config " + id + " cannot be deleted: " + cause.getMessage(), 500, cause);
         }
         
         // A count of 0, for an unknown ID or one from another organisation, is reported as a 500
         // rather than a 404.
         if (1 != deleteCount)
            throw new SecResultException("The deletion of sign configuration " + id + " has removed " + deleteCount + " database rows instead of 1.", 500);         
      }
   }
   
   private final Map<String, Object> getSignConfigDetails(Long id, RequestContext requestContext, Connection connection) throws SecResultException, SQLException, SecSignerException, ConfigException
   {
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SignConfig.getSignConfigDetails", requestContext, connection))
         throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get the details of a sign config.", 403);
      
      // A detail request must carry exactly one path ID. More than one is rejected here, even
      // though delete accepts several.
      if (getPathParamCount() > 1)
         throw wrongParameterCount();

      SignConfigDao dao = new SignConfigDao(requestContext, getIdentityProvider());

      SignConfig config;
      try
      {
         config = dao.getById(id, connection);
      }
      catch (Exception cause)
      {
         Logger.logException(cause);
         // Any DAO failure is mapped to 404 with the same message used for a foreign record.
         throw new SecResultException("SignConfig with ID " + id + " could not be found", 404);
      }

      // A config owned by another organisation gets the same 404 as a missing one, so the response
      // does not show that the ID exists.
      if (config != null && !Objects.equals(config.getOrgId(), getSessionOrgId()))
         throw new SecResultException("SignConfig with ID " + id + " could not be found", 404);
      
      return toMap(config, requestContext, connection);

   }
   
   private final Map<String, Object> getSignConfigList(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException, ConfigException
   {
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SignConfig.getSignConfigList", requestContext, connection))
         throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of sign configs.", 403);

      // Keys are the config IDs as strings, so ID 42 appears under "42" with its toMap result as
      // the value.
      Map<String, Object> configs = new HashMap<String, Object>();
      final SignConfigDao dao = new SignConfigDao(requestContext, getIdentityProvider());
      for (SignConfig config : dao.findByOrgId(getSessionOrgId(), connection))
      {
         final Map<String, Object> configMap = toMap(config, requestContext, connection);
         configs.put(String.valueOf(config.getId()), configMap);
      }

      return configs;
   }
   
   
   private final SignConfig createSignConfigFromRequestData(boolean update, List<String> nullAttributes, Connection connection) throws SecResultException
   {
      Objects.requireNonNull(nullAttributes, "createSignConfigFromRequestData() nullAttributes is null.");

      SignConfig config = new SignConfig();
      if (!update)
         config.setOrgId(getSessionOrgId());
      // The "remotesigprovorsoftsignunitid" value is parsed into property-to-ID pairs. A null ID
      // records the property for clearing. "remotesigprovid" sets the remote provider.
      // "signunituseridid" or any casing of "sigCertUserIdId" sets sigCertUserIdId. Any other
      // property only logs a warning.
      if (hasParameter("remotesigprovorsoftsignunitid"))
      {
         parseSealSigner(getFirstParamValue("remotesigprovorsoftsignunitid"), connection).forEach((property, id) -> 
         {
            if (id == null)
               nullAttributes.add(property);

            else if (property.equals("remotesigprovid"))
               config.setRemoteSigProvId(id);

            else if (property.equals("signunituseridid") || property.equalsIgnoreCase("sigCertUserIdId"))
               config.setSigCertUserIdId(id);
            
            else
               Logger.logWarning("Property " + property + " was tried to be set, but it is unknown.");
         });
      }


      // trimToNull is applied to shortname and description before they are stored.
      config.setShortName(StringUtil.trimToNull(getFirstParamValue("shortname")));
      config.setDescription(StringUtil.trimToNull(getFirstParamValue("description")));
      // The creation date and the modifying user are set on every call, so an update carries them
      // too.
      config.setDateCreated(new Date());
      config.setModifiedBy(getSessionUserIdId());
      return config;
   }

   @Override
   public StringBuilder createHtml()
   {
      // Uses the same path switch as doGet: with an ID, result holds one config's details;
      // without, it holds the list keyed by ID.
      if (isUsingRestDefaults())
         return buildDetailsDialog();

      return buildCreateDialog();
   }
   
   @Override
   protected Set<Integer> allowedMethods()
   {
      return methodsGetPostDelete;
   }
   
   private final StringBuilder buildCreateDialog()
   {
      StringBuilder builder = getPatternText("pattern/pattern_signconfig_dialog_create_update.html");
      // The list in result is appended as a map list view under the "signconfig" key.
      builder.append(renderMapListView(result, "signconfig", true));
      return builder;
   }
   
   private final StringBuilder buildDetailsDialog()
   {
      StringBuilder builder = getPatternText("pattern/pattern_signconfig_dialog_create_update.html");
      builder.append(getPatternText("pattern/pattern_signconfig_details.html"));

      // Keys in both templates are replaced with escaped values taken from result.
      StringUtil.replaceKeysEscaped(builder, toReplaceValues(result));
      return builder;
   }
}
