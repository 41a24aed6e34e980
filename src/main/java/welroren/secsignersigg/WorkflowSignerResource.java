/*
 * Lets a PUT change the attributes of one workflow step signer, found by the ID in the path, and
 * then builds signing tasks. The stored signer is copied, and the posted attributes are renamed to
 * the signer's own keys and laid over the copy. The result goes to the inherited updateSigners as
 * a single-entry signers list marked as modified, with the stored state attached as originalState.
 * GET, POST and DELETE are rejected.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public class WorkflowSignerResource extends PortfolioActionHandler {

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsPostPut;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected void doPut(RequestContext ctx, Connection conn) throws SecSignerException, SecResultException {
        if (!this.isUsingRestDefaults()) {
            throw wrongParameterCount();
        }
        updateStepSignerAttributes(getPathParamLong(0), getParams(), ctx, conn);
    }

    private final void updateStepSignerAttributes(Long id, Map<String, Object> postedAttributeMap, RequestContext ctx, Connection conn) throws SecResultException, SecSignerException {

        if (!permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio", ctx, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName()
                    + "' is not allowed to update workflow portfolio, changing step signer attributes with ID " + id + ".", 403);
        }

        try {
            final WorkflowPfStepSignerDao workflowPfStepSignerDao = new WorkflowPfStepSignerDao(ctx, getIdentityProvider());
            final WflPfStepSigner foundObject = workflowPfStepSignerDao.getById(id, conn);

            WflPfStepSigner storedData = new WflPfStepSigner();
            // The changes are applied to a fresh object, so foundObject keeps the stored values
            // needed for originalState below.
            BaseDao.copyValuesFlag(foundObject, storedData, true);
            final WflPfStepSigner updatedObject = BaseDao.fillBoFromMap(parseDelegateUserInfo(postedAttributeMap), storedData);

            WorkflPortfolio workflPortfolio = getPortfolio(foundObject.getPortfolioId(), ctx, conn);
            WorkflPfStep workflPfStep = getPortfolioStep(foundObject.getWorkflPfStepId(), ctx, conn);
            // Starts empty and is passed first to updateSigners and then to buildSigningTasks, so
            // tasks are built for whatever updateSigners adds.
            List<WorkflowTaskBase> workflPortfolios = new ArrayList<>();

            Map<String, Object> signersMap = new HashMap<>();
            List<Map<String, Object>> signers = new ArrayList<>();
            signersMap.put("signers", signers);

            Map<String, Object> signer = toAttributeMap(updatedObject);
            signers.add(signer);
            // modified is the string "true", not a Boolean.
            signer.put("modified", "true");
            signer.put("originalState", toAttributeMap(foundObject));

            updateSigners(workflPfStep, signersMap, workflPortfolios, workflPortfolio, ctx, conn);

            buildSigningTasks(workflPortfolios, ctx, conn);

        } catch (AttributeNotFoundException ex) {
            Logger.logException(ex);
            throw new SecSignerException("Error while trying to dynamically set attributes " + postedAttributeMap + " for WflPfStepSigner instance. Reason: " + ex.getLocalizedMessage(), ex);
        } catch (SQLException ex) {
            Logger.logException(ex);
            throw new SecSignerException("Error while updating WflPfStepSigner with wflStepSignerId " + id + " Reason: " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Works on a copy, so the posted map is unchanged. Short keys such as name and firstname are
     * copied to their signer-prefixed keys, and the originals are kept. signer_type labels become
     * numeric IDs, so "group" becomes 2L, while an unknown label stays as the posted value.
     */
    private static Map<String, Object> parseDelegateUserInfo(Map<String, Object> postedParams) {
        Map<String, Object> parsedParams = new HashMap<>(postedParams);
        if (parsedParams.containsKey("name")) {
            parsedParams.put("signername", parsedParams.get("name"));
        }
        if (parsedParams.containsKey("title")) {
            parsedParams.put("signertitle", parsedParams.get("title"));
        }
        if (parsedParams.containsKey("firstname")) {
            parsedParams.put("signerfirstname", parsedParams.get("firstname"));
        }
        if (parsedParams.containsKey("lastname")) {
            parsedParams.put("signerlastname", parsedParams.get("lastname"));
        }
        if (parsedParams.containsKey("company")) {
            parsedParams.put("signercompany", parsedParams.get("company"));
        }
        if (parsedParams.containsKey("signer_type")) {
            String signerType = String.valueOf(parsedParams.get("signer_type"));
            if (signerType.equals("external")) {
                parsedParams.put("signer_type", 3L);
            }
            if (signerType.equals("group")) {
                parsedParams.put("signer_type", 2L);
            }
            if (signerType.equals("placeholder")) {
                parsedParams.put("signer_type", 4L);
            }
            if (signerType.equals("user")) {
                parsedParams.put("signer_type", 1L);
            }
        }
        return parsedParams;
    }

    /**
     * Reverses parseDelegateUserInfo. It adds the short keys from the signer-prefixed ones and
     * maps type IDs 1 to 4 back to user, group, external and placeholder. Any other type ID leaves
     * signer_type as getBoAsMap produced it.
     */
    private static Map<String, Object> toAttributeMap(WflPfStepSigner from) {
        Map<String, Object> to = BaseDao.getBoAsMap(from);
        to.put("name", to.get("signername"));
        to.put("title", to.get("signertitle"));
        to.put("firstname", to.get("signerfirstname"));
        to.put("lastname", to.get("signerlastname"));
        to.put("company", to.get("signercompany"));
        switch (from.getWorkflSignerTypeId().intValue()) {
            case 3:
                to.put("signer_type", "external");
                break;
            case 2:
                to.put("signer_type", "group");
                break;
            case 4:
                to.put("signer_type", "placeholder");
                break;
            case 1:
                to.put("signer_type", "user");
                break;
            default:
                break;
        }
        return to;
    }
}
