/*
 * Lets external signature-portal sessions read and submit forms. GET returns either the form list
 * from FormResource, with optional suggestions, or, when default parameters are combined with
 * includeformcomponents, one form's data. That single form is only returned after checking that it
 * belongs to an instance of the session's workflow step. POST hands processing to a new
 * FormResource, and each handler stores what it gets in result.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.forms.bo.FormInstance;

/**
 * For an external session of type SignaturePortal, handle a forminstance.
 * For such a session, the WorkflowStep-ID and the Portfolio-ID are available.
 */
public class FormInstanceStep extends WorkflowServiceBase
{
    /**
     * Holds the FormResource created by the most recent non-default GET.
     */
    private FormResource formRenderer;

	@Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostPut;
    }
    
    /**
     * External sessions count as authenticated without a login; any other session must exist and
     * be logged in.
     */
    @Override
    public boolean isAuthenticated(){
        if(this.session instanceof ExternalSession) {
            return true;
        }
        else if(this.session != null && this.session.isLoggedIn()) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected void doGet(RequestContext serviceContext, Connection connection) throws SQLException, SecSignerException, SecResultException {
        // Only external sessions carry the step and portfolio ids used by getFormInstanceDetails,
        // so any other session type fails here.
        if (!(this.session instanceof ExternalSession)) {
            throw new ServiceException("Error, expected a SignaturePortalExternSession, but got " + this.session.getClass());
        }

        final boolean includeFormComponentsLink = this.hasParameter("includeformcomponents"); // Additional link with name "components" pointing to list of available formcomponents
        if (!isUsingRestDefaults()) {
            Boolean showSuggestions = null;
            // showSuggestions stays null when the parameter is absent. Boolean.valueOf makes every
            // value other than "true", ignoring case, false.
            if (this.hasParameter("showsuggestion")) { // Show form suggestions for portfolio
                String parameter = this.getFirstParamValue( "showsuggestion" );
                showSuggestions = Boolean.valueOf(parameter);
            }
            formRenderer = instantiate(FormResource.class, this);
            result = formRenderer.getFormList(showSuggestions, serviceContext, connection);
        }

        //Is GET ../forminstances with further parameter "components" (must be default parameter!) => returns a list of form components
        if (isUsingRestDefaults() && includeFormComponentsLink) {
            // Path parameter 0 is the id of the form whose details are returned.
            result = getFormInstanceDetails(getPathParamLong(0), serviceContext, connection);
        }
    }

    private final Map<String, Object> getFormInstanceDetails(Long formId, RequestContext serviceContext, Connection connection)
            throws RestException
            , SQLException
            , SecSignerException
    {
        final Long workflowStepId = ((ExternalSession) this.session).getWorkflowStepId();
        final Long workflowPortfolioId = ((ExternalSession) this.session).getPortfolioId();

        final FormInstanceService formInstanceService = new FormInstanceService(serviceContext, getIdentityProvider());
        final List<FormInstance> formInstances;
        try
        {
            // Instances are looked up by the session's workflow step; the portfolio id is only
            // used in error messages.
            formInstances = formInstanceService.findInstancesByWorkflowStep(workflowStepId, connection);
        }
        catch (SQLException | BoException | ConfigException exception)
        {
            Logger.logException(exception);
            throw new ServiceException("Error while fetching form instance for workflowPortfolioId " + workflowPortfolioId + " Reason: " + exception.getLocalizedMessage(), exception);
        }
        if (formInstances.isEmpty()) {
            throw new RestException("Form instance not found for workflowPortfolioId " + workflowPortfolioId, 404);
        }
        final List<Long> formIds = formInstances.stream().map(FormInstance::getFormId).collect(Collectors.toList());
        // A form that belongs to no instance of this step is refused, so the session cannot read
        // other forms by passing their ids.
        if(!formIds.contains(formId)){
            throw new ServiceException("Access to form " + formId + " is not allowed, because it's not part of this external session");
        }
        return new FormDao(serviceContext, getIdentityProvider()).toMap(formId, this, getSessionOrgId(), connection);
    }

    @Override
    protected void doPost(RequestContext serviceContext, Connection connection) throws SQLException, ConfigException, SecSignerException, SecResultException {
        // Each POST creates a fresh FormResource and stores the result of its processing.
        result = instantiate(FormResource.class, this).process(serviceContext, connection);
    }

    @Override
    protected void doDelete(RequestContext serviceContext, Connection connection) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }
}
