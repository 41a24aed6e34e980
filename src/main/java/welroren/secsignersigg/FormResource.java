/*
 * Handles REST access to the forms of the session's organisation. GET returns one form, optionally
 * with all its components, or a map of every form in the org. POST either creates a form, with or
 * without components, or renders a PDF preview of posted form data as an image. Each data path
 * first checks a named permission, and single-form reads also answer 403 when the form's org
 * differs from the session org. Handlers store their output in the inherited result field, which
 * createHtml renders only for the list view.
 */
package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.forms.bo.Form;

public class FormResource extends AbstractRestHandler {
   @Override
   protected void doGet(RequestContext restCtx, Connection con)
         throws SQLException, SecSignerException, SecResultException {
      // Under the rest defaults the first path parameter is the form id. Otherwise the org's whole
      // form list is returned.
      if (isUsingRestDefaults()) {
         boolean fetchAllFormComponents = hasParameter("includeformcomponents");
         if (!fetchAllFormComponents) {
            /*
             * Get details of one form
             */
            result = getFormDetails(getPathParamLong(0), restCtx, con);
         }
         if (fetchAllFormComponents) {
            /*
             * Get details of one form including all of its components
             */
            result = getFormDetailsWithComponents(getPathParamLong(0), restCtx, con);
         }
      } else {
         /*
          * Fetch all forms of the current org
          */
         Boolean includeRenderPdf = null;
         if (hasParameter("showsuggestion")) {
            includeRenderPdf = Boolean.valueOf(getFirstParamValue("showsuggestion"));
         }

         result = getFormList(includeRenderPdf, restCtx, con);
      }
   }

   @Override
   protected void doPost(RequestContext restCtx, Connection con)
         throws SQLException, SecSignerException, SecResultException {
      Map<String, Object> updateParams = getParams();
      // Without a path parameter, only the presence of the formcomponents key picks the creation
      // path; its value is not inspected here.
      if (!isUsingRestDefaults()) {
         /*
          * No parameter 0
          */
         if(updateParams.containsKey("formcomponents")) {
        	 /*
        	  * Save form and all components
        	  */
        	result = createFormWithComponents(updateParams, restCtx, con);
         } else { 
        	 /*
        	  * Create form without components 
        		  */
	         result = createForm(updateParams, restCtx, con);
         }
      } else {
    	  
         // With a path parameter, only the Preview segment is accepted; anything else counts as a
         // wrong parameter count.
         if (! hasPathParam("Preview")) {
	        throw wrongParameterCount();
	     }
         
         /*
          * createFormPreview
          */
         result = renderFormPreview(updateParams, restCtx);
      } 
   }


   /**
    * Turns the posted parameters into form data, converts that to a PDF document and renders it to
    * an image. The image is returned Base64-encoded under the single key imagedata. Parse, PDF and
    * IO errors are logged and rethrown as ServiceException whose message includes the full
    * parameter map.
    */
   private Map<String, Object> renderFormPreview(Map<String, Object> updateParams, RequestContext restCtx)
         throws ServiceException {
      FieldGroup doc = FormInstanceService.mapToFormData(updateParams, null, getLanguage());
      try {
	      PdfDocument pdf = FormInstanceService.toPdfDocument(doc);
	      
	      PdfPageRenderer pageRenderer = new PdfPageRenderer(pdf);
	      // Only the first page (index 0) is rendered, at scale 1.0.
	      BufferedImage image = pageRenderer.renderPage(0, 1.0f);
	      
	      Map<String, Object> resultMap =  new HashMap<String, Object>();
	      resultMap.put("imagedata", ImageUtils.toBase64(image));
	      // The renderer is reset and the PDF's resources released only after the image has been
	      // encoded into the map.
	      pageRenderer.reset();
	      pdf.releaseResources(true);
	      
	      return resultMap;
      } catch (ParseException | PdfException | IOException e) {
		Logger.logException(e);
		throw new ServiceException("Error while creating a PDF document from the given formDetails: " + updateParams +" Reason: " + e.getLocalizedMessage(),e);
      }
   }

   /**
    * Not used
    */
   @Override
   protected void doDelete(RequestContext restCtx, Connection con) throws RestException {
      throw methodNotAllowed();
   }

   /**
    * Checks the permission, loads the form and compares its org with the session org before
    * mapping. formToMap receives this handler and the connection.
    */
   private final Map<String, Object> getFormDetails(Long formId, RequestContext restCtx, Connection conn)
         throws SecResultException, SQLException, SecSignerException {
      /*
       * Permission check
       */
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Form.getFormDetails", restCtx, conn)) {
         throw new RestException(
               "User '" + permissionChecker.getUserName() + "' is not allowed to get details of a form.",
               403);
      }

      FormDao dao = new FormDao(restCtx, getIdentityProvider());
      Form sigg = dao.getById(formId, conn);

      if (!sigg.getOrgId().equals(getSessionOrgId())) {
         throw new RestException("User '" + permissionChecker.getUserName()
               + "' is not allowed to get details of a form of another org.", 403);
      }

      return dao.formToMap(sigg, this, conn);
   }

   /**
    * Accepts any of the formDetailsMethods permissions. After the same org check as
    * getFormDetails, it hands the id and session org to toMap, which builds the map that includes
    * the components.
    */
   private final Map<String, Object> getFormDetailsWithComponents(Long id, RequestContext restCtx, Connection con)
         throws SecResultException, SQLException, SecSignerException {
      /*
       * Permission check
       */
      if (!permissionChecker.hasAnyPermission(RestMethodNames.formDetailsMethods, restCtx, con)) {
         throw new RestException("User '" + permissionChecker.getUserName()
               + "' is not allowed to get details of a form with components included.",
               403);
      }

      FormDao dao = new FormDao(restCtx, getIdentityProvider());
      Form f = dao.getById(id, con);

      if (!f.getOrgId().equals(getSessionOrgId())) {
         throw new RestException("User '" + permissionChecker.getUserName()
               + "' is not allowed to get details of a form of another org.", 403);
      }

      return dao.toMap(id, this,getSessionOrgId(), con);
      
   }

   /**
    * The whole parameter map, including formcomponents, goes to fromMap together with the session
    * org. A BoException becomes a 500 RestException with its message.
    */
   private final Map<String, Object> createFormWithComponents(Map<String,Object> updateParams, RequestContext restCtx, Connection con)
         throws SecResultException, SecSignerException, SQLException {
	   /*
	    * Permission check
	    */
	   if (!permissionChecker.hasAnyPermission(RestMethodNames.createMethods, restCtx, con)) {
		   throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to create a form and form components.",
				   403);     
	   }
	   
	   try {
    	   FormDao formDao = new FormDao(restCtx, getIdentityProvider());
    	   Form form = formDao.fromMap(updateParams, getSessionOrgId(), con);
    	   
    	   return toMap(form);
       } catch(BoException e) {
	    	Logger.logException(e);
			throw new RestException("Form and form components could not be created: "  + e.getMessage(), 500, e);
	   }
   }
   


   /**
    * Passes the parameters and session org to createForm. A BoException is logged and becomes a
    * 500 RestException.
    */
   @SuppressWarnings("unchecked")
private final Map<String, Object> createForm(Map<String, Object> updateParams, RequestContext restCtx,
         Connection con) throws SecResultException, SecSignerException, SQLException {
      /*
       * Permission check
       */
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Form.createForm", restCtx, con)) {
         throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to create a form.",
               403);
      }

      try {
         FormDao formDao = new FormDao(restCtx, getIdentityProvider());
         Form form = formDao.createForm(updateParams, getSessionOrgId(), con);
         return toMap(form);
      } catch (BoException e) {
    	  Logger.logException(e);
         throw new RestException("Form could not be created: " + e.getMessage(), 500, e);
      }
   }

   /**
    * Builds an example Form holding only the session org id, plus showSuggestion when the caller
    * gave one, and lets findByExample return the matching forms. Each form is mapped with
    * formToMap and keyed by its id as a String. The map is a HashMap, so the order of the list is
    * not kept.
    */
   public Map<String, Object> getFormList(Boolean includeRenderPdf, RequestContext restCtx, Connection conn)
         throws SQLException, SecSignerException, SecResultException {
      /*
       * Permission check
       */
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Form.getFormList", restCtx, conn)) {
         throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get a list of forms.",
               403);
      }

	   Map<String, Object> formListMap = new HashMap<String, Object>();

	   FormDao dao = new FormDao(restCtx, getIdentityProvider());

	   Form form = new Form();
	   form.setOrgId(getSessionOrgId());

	   if(includeRenderPdf!=null) {  
		   form.setShowSuggestion(includeRenderPdf);
	   }
		  
	   List<Form> list = dao.findByExample(form, conn);
	   for (Form current : list) {
		   Map<String, Object> formMap = dao.formToMap(current,this,conn);
		   formListMap.put(String.valueOf(current.getId()), formMap);
	   }

      return formListMap;
   }

   @Override
   public StringBuilder createHtml() {
      // Only the list view, without path parameters, produces HTML; the details view returns null.
      if(!isUsingRestDefaults()) {
         return buildFormsPage();
      }

      /*
       * Details page
       */
      return null;
   }

   private final StringBuilder buildFormsPage() {
      return renderItem(result, "forms", true);
   }

   @Override
   protected Set<Integer> allowedMethods() {
      return methodsGetPostPutDelete;
   }

}
