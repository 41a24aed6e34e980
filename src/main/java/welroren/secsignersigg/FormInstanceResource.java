/*
 * Serves GET requests for one form instance of the session's organisation, and forwards POST
 * requests that update its field values. GET reads the instance id from the first path parameter
 * and loads the instance. It then loads the form the instance belongs to and answers 403 unless
 * that form's org equals the session org. It returns the instance as a map, built with its field
 * values when includeformfieldvalues is present. Output goes into the inherited result field, not
 * a return value.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormInstance;

public class FormInstanceResource extends ExternalFormInstanceResource {
   @Override
   protected void doGet(RequestContext restCtx, Connection con)
         throws SQLException, ServiceException, RestException {
      // When the rest defaults do not apply, GET always ends in wrongParameterCount.
      if (isUsingRestDefaults()) {
	      // The two following ifs test the same flag with opposite sense, so exactly one loader
	      // runs and sets result.
	      boolean fetchAllFormFieldValues = hasParameter("includeformfieldvalues");
	      if (!fetchAllFormFieldValues) {
	         /*
	          * Get details of one form instance
	          */
	         result = loadFormInstanceForSession(getPathParamLong(0), restCtx, con);
	      }
	      if (fetchAllFormFieldValues) {
	         /*
	          * Get details of one form instance including its field values
	          */
	         result = updateDocuments(getPathParamLong(0), restCtx, con);
	      }
	      return;
      } 
      
      throw wrongParameterCount();
      
   }

   @Override
   protected void doPost(RequestContext restCtx, Connection con)
         throws SecSignerException, SecResultException {
      if(isUsingRestDefaults()) {
	      // Under the rest defaults, any path other than the FormFieldValues segment ends in
	      // internalError.
	      if(hasPathParam("FormFieldValues")) {
	    	  updateFormFieldValues(getPathParamLong(0), restCtx, con);
	    	  return;  
	      }
	      
	      throw internalError("Only POST with url parameter FormFieldValues is supported");
      }
      
      throw wrongParameterCount();
   }

   /**
    * The permission check runs before any database access. The instance is loaded first only to
    * learn its form id, because org ownership is read from the parent form.
    */
   private final Map<String, Object> loadFormInstanceForSession(Long instanceId, RequestContext restCtx, Connection con)
         throws RestException, SQLException, ServiceException {
      
      /*
       * Permission check
       */
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.FormInstance.getFormInstanceDetails", restCtx, con)) {
         throw new RestException("User '" + permissionChecker.getUserName()
               + "' is not allowed to get details of a form instance.", 403);
      }

      /*
       * Load the form instance
       */
      FormInstanceService formSvc = new FormInstanceService(restCtx, getIdentityProvider());
      FormInstance formInstance = formSvc.getById(instanceId, con);

      /*
       * Load the form of the instance
       */
      FormDao formDao = new FormDao(restCtx, getIdentityProvider());
      // Ownership comes from the form's org id, not from the instance, so the form must exist for
      // the check to work.
      Form formOfGivenInstance = formDao.getById(formInstance.getFormId(), con);

      /*
       * Does the form belong to another org?
       */
      if (!formOfGivenInstance.getOrgId().equals(getSessionOrgId())) {
         throw new RestException("User '" + permissionChecker.getUserName()
               + "' is not allowed to get details of a form instance of another org.", 403);
      }

      return FormInstanceService.instanceToMap(formInstance);
   }

   /**
    * Does the same two checks as loadFormInstanceForSession. It passes on any one of the
    * formInstanceDetailsMethods permissions and returns the instance map built by
    * buildInstanceMap, which reads the field values through the connection.
    */
   private final Map<String, Object> updateDocuments(Long instanceId, RequestContext restCtx, Connection con)
         throws RestException, ServiceException {
      /*
       * Permission check
       */
      if (!permissionChecker.hasAnyPermission(RestMethodNames.formInstanceDetailsMethods, restCtx, con)) {
         throw new RestException(
               "User '" + permissionChecker.getUserName()
                     + "' is not allowed to get details of a form instance with field values included.",
               403);
      }

      // Only SQLException is caught here. A 403 RestException thrown inside passes through
      // unchanged, while database failures are logged and rethrown as ServiceException carrying
      // the instance id.
      try {
         FormInstanceService formSvc = new FormInstanceService(restCtx, getIdentityProvider());
         FormInstance formInstance = formSvc.getById(instanceId, con);
         /*
          * Load the form of the instance
          */
         FormDao formDao = new FormDao(restCtx, getIdentityProvider());
         Form formOfGivenInstance = formDao.getById(formInstance.getFormId(), con);

         /*
          * Does the form belong to another org?
          */
         if (!formOfGivenInstance.getOrgId().equals(getSessionOrgId())) {
            throw new RestException("User '" + permissionChecker.getUserName()
                  + "' is not allowed to get details of a form instance of another org.",
                  403);
         }

         return formSvc.buildInstanceMap(formInstance, con);
      } catch (SQLException e) {
         /*
          * ResultSet could not be fetched from the database
          */
    	 Logger.logException(e);
         throw new ServiceException(
               "Error while fetching form instance with field values for form instance id " + instanceId + " Reason: " + e.getLocalizedMessage(), e);
      }
   }

   @Override
   public StringBuilder createHtml() {
      // This resource has no HTML view.
      return null;
   }

   @Override
   protected Set<Integer> allowedMethods() {
      return methodsGetPostPutDelete;
   }
}
